/*
 * Robolectric tests that drive the diary list (Diary) and the page activity (FullDiary) as a user
 * would, with clicks, long presses, raw touch events and dialog buttons. Each test then checks the
 * list's views, the database tables through raw SQL, and the files under Utils.ROOT_PATH. Diary
 * names are TODAY plus a two-digit number, and a fresh start holds only the welcome diary, TODAY +
 * "01". follow builds the page the list started for a result and stores its intent in mOpened.
 * leave hands that intent back as the result, so each leave needs a follow before it. After most
 * steps the main looper idles for a second so posted work runs.
 */
package com.jaldetec.teddydiary_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.backup.BackupDB;
import com.jaldetec.teddydiary_free.database.DBAdapter;
import com.jaldetec.teddydiary_free.database.DbDiaryItem;
import com.jaldetec.teddydiary_free.database.PreviewItem;
import com.jaldetec.teddydiary_free.paper.MediaPaper;
import com.jaldetec.teddydiary_free.paper.PaperSwitcher;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The diary list, a new diary, writing a page, its date, turning pages and deleting (jobs 5, 6,
 * 7, 12, 13, 15), each run from the list as the user runs it, then their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {
	/**
	 * Computed once per class. A new diary today gets the next number after this prefix: "02",
	 * then "03".
	 */
	private static final String TODAY = Utils.getTodayDateString();

	/**
	 * Replaced whenever a test restarts the app, so helpers always act on the current list.
	 */
	private Diary mDiary;
	/**
	 * Set by follow and used by leave, so the result reaches the list as the answer to the request
	 * that opened the page.
	 */
	private Intent mOpened;

	@Before
	public void start() throws Exception {
		// The card and database folders are wiped, so no test sees another's diaries or files.
		Device.reset();
		mDiary = Device.startApp();
	}

	@Test
	public void listShowsRowsPreviewsAndSelectsToday() throws Exception {
		// The previews come in pairs of type and content: an audio and a video path under this
		// diary's ~mp folder.
		String future = Utils.getDate(31, 12, 2099) + "01";
		insert(future, "Trip", "recordview", future + "~mp/audio/1.amr", "videoview", future + "~mp/video/1.3gp");
		// A past diary with a null title and no previews, so it lists as an empty diary.
		insert(Utils.getDate(1, 6, 2025) + "01", null);
		mDiary.findViewById(R.id.new_img).performClick();
		// Adds an empty TODAY + "02" and returns to the list.
		leave(follow(mDiary));
		// A restart makes the list load all four diaries afresh and select today.
		mDiary = Device.startApp();

		ListView list = mDiary.getmDiaryList();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Newest first: row 0 is 2099, row 1 is today's empty 02, row 2 is the welcome 01, row 3
		// is 2025.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(2, list.getSelectedItemPosition()); // today's first diary, below the later ones

		View trip = list.getAdapter().getView(0, null, list);
		assertEquals("31", text(trip, R.id.diary_day));
		assertEquals("Thu", text(trip, R.id.diary_week));
		assertEquals("December,2099", text(trip, R.id.diary_monyear));
		assertEquals("Trip", text(trip, R.id.diary_list_title));
		assertEquals(R.drawable.audio_preview, resourceOf(preview(trip, 0, 0)));
		assertEquals(R.drawable.video_preview, resourceOf(preview(trip, 0, 1)));

		View welcome = list.getAdapter().getView(2, null, list);
		assertEquals(mDiary.getString(R.string.welcome_content), ((TextView) preview(welcome, 0, 0)).getText().toString());
		assertEquals(-1, resourceOf(preview(welcome, 1, 0))); // the picture file, not the loading icon

		// Empty diaries show a single message in place of lines: today's row gets one text, a past
		// row gets another.
		assertEquals(mDiary.getString(R.string.empty_msg_today), ((TextView) preview(list.getAdapter().getView(1, null, list), -1, 0)).getText());
		assertEquals(mDiary.getString(R.string.empty_msg_history), ((TextView) preview(list.getAdapter().getView(3, null, list), -1, 0)).getText());
	}

	@Test
	public void newDiaryOpensAnEmptyPageToEdit() throws Exception {
		// Numbering continues after the welcome diary, so the two new diaries are 02 and 03.
		for (String n : new String[] { "02", "03" }) {
			mDiary.findViewById(R.id.new_img).performClick();
			FullDiary full = follow(mDiary);
			assertEquals(TODAY + n, paper(full).getPaperTitle());
			assertTrue(paper(full).isEditMode());
			assertEquals(0, items(full).getChildCount());
			// A new diary already has its images folder and its DiaryTag row before anything is
			// written.
			assertTrue(new File(Utils.ROOT_PATH + TODAY + n + "~mp/images").isDirectory());
			assertEquals(1, Device.rows("DiaryTag", "DiaryName", TODAY + n));
			leave(full);
		}
		assertEquals(3, mDiary.getmDiaryList().getAdapter().getCount());
	}

	@Test
	public void writtenPageIsSavedAndShownAgain() throws Exception {
		// These become TODAY + "02" and TODAY + "03".
		write("At the zoo", "We saw lions");
		write("Bath", "Splash");
		// The text is stored as element content in paper.html, hence the match with angle
		// brackets.
		assertTrue(read(TODAY + "02").contains(">We saw lions<"));
		assertTrue(read(TODAY + "03").contains(">Splash<"));
		assertEquals("At the zoo", column("DiaryTag", "DiaryTitle", TODAY + "02"));
		assertEquals("Bath", column("DiaryTag", "DiaryTitle", TODAY + "03"));
		assertEquals("Splash", column("Preview", "Content", TODAY + "03"));
		// The newest diary, 03, sits at the top of the list.
		assertEquals("Bath", text(row(0), R.id.diary_list_title));

		for (int row = 0; row < 2; row++) {
			// Row 0 is Bath (03), row 1 is At the zoo (02).
			FullDiary full = openRow(row);
			assertFalse(paper(full).isEditMode());
			assertEquals(row == 0 ? "Bath" : "At the zoo", paper(full).getUserTitle());
			assertEquals(row == 0 ? "Splash" : "We saw lions", ((EditText) items(full).getChildAt(0)).getText().toString());
			// A page opened from the list is not in edit mode, so one back press leaves it.
			full.onBackPressed();
		}
	}

	@Test
	public void dateBarMovesThePageToTheDayPicked() throws Exception {
		// A is TODAY + "02". In the first pass row 0 is A. Once A moves to 2025, row 0 in the
		// second pass is the welcome diary.
		write("A", "first");
		String day = Utils.getDate(1, 6, 2025);
		for (int i = 0; i < 2; i++) {
			FullDiary full = openRow(0); // the newest: A, then the welcome diary
			full.findViewById(R.id.editmodebtn).performClick();
			full.findViewById(R.id.paper_date_linear).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months count from zero, so 5 is June.
			picker.updateDate(2025, 5, 1);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("June ,2025", text(full.findViewById(R.id.paper_date_linear), R.id.paper_mon_year));
			if (i == 0) { // out of edit mode, a swipe follows the new order: A is now the oldest
				full.onBackPressed();
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				// A right-to-left swipe turns to the next newer diary. From A, now the oldest,
				// that is the welcome diary.
				swipe(full, 300, 20);
				assertEquals(TODAY + "01", paper(full).getPaperTitle());
				full.onBackPressed();
			}
			leave(full);
		}
		// Moved diaries are renamed in the order they arrive on the new day: A becomes day + "01",
		// the welcome diary day + "02".
		assertEquals("A", column("DiaryTag", "DiaryTitle", day + "01"));
		assertEquals("first", column("Preview", "Content", day + "01"));
		assertTrue(read(day + "01").contains(">first<"));
		// The picture keeps its images folder and file name under the new diary name.
		String picture = day + "02~mp/images/" + Utils.WELCOME_IMGNAME;
		assertEquals(mDiary.getString(R.string.welcome_title), column("DiaryTag", "DiaryTitle", day + "02"));
		assertEquals(picture, column("Image", "ImagePath", day + "02"));
		// The Preview row for the picture holds its path as content.
		assertEquals(1, Device.rows("Preview", "Content", picture));
		assertTrue(new File(Utils.ROOT_PATH + picture).isFile());
		// The old names leave no ~mp folder and no rows in DiaryTag, Preview or Image.
		for (String old : new String[] { TODAY + "01", TODAY + "02" }) {
			assertFalse(new File(Utils.ROOT_PATH + old + "~mp").exists());
			assertEquals(0, Device.rows("DiaryTag", "DiaryName", old) + Device.rows("Preview", "DiaryName", old) + Device.rows("Image", "Title", old));
		}
	}

	@Test
	public void swipeShowsTheNeighbouringDiaries() throws Exception {
		// B is 02 and C is 03. Row 1 is B, because C is listed first.
		write("B", "second");
		write("C", "third");
		FullDiary full = openRow(1);
		assertEquals(TODAY + "02", paper(full).getPaperTitle());
		swipe(full, 300, 20);
		assertEquals(TODAY + "03", paper(full).getPaperTitle());
		assertEquals("C", paper(full).getUserTitle());
		// Two left-to-right swipes step back through 02 to the welcome diary, 01.
		swipe(full, 20, 300);
		swipe(full, 20, 300);
		assertEquals(TODAY + "01", paper(full).getPaperTitle());
		assertEquals(mDiary.getString(R.string.welcome_title), paper(full).getUserTitle());
	}

	@Test
	public void pagesOffTheListTurnFromTheLastDiary() throws Exception {
		write("B", "second");
		// TODAY + "05" has no diary and no row in the list.
		FullDiary full = Robolectric.buildActivity(FullDiary.class, new Intent().putExtra(FullDiary.TITLE, TODAY + "05")).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The PaperSwitcher is the first child of the activity's content view.
		PaperSwitcher switcher = (PaperSwitcher) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(TODAY + "01", switcher.getCurrentDiaryTitle()); // no row: the last, the oldest
		full = Robolectric.buildActivity(FullDiary.class, new Intent().putExtra(FullDiary.START_MODE, FullDiary.CREATE_NEW)).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		full.onBackPressed(); // no title: a new page, left
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The unsaved new page turns as if it were the oldest diary, 01, so the next newer diary
		// is 02.
		swipe(full, 300, 20);
		assertEquals(TODAY + "02", paper(full).getPaperTitle());
	}

	@Test
	public void longPressYesDeletesTheDiary() throws Exception {
		write("A", "first");
		// A (02) is on top. After it is deleted the welcome diary (01) moves to row 0, and the
		// positive button confirms each delete.
		for (String n : new String[] { "02", "01" }) {
			row(0).performLongClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(new File(Utils.ROOT_PATH + TODAY + n + "~mp").exists());
			assertEquals(0, Device.rows("DiaryTag", "DiaryName", TODAY + n) + Device.rows("Preview", "DiaryName", TODAY + n)
					+ Device.rows("Image", "Title", TODAY + n));
		}
		assertEquals(0, mDiary.getmDiaryList().getAdapter().getCount());
	}

	@Test
	public void newDiaryRefusedAtTheDayLimitAndWithoutRoom() throws Exception {
		// With a TODAY + "99" diary present the button refuses with the per-day limit message.
		// Deleting it lifts that refusal before the space and mount checks.
		Utils.createDiaryInDbByTitle(mDiary, TODAY + "99");
		assertRefused(R.string.diaries_limit_per_day);
		Utils.getDiaryDB(mDiary).deleteDiary(TODAY + "99");
		Device.setFreeMegabytes(10);
		assertRefused(R.string.sdcard_full);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertRefused(R.string.sdcard_mount);
	}

	@Test
	public void pageWithoutItsFileClearsItsRows() throws Exception {
		// The welcome diary loses its page file but keeps its rows until it is opened.
		new File(Utils.ROOT_PATH + TODAY + "01~mp/paper.html").delete();
		FullDiary full = openRow(0);
		assertEquals(0, items(full).getChildCount());
		// Opening it clears the title and media path to null and removes its picture rows.
		assertNull(column("DiaryTag", "DiaryTitle", TODAY + "01"));
		assertNull(column("DiaryTag", "MediaPath", TODAY + "01"));
		assertEquals(0, Device.rows("Image", "Title", TODAY + "01"));
	}

	@Test
	public void allDiariesClearedAndAdaptersOpenedTwice() throws Exception {
		// Clearing every diary empties the tables, pictures too; the next diary goes in and lists.
		Utils.getDiaryDB(mDiary).deleteAllDiarys();
		// Clearing every diary also removes the welcome diary's Image rows.
		assertEquals(0, Device.rows("Image", "Title", TODAY + "01"));
		insert(TODAY + "02", "Again", "editview", "text");
		// Exactly one row: the new 02, with 01 gone.
		assertEquals(1, Device.rows("DiaryTag", "DiaryName", TODAY + "02") + Device.rows("DiaryTag", "DiaryName", TODAY + "01"));

		// A second adapter, or backup database, keeps its own: closing the first leaves it open.
		DBAdapter first = new DBAdapter(mDiary).open();
		DBAdapter second = new DBAdapter(mDiary).open();
		first.close();
		assertTrue(second.getDB().isOpen());
		second.close();
		BackupDB firstBackup = new BackupDB(mDiary);
		BackupDB secondBackup = new BackupDB(mDiary);
		firstBackup.close();
		assertTrue(secondBackup.getDB().isOpen());
		secondBackup.close();
	}

	private void assertRefused(int message) {
		// Activities already recorded as started are cleared, so a leftover start cannot pass or
		// fail the null check.
		shadowOf(mDiary).clearNextStartedActivities();
		mDiary.findViewById(R.id.new_img).performClick();
		// The toast uses a custom view, so the text is read from its toastmessage child.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessage);
		assertEquals(mDiary.getString(message), toast.getText().toString());
		assertNull(shadowOf(mDiary).getNextStartedActivityForResult());
	}

	/** A new diary with a title and a text box tapped onto its empty page, left and saved. */
	private void write(String title, String text) throws Exception {
		mDiary.findViewById(R.id.new_img).performClick();
		FullDiary full = follow(mDiary);
		((EditText) full.findViewById(R.id.diary_title)).setText(title);
		// Tapping 50 pixels below the top of the scroll view, at x 100, with DOWN then UP 50 ms
		// apart, adds a text box as the first item on the page.
		int[] at = new int[2];
		full.findViewById(R.id.scrollview).getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		full.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, at[1] + 50, 0));
		full.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, at[1] + 50, 0));
		((EditText) items(full).getChildAt(0)).setText(text);
		leave(full);
	}

	private FullDiary openRow(int position) throws Exception {
		row(position).performClick();
		return follow(mDiary);
	}

	private View row(int position) {
		ListView list = mDiary.getmDiaryList();
		// Idling lets the list lay out its children. getChildAt counts only visible children,
		// hence the offset by the first visible position.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private FullDiary follow(Activity from) {
		// The list starts FullDiary for a result. Its intent both builds the page and is kept for
		// leave.
		mOpened = shadowOf(from).getNextStartedActivityForResult().intent;
		FullDiary full = Robolectric.buildActivity(FullDiary.class, mOpened).setup().get();
		// Gives the page time to load what it posts to the main looper.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return full;
	}

	/** Back out of edit mode (the page is saved), back to the list, which reloads. */
	private void leave(FullDiary full) {
		// The first press ends edit mode and saves the page. The second must finish the activity,
		// which the assertion checks.
		full.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		full.onBackPressed();
		assertTrue(full.isFinishing());
		// RESULT_OK with the stored intent matches the list's pending request.
		shadowOf(mDiary).receiveResult(mOpened, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * DOWN, a MOVE halfway, then UP over 100 ms at y 300. A fromX greater than toX turns to the
	 * newer diary, and the reverse turns to the older.
	 */
	private static void swipe(Activity a, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static MediaPaper paper(FullDiary full) {
		// The page is found by the number 100, not by a resource id. Rows use 100 for their
		// preview too.
		return (MediaPaper) full.findViewById(100);
	}

	private static LinearLayout items(Activity full) {
		return (LinearLayout) full.findViewById(R.id.paperView);
	}

	/** A view of a row's preview: its line's (-1: no lines, an empty diary's message) n-th. */
	private static View preview(View row, int line, int n) {
		ViewGroup preview = (ViewGroup) row.findViewById(100);
		// With line below zero the n-th child is taken straight from the preview, as an empty
		// diary's message is.
		return line < 0 ? preview.getChildAt(n) : ((ViewGroup) preview.getChildAt(line)).getChildAt(n);
	}

	private static int resourceOf(View image) {
		// The id of the resource the bitmap was decoded from, or -1 when it came from a file.
		return shadowOf(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void insert(String title, String userTitle, String... previews) {
		DbDiaryItem item = new DbDiaryItem();
		item.setDiaryName(title);
		item.setDiaryTitle(userTitle);
		Utils.getDiaryDB(mDiary).insertDiary(item);
		// Previews must come in type and content pairs. An odd count fails on previews[i + 1].
		for (int i = 0; i < previews.length; i += 2) {
			PreviewItem preview = new PreviewItem();
			preview.setDiaryName(title);
			preview.setType(previews[i]);
			preview.setContent(previews[i + 1]);
			Utils.getDiaryDB(mDiary).insertPreview(preview);
		}
	}


	/**
	 * Image rows are keyed by Title, the other tables by DiaryName. The first column of the first
	 * matching row is returned, so a null result means a null value, and a row must exist.
	 */
	private static String column(String table, String column, String title) {
		Cursor cursor = Utils.getDiaryDB(null).getDB().rawQuery(
				"SELECT " + column + " FROM " + table + " WHERE " + (table.equals("Image") ? "Title" : "DiaryName") + " = ?",
				new String[] { title });
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	private static String read(String title) throws Exception {
		// The delimiter \A matches only at the start of the input, so next() returns the whole
		// file.
		Scanner scanner = new Scanner(new File(Utils.ROOT_PATH + title + "~mp/paper.html"), "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		return text;
	}
}
