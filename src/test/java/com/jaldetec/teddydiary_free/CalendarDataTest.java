/*
 * Drives the diary app's calendar, backup, restore and file-explorer screens under Robolectric,
 * moving between activities as the user does. follow builds the next started activity from its
 * intent, and back hands a finished screen's result to the list that started it. Backups are zip
 * files in the BACKUPS folder named from the first and last diary dates, and the tests read their
 * entries back. Two shadows change the device: RealViewAnimator lets the calendar switcher show
 * its real next view, and FillingCard lowers the free room as the backup folder grows. Waits
 * through Device.waitFor cover the work the app does on its own threads.
 */
package com.jaldetec.teddydiary_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.jaldetec.teddydiary_free.backup.BackupActivity;
import com.jaldetec.teddydiary_free.backup.DataActivity;
import com.jaldetec.teddydiary_free.calendar.CalendarMain;
import com.jaldetec.teddydiary_free.database.ImageItem;
import com.jaldetec.teddydiary_free.database.PreviewItem;
import com.jaldetec.teddydiary_free.paper.io.FileExplorer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

/** The calendar (job 16), backup (17), restore (18) and the file explorer (19). */
@RunWith(RobolectricTestRunner.class)
public class CalendarDataTest {
	/**
	 * The folder the app writes backups to; the tests read its file list, sizes and zip entries.
	 */
	private static final String BACKUPS = "/sdcard/TeddyDiary_Free_backup/";
	/**
	 * The Data and Backup screens and the intents that started them, kept by openBackup so a test
	 * can pass results back up the chain.
	 */
	private DataActivity mData;
	private Intent mDataIntent;
	private Intent mBackupIntent;

	@Before
	public void device() {
		Device.reset();
	}

	@Test
	@Config(shadows = RealViewAnimator.class)
	public void calendar() throws Exception {
		Diary diary = Device.startApp();
		diary.findViewById(R.id.cal_img).performClick();
		Intent calIntent = shadowOf(diary).peekNextStartedActivity();
		CalendarMain cal = follow(diary, CalendarMain.class);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// A day other than today in the same month: 1, or 2 when today is the 1st.
		int other = today == 1 ? 2 : 1;
		assertEquals(month(cal, 0), text(cal, R.id.caldate));
		// Today starts selected, and since it has a diary, viewing is enabled.
		assertEquals(R.drawable.diarydate_hl, background(cell(cal, today)));
		assertEquals(R.drawable.viewdiary, image(cal, R.id.viewdiary));

		cal.findViewById(R.id.nextmonth).performClick();
		assertEquals(month(cal, 1), text(cal, R.id.caldate));
		// A swipe from x 100 to 300 goes back a month, and one from 300 to 100 goes forward.
		swipe(cal, 100, 300);
		assertEquals(month(cal, 0), text(cal, R.id.caldate));
		swipe(cal, 300, 100);
		assertEquals(month(cal, 1), text(cal, R.id.caldate));
		cal.findViewById(R.id.premonth).performClick();
		assertEquals(month(cal, 0), text(cal, R.id.caldate));

		// Another day: today's diary stays marked; a new diary there opens its page.
		cell(cal, other).performClick();
		// Today's cell falls back to the diary background while the picked day is highlighted, and
		// viewing is disabled because that day has no diary.
		assertEquals(R.drawable.diarydate_bg, background(cell(cal, today)));
		assertEquals(R.drawable.diarydate_hl, background(cell(cal, other)));
		assertEquals(R.drawable.view_diary_disable, image(cal, R.id.viewdiary));
		cal.findViewById(R.id.newdiary).performClick();
		Calendar c = Calendar.getInstance();
		// A new diary's title is the day's date string followed by "01".
		String title = Utils.getDate(other, c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)) + "01";
		Intent page = shadowOf(cal).getNextStartedActivity();
		assertEquals(title, page.getStringExtra("title"));
		// Start mode 1 goes with a new page; opening an existing diary below uses 2.
		assertEquals(1, page.getIntExtra("start mode", 0));
		// Once the page returns OK, the picked day has a diary and viewing is enabled.
		shadowOf(cal).receiveResult(page, Activity.RESULT_OK, null);
		assertEquals(R.drawable.viewdiary, image(cal, R.id.viewdiary));

