/*
 * Robolectric test that starts the app on a device put back by Device.reset and checks the one
 * welcome diary a first start creates. Its title is today's date string plus FIRST_DIARY_SUFFIX,
 * and the test checks its rows in three tables and a sample image file. It then closes the
 * baby-info panel and prints the visible texts before and after. Finally it renders the whole
 * window into a fixed 480x800 PNG.
 */
package com.jaldetec.teddydiary_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (job 1), as the README's start command runs it: prints what the screen shows and
 * saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void device() {
		// Runs before each test, so the exact row and file counts below do not depend on what an
		// earlier test left behind.
		Device.reset();
	}

	@Test
	public void firstStartShowsTheWelcomeDiary() throws Exception {
		Diary diary = Device.startApp();
		// The expected title follows the run date rather than being fixed.
		String title = Utils.getTodayDateString() + Utils.FIRST_DIARY_SUFFIX;

		assertEquals(1, diary.getDiaryManager().getDiariesSize());
		assertEquals(title, diary.getDiaryManager().getDiary(0).mTitle);
		// Device.rows is asked for a table, a column and a value. The welcome diary is expected to
		// have one DiaryTag row, two Preview rows and one Image row under its title.
		assertEquals(1, Device.rows("DiaryTag", "DiaryName", title));
		assertEquals(2, Device.rows("Preview", "DiaryName", title));
		assertEquals(1, Device.rows("Image", "Title", title));
		// The image must exist as a file in the diary's ~mp/images folder below ROOT_PATH.
		assertTrue(new File(Utils.ROOT_PATH + title + "~mp/images/948780437115.jpg").isFile());

		// A first start shows the baby-info panel over the list; Cancel closes it.
		View screen = diary.getWindow().getDecorView();
		assertEquals(View.VISIBLE, diary.findViewById(R.id.babyInit).getVisibility());
		System.out.println("The screen shows:" + texts(screen));
		// performClick calls the cancel button's click listener at once; the welcome title is then
		// expected among the visible texts.
		diary.findViewById(R.id.babycancel).performClick();

		String list = texts(screen);
		System.out.println("After Cancel:" + list);
		assertTrue(list.contains(diary.getString(R.string.welcome_title)));
		screenshot(screen, new File("target/start.png"));
	}

	private static String texts(View screen) {
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree, so a hidden
		// panel adds no text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText and Button are TextView subclasses, so their non-empty texts are collected too,
		// each on its own indented line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Children are visited in order, depth first, so texts come out in layout-tree order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void screenshot(View view, File file) throws Exception {
		// Measuring and laying out at exactly 480x800 gives every view the bounds that draw uses,
		// independent of the emulated display size.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		// Creates target/ if it is missing; the path always has a folder part, so getParentFile is
		// not null here.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// For PNG the quality argument is ignored, since the format is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
