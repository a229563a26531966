/*
 * Robolectric tests of a diary page (MediaPaper) and its item manager, hosted in a plain Activity
 * and using one fixed title whose files live under ROOT_PATH + title + ~mp/. The first test fills
 * a new page with a title, a text, a 200x100 picture, a 3000-byte audio file and a 5000-byte video
 * handed in as picker results. It waits for the copies, turns edit mode off, then opens the same
 * title in LOAD_HISTORY mode and checks each item came back in order. The second test drives
 * PaperManger directly: inserting at an index, merging two texts, and copying and deleting an
 * image's file and row.
 */
package com.jaldetec.teddydiary_free.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jaldetec.teddydiary_free.Device;
import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.paper.player.AudioView;
import com.jaldetec.teddydiary_free.paper.player.VideoPlay;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * A diary page: written, saved to its page file and read back (jobs 7-10), and the rules of its
 * items (PaperManger).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaperTest {
	/**
	 * Shared by both tests; every page file and database row checked here is found through this
	 * title.
	 */
	private static final String TITLE = "112031501";
	/**
	 * The page folder whose images, audio and video subfolders the assertions inspect.
	 */
	private static final String PAGE = Utils.ROOT_PATH + TITLE + "~mp/";

	private Activity mActivity;

	@Before
	public void setUp() {
		Device.reset();
		// setup() takes a bare Activity through its lifecycle so it can serve as context and as
		// the window the page is shown in.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void pageWrittenIsReadBack() throws Exception {
		MediaPaper paper = open(MediaPaper.CREATE_NEW);
		paper.fillUserTitle("At the zoo");
		// Only mViewName is set; with "editview" the page is expected to add a text item, cast as
		// EditText at child 0 below.
		PaperUtils.childViewData text = new PaperUtils.childViewData();
		text.mViewName = "editview";
		paper.addViewByNameForDrag(text);
		((EditText) items(paper).getChildAt(0)).setText("Lions & <tigers>\n\nthird line");
		// Each call imitates a picker result: format 1 a picture, 3 an audio file, 2 a video,
		// matching the later child order ImageHold, AudioView, VideoPlay.
		paper.backToPaper(MediaPaper.REQUEST_PATH, Activity.RESULT_OK, picked(1, picture("/sdcard/DCIM/a.jpg")));
		paper.backToPaper(MediaPaper.REQUEST_PATH, Activity.RESULT_OK, picked(3, Device.file("/sdcard/a.amr", 3000)));
		paper.backToPaper(MediaPaper.REQUEST_PATH, Activity.RESULT_OK, picked(2, Device.file("/sdcard/v.3gp", 5000)));
		// Device.waitFor is given a check that becomes true only once audio/ and video/ each hold
		// exactly one file of the source length, 3000 and 5000 bytes.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return copied("audio", 3000) && copied("video", 5000);
			}
		});
		paper.setEditMode(false);
		// Advances the main looper by one second, running tasks due by then, so any work posted by
		// setEditMode(false) happens before the page is reopened.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		MediaPaper again = open(MediaPaper.LOAD_HISTORY);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		LinearLayout items = items(again);
		// Four items in the order added: text, image, audio, video.
		assertEquals(4, items.getChildCount());
		assertEquals("At the zoo", again.getUserTitle());
		// The ampersand, angle brackets and blank line must survive the save and reload unchanged.
		assertEquals("Lions & <tigers>\n\nthird line", ((EditText) items.getChildAt(0)).getText().toString());
		View frame = ((ImageHold) items.getChildAt(1)).getBaseLayout();
		// 200x100 is the pixel size picture() writes, so the frame is expected at the image's own
		// size.
		assertEquals(200, frame.getLayoutParams().width);
		assertEquals(100, frame.getLayoutParams().height);
		String audio = ((AudioView) items.getChildAt(2)).getPath();
		assertTrue(audio, audio.startsWith(PAGE + "audio/") && new File(audio).length() == 3000);
		assertTrue(items.getChildAt(3) instanceof VideoPlay);
		assertEquals(4, Device.rows("Preview", "DiaryName", TITLE));
	}

	@Test
	public void itemRules() throws Exception {
		MediaPaper paper = open(MediaPaper.CREATE_NEW);
		LinearLayout items = items(paper);
		// A second manager over the same item layout, called directly rather than through
		// MediaPaper.
		PaperManger manager = new PaperManger(paper, items, mActivity);

		// "second" goes in first; inserting "first" at index 0 must put it ahead both in the
		// layout and in the manager's item list.
		View second = manager.addView(manager.createNewView("editview", "second", -1, -1, -1, -1), PaperUtils.AddViewLoad, -1);
		View first = manager.addView(manager.createNewView("editview", "first", -1, -1, -1, -1), PaperUtils.AddViewLoad, 0);
		// The views need distinct ids, since getDataByItemId later finds an item by its view id.
		assertTrue(first.getId() != second.getId());
		assertEquals(first, items.getChildAt(0));
		assertEquals("first", manager.getPaperItems().getFirst().mViewData);

		// Merging the text at index 1 into the one before it is expected to leave a single
		// EditText reading first, newline, second.
		manager.mergeEditTextForTollbarDrag(1);
		assertEquals(1, items.getChildCount());
		assertEquals("first\nsecond", ((EditText) items.getChildAt(0)).getText().toString());

		String src = picture("/sdcard/DCIM/b.jpg");
		// The stored data of an added image is expected to be a copy under PAGE/images, with the
		// source file left in place and one Image row added.
		View image = manager.addView(manager.createNewView("imageview", src, -1, -1, -1, -1), PaperUtils.AddViewFirst, -1);
		String copy = manager.getDataByItemId(image.getId()).mViewData;
		assertTrue(copy, copy.startsWith(PAGE + "images/") && new File(copy).isFile() && new File(src).isFile());
		assertEquals(1, Device.rows("Image", "Title", TITLE));

		// Deleting the view must remove the copied file and its Image row and leave only the
		// merged text item.
		manager.deleteView(image);
		assertFalse(new File(copy).exists());
		assertEquals(0, Device.rows("Image", "Title", TITLE));
		assertEquals(1, manager.getPaperItems().size());
	}

	private MediaPaper open(int mode) {
		MediaPaper paper = new MediaPaper(mActivity);
		paper.setListener(new PaperUtils.setEditModeListener() {
			public void setEditMode() {
			}
		});
		// The page gets the host, the shared title and CREATE_NEW or LOAD_HISTORY before it
		// becomes the activity's content view.
		paper.paperInitialize(mActivity, TITLE, mode);
		mActivity.setContentView(paper);
		return paper;
	}

	private static LinearLayout items(MediaPaper paper) {
		return (LinearLayout) paper.findViewById(R.id.paperView);
	}

	private static Intent picked(int format, String path) {
		// The extras a picker result carries: "files format" for the kind of file and "path" for
		// its location.
		return new Intent().putExtra("files format", format).putExtra("path", path);
	}

	private static boolean copied(String folder, int length) {
		// listFiles gives null while the folder does not exist yet, which counts as not copied.
		File[] files = new File(PAGE + folder).listFiles();
		return files != null && files.length == 1 && files[0].length() == length;
	}


	/**
	 * Writes a real 200x100 JPEG at path, creating its folders, so the page has an image to
	 * decode; the path is returned for use in picked or createNewView.
	 */
	private static String picture(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

}