		// Today's newer diary opens from the calendar.
		Utils.createDiaryInDbByTitle(diary, Utils.getTodayDateString() + "02");
		cell(cal, today).performClick();
		cal.findViewById(R.id.viewdiary).performClick();
		page = shadowOf(cal).getNextStartedActivity();
		assertEquals(Utils.getTodayDateString() + "02", page.getStringExtra("title"));
		assertEquals(2, page.getIntExtra("start mode", 0));

		cal.findViewById(R.id.returnbtn).performClick();
		back(diary, calIntent, cal);
		// Three diaries: today's first one, the one made from the calendar, and today's "02".
		assertEquals(3, diary.getDiaryManager().getDiariesSize());
	}

	@Test
	public void backupOfTwoDiariesThenReplaced() throws Exception {
		Diary diary = Device.startApp();
		// older lies ten days back, so the backup range runs from it to today and the file name
		// holds both dates.
		String older = olderDiary(diary);
		String name = backupName(older);
		BackupActivity backup = openBackup(diary);
		// The start date defaults to the oldest diary's date.
		assertEquals(slashed(older), text(backup, R.id.startdate_btn));
		startBackup(backup);
		finished(backup, R.string.backup_finish_msg, name);
		List<String> entries = entries(BACKUPS + name);
		assertTrue(entries.toString(), entries.contains("Backup.db"));
		// Each diary's page folder goes in as "title~mp/..." entries beside the database copy.
		assertTrue(entries.toString(), entries.contains(older + "~mp/images/a.jpg"));
		assertTrue(entries.toString(), entries.contains(Utils.getTodayDateString() + "01~mp/images/948780437115.jpg"));

		// The same range again: the existing file is replaced after a yes.
		new FileOutputStream(BACKUPS + name).close();
		backup = openBackup(diary);
		startBackup(backup);
		assertEquals(backup.getString(R.string.replace_backupFile_question,
				slashed(older) + "-" + slashed(Utils.getTodayDateString())), alertMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		finished(backup, R.string.backup_finish_msg, name);
		// The replaced file holds the same entries as the first backup.
		assertEquals(entries, entries(BACKUPS + name));
	}

	@Test
	public void noDiaryInTheBackupRange() throws Exception {
		Diary diary = Device.startApp();
		BackupActivity backup = openBackup(diary);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -1);
		// Start and end are both set to one day a year back, where no diary lies.
		for (int button : new int[] { R.id.startdate_btn, R.id.enddate_btn }) {
			backup.findViewById(button).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		startBackup(backup);
		assertEquals(backup.getString(R.string.backup_no_diary_in_dates), alertMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		// The screen stays open after the warning, and nothing is written.
		assertFalse(backup.isFinishing());
		assertEquals(0, new File(BACKUPS).list().length);

		// No diary at all: both dates are today, and each can still be picked.
		Utils.getDiaryDB(diary).deleteDiary(Utils.getTodayDateString() + "01");
		backup = openBackup(diary);
		// With no diary, the dates fall back to today.
		assertEquals(slashed(Utils.getTodayDateString()), text(backup, R.id.enddate_btn));
		for (int button : new int[] { R.id.startdate_btn, R.id.enddate_btn }) {
			backup.findViewById(button).performClick();
			// Each picker opens and is dismissed, leaving the dates unchanged.
			ShadowDialog.getLatestDialog().dismiss();
		}
		startBackup(backup);
		assertEquals(backup.getString(R.string.backup_no_diary_in_dates), alertMessage());
	}

	@Test
	@Config(shadows = FillingCard.class)
	public void cardFillingInsideAFolderStopsTheBackup() throws Exception {
		Diary diary = Device.startApp();
		String older = olderDiary(diary);
		// Two pictures that do not compress: whichever goes in first leaves too little room for the other.
		byte[] bytes = new byte[2 * 1024 * 1024];
		new Random(1).nextBytes(bytes);
		for (String name : new String[] { "b.jpg", "c.jpg" }) {
			FileOutputStream out = new FileOutputStream(Utils.ROOT_PATH + older + "~mp/images/" + name);
			out.write(bytes);
			out.close();
		}
		// Free room is set to MINIMUM_SPACE plus 2 MB, and FillingCard subtracts what the backup
		// folder holds, so about one picture written brings the room down to the minimum.
		Device.setFreeMegabytes(Utils.MINIMUM_SPACE + 2);
		BackupActivity backup = openBackup(diary);
		startBackup(backup);
		String full = backup.getString(R.string.backup_no_freespace);
		Device.waitFor(() -> full.equals(alertMessage()));
		assertEquals(full, alertMessage());
		// The partly written backup is removed, leaving the folder empty.
		assertEquals(0, new File(BACKUPS).list().length);
	}

	@Test
	public void backupDeletesThenRestoreBringsBack() throws Exception {
		Diary diary = Device.startApp();
		String older = olderDiary(diary);
		BackupActivity backup = openBackup(diary);
		// With deletion selected, the backup removes the backed-up diaries and their page folders
		// and asks for a restart.
		backup.findViewById(R.id.select_delete_btn).performClick();
		startBackup(backup);
		finished(backup, R.string.backup_finish_restart_msg, backupName(older));
		assertEquals(0, Utils.getDiaryDB(null).getAllDiarys().getCount());
		assertFalse(new File(Utils.ROOT_PATH + older + "~mp").exists());
		// The app closes: the Data screen and the list pass the backup's answer up.
		shadowOf(mData).receiveResult(mBackupIntent, shadowOf(backup).getResultCode(), null);
		back(diary, mDataIntent, mData);
		assertTrue(diary.isFinishing());

		diary = Device.startApp();
		assertEquals(0, diary.getDiaryManager().getDiariesSize());
		shadowOf(diary).clickMenuItem(Utils.MENU_DATA);
		Intent dataIntent = shadowOf(diary).peekNextStartedActivity();
		DataActivity data = follow(diary, DataActivity.class);
		data.findViewById(R.id.restore_btn).performClick();
		Intent explorerIntent = shadowOf(data).peekNextStartedActivity();
		FileExplorer explorer = follow(data, FileExplorer.class);
		// Picking the backup in the explorer and passing its result to the Data screen restores
		// both diaries and the page picture.
		pick(explorer, backupName(older));
		shadowOf(data).receiveResult(explorerIntent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		assertTrue(toasted(data.getString(R.string.restore_finish_msg)));
		data.onBackPressed();
		back(diary, dataIntent, data);
		assertEquals(2, diary.getDiaryManager().getDiariesSize());
		assertTrue(new File(Utils.ROOT_PATH + older + "~mp/images/a.jpg").isFile());
	}

	@Test
	public void restoreWithoutSpace() throws Exception {
		Diary diary = Device.startApp();
		// One file named like a backup and one text file; only the backup file is listed.
		Device.file(BACKUPS + "TeddyDiary_Free20240101_20240102.backup", 10);
		Device.file(BACKUPS + "notes.txt", 10);
		shadowOf(diary).clickMenuItem(Utils.MENU_DATA);
		DataActivity data = follow(diary, DataActivity.class);
		data.findViewById(R.id.restore_btn).performClick();
		Intent explorerIntent = shadowOf(data).peekNextStartedActivity();
		FileExplorer explorer = follow(data, FileExplorer.class);
		scanned(explorer);
		assertEquals("[TeddyDiary_Free20240101_20240102.backup]", names(explorer).toString());
		// With 40 MB free, the restore is refused with the no-free-space toast.
		Device.setFreeMegabytes(40);
		pick(explorer, "TeddyDiary_Free20240101_20240102.backup");
		shadowOf(data).receiveResult(explorerIntent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		assertTrue(toasted(data.getString(R.string.restore_no_freespace)));
	}

	@Test
	public void explorer() throws Exception {
		// big.avi is grown to 51 MB below; the explorer lists the folder and the two video files
		// but not notes.txt.
		Device.file("/sdcard/Movies/walk.mp4", 3000);
		Device.file("/sdcard/clip.3gp", 2000);
		Device.file("/sdcard/notes.txt", 10);
		Device.file("/sdcard/big.avi", 0);
		new RandomAccessFile("/sdcard/big.avi", "rw").setLength(51L * 1024 * 1024);
		// A page's video button opens it on the card.
		Diary diary = Device.startApp();
		// The list's first diary opens its page, and in edit mode the video button opens the
		// explorer once its dialog is confirmed.
		diary.getmDiaryList().getChildAt(0).performClick();
		FullDiary full = follow(diary, FullDiary.class);
		full.findViewById(R.id.editmodebtn).performClick();
		full.findViewById(R.id.videoButton).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		FileExplorer explorer = follow(full, FileExplorer.class);
		scanned(explorer);
		assertEquals("[Movies, big.avi, clip.3gp]", names(explorer).toString());

		// Remembers whether the icon or the list view shows, so toggling twice must return to it.
		int view = shown(explorer);
		explorer.findViewById(R.id.btn_listview).performClick();
		assertTrue(view != shown(explorer));
		pick(explorer, "Movies");
		assertEquals("[walk.mp4]", names(explorer).toString());
		assertEquals("Movies", text(explorer, R.id.btn_path_text));
		// prev goes back to the card's root and next returns to Movies, like a browser's history.
		explorer.findViewById(R.id.btn_prev).performClick();
		scanned(explorer);
		assertEquals("[Movies, big.avi, clip.3gp]", names(explorer).toString());
		explorer.findViewById(R.id.btn_next).performClick();
		scanned(explorer);
		assertEquals("[walk.mp4]", names(explorer).toString());
		explorer.findViewById(R.id.btn_prev).performClick();
		explorer.findViewById(R.id.btn_listview).performClick();
		assertEquals(view, shown(explorer));

		pick(explorer, "big.avi");
		// The 51 MB file is refused with the fileLarge toast, and the explorer stays open.
		assertTrue(toasted(explorer.getString(R.string.fileLarge)));
		assertFalse(explorer.isFinishing());
		pick(explorer, "clip.3gp");
		// Picking a video ends the explorer with RESULT_OK and the file's path under PATH.
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		assertEquals("/sdcard/clip.3gp", shadowOf(explorer).getResultIntent().getStringExtra(FileExplorer.PATH));
	}

	// --- the app's screens as the user goes through them

	private BackupActivity openBackup(Diary diary) {
		// Opens the Data screen from the list's menu and then the Backup screen from its button,
		// keeping each intent so results can be passed back later.
		shadowOf(diary).clickMenuItem(Utils.MENU_DATA);
		mDataIntent = shadowOf(diary).peekNextStartedActivity();
		mData = follow(diary, DataActivity.class);
		mData.findViewById(R.id.backup_btn).performClick();
		mBackupIntent = shadowOf(mData).peekNextStartedActivity();
		return follow(mData, BackupActivity.class);
	}

	private static void startBackup(BackupActivity backup) {
		// OK first asks for a confirmation with backup_alart; the backup runs only after a yes.
		backup.findViewById(R.id.ok_btn).performClick();
		assertEquals(backup.getString(R.string.backup_alart), alertMessage());
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private static void finished(BackupActivity backup, int message, String name) throws Exception {
		// The finish message names the backup's full path, so the wait matches only this file.
		String text = backup.getString(message, BACKUPS + name);
		Device.waitFor(() -> text.equals(alertMessage()));
		assertEquals(text, alertMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(backup.isFinishing());
	}

	private static void back(final Diary diary, Intent request, Activity from) throws Exception {
		assertTrue(from.isFinishing());
		// Hands the finished screen's result to the list, then idles the main looper so the list
		// handles it.
		shadowOf(diary).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void pick(FileExplorer explorer, String name) throws Exception {
		scanned(explorer);
		// The position comes from the icon view's adapter and is clicked in whichever view is
		// showing; scanning is awaited before and after.
		AdapterView<?> view = (AdapterView<?>) explorer.findViewById(shown(explorer));
		int position = names(explorer).indexOf(name);
		view.performItemClick(view.getChildAt(position), position, position);
		scanned(explorer);
	}

	private static void scanned(FileExplorer explorer) throws Exception {
		// Done once the latest dialog is no longer showing.
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static int shown(FileExplorer explorer) {
		boolean icons = explorer.findViewById(R.id.IconViewBody).getVisibility() == View.VISIBLE;
		// Exactly one of the two views is visible.
		assertEquals(icons, explorer.findViewById(R.id.ListViewBody).getVisibility() != View.VISIBLE);
		return icons ? R.id.IconViewBody : R.id.ListViewBody;
	}

	private static List<String> names(FileExplorer explorer) {
		AdapterView<?> view = (AdapterView<?>) explorer.findViewById(R.id.IconViewBody);
		List<String> names = new ArrayList<String>();
		// Builds each item's view from the adapter instead of reading laid-out children, so items
		// off screen count too.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View item = view.getAdapter().getView(i, null, view);
			names.add(((TextView) item.findViewById(R.id.IconView_name)).getText().toString());
		}
		return names;
	}

	// --- what the screens show

	private static String month(Activity activity, int offset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, offset);
		// The month name comes from the app's month_name array, indexed by the zero-based month
		// and followed by the year.
		return activity.getResources().getStringArray(R.array.month_name)[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
	}

	private static View cell(CalendarMain cal, int day) {
		// Idles first, so the grid has its cells before they are read.
		ShadowLooper.idleMainLooper();
		ViewSwitcher switcher = (ViewSwitcher) cal.findViewById(R.id.switcher);
		// Reads only the switcher's current view, as the switcher also holds another grid.
		GridView grid = (GridView) switcher.getCurrentView().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Takes the first cell whose text is the day number.
			if (String.valueOf(day).equals(((TextView) grid.getChildAt(i)).getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no cell " + day);
	}

	private static int background(View view) {
		// 0 for a view without a background; otherwise the resource its drawable was created from.
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert is showing, so a wait for a message never matches a dismissed dialog.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Whether the app's toast (Utils.showMessage) showed the text, waiting for worker threads. */
	private static boolean toasted(String text) throws Exception {
		// The app's toast has its own view with a toastmessage text, and toasts without a view are
		// skipped.
		Callable<Boolean> shown = () -> {
			for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
				View view = toast.getView();
				if (view != null && text.equals(((TextView) view.findViewById(R.id.toastmessage)).getText().toString())) {
					return true;
				}
			}
			return false;
		};
		Device.waitFor(shown);
		// Checks again after the wait, so the answer holds whether or not the wait timed out.
		return shown.call();
	}

	private static void swipe(Activity activity, int fromX, int toX) {
		View switcher = activity.findViewById(R.id.calswitcher);
		int[] xy = new int[2];
		switcher.getLocationOnScreen(xy);
		// The gesture runs across the vertical middle of the calendar switcher, with the three
		// events 50 ms apart.
		float y = xy[1] + switcher.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
		ShadowLooper.idleMainLooper();
	}

	// --- the device's side

	/** The ViewAnimator that a phone runs: Robolectric's keeps its own displayed child, which ViewSwitcher.getNextView does not read. */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	/** A card whose free room shrinks as the backup folder fills. */
	@Implements(StatFs.class)
	public static class FillingCard extends ShadowStatFs {
		@Implementation
		protected int getAvailableBlocks() {
			// Sums the sizes of the files in the backup folder and takes them off in whole blocks;
			// for example, files totalling ten blocks remove ten from the free count.
			long used = 0;
			File[] files = new File(BACKUPS).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				used += files[i].length();
			}
			return super.getAvailableBlocks() - (int) (used / BLOCK_SIZE);
		}
	}

	/** A diary written ten days ago: its DB rows and its page folder with a picture. */
	private static String olderDiary(Diary diary) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -10);
		// The title is the app's date string for ten days back, plus "01".
		String title = Utils.getDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)) + "01";
		Utils.createDiaryInDbByTitle(diary, title);
		PreviewItem preview = new PreviewItem();
		preview.setDiaryName(title);
		preview.setType("imageview");
		preview.setContent(title + "~mp/images/a.jpg");
		// The preview and image rows point at the page's picture, and the file itself is created,
		// so backup and restore have a picture to carry.
		Utils.getDiaryDB(null).insertPreview(preview);
		ImageItem image = new ImageItem();
		image.setTitle(title);
		image.setPath(title + "~mp/images/a.jpg");
		Utils.getDiaryDB(null).insertImage(image);
		Device.file(Utils.ROOT_PATH + title + "~mp/images/a.jpg", 100);
		return title;
	}


	private static List<String> entries(String path) throws Exception {
		ZipFile zip = new ZipFile(path);
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(zip.entries())) {
			names.add(entry.getName());
		}
		zip.close();
		return names;
	}

	private static String backupName(String older) {
		// The backup's name is the prefix plus the first and last dates, each as eight digits.
		return "TeddyDiary_Free" + day(older) + "_" + day(Utils.getTodayDateString()) + ".backup";
	}

	private static String day(String title) {
		// The first seven characters of a title are a number that, plus 19000000, gives the
		// eight-digit date.
		return String.valueOf(Integer.parseInt(title.substring(0, 7)) + 19000000);
	}

	private static String slashed(String title) {
		String d = day(title);
		// Writes year/month/day with slashes, the form the backup screen shows.
		return d.substring(0, 4) + "/" + d.substring(4, 6) + "/" + d.substring(6, 8);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// setup drives the new activity through creation to a resumed, visible state before the
		// test touches it.
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
