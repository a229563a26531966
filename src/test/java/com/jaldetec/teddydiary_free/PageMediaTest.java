/*
 * Drives a diary page's media tools through Robolectric as a user would: each test opens a diary
 * from its list row, enters edit mode, presses the image, video or record button and answers the
 * chooser dialog, then plays the outside app's part by handing a result back to the page activity.
 * The before method resets the device and registers MediaStoreStandIn under the "media" authority.
 * It also makes every media player report a 3000 ms length and collects each created player in
 * mPlayers. The helpers share mDiary, mFull and mPage: started() pulls the intents the app
 * launched, and copied() and copyEnded() wait on the page's background copies by polling files and
 * dialogs. Checks then read the page folder, its paper.html and database rows.
 */
package com.jaldetec.teddydiary_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.paper.ImageHold;
import com.jaldetec.teddydiary_free.paper.PaperSwitcher;
import com.jaldetec.teddydiary_free.paper.io.FileExplorer;
import com.jaldetec.teddydiary_free.paper.io.FileItem;
import com.jaldetec.teddydiary_free.paper.player.AudioView;
import com.jaldetec.teddydiary_free.paper.player.VideoPlay;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Media on a diary page (jobs 8-11 and 14), as the user runs them: the diary opened from its row
 * in the list, edit mode, the page's tools. The test plays the phone's side: the gallery and
 * camera (through a media store), files on the card, the microphone and the media player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PageMediaTest {
	/**
	 * The list activity from Device.startApp(); started() reads every launched intent through its
	 * shadow, even the ones the page started.
	 */
	private Diary mDiary;
	/**
	 * Set only by openWelcomeDiary(), so lifecycle steps such as pause and restart work only on
	 * the welcome diary's page.
	 */
	private ActivityController<FullDiary> mController;
	private FullDiary mFull;
	private String mTitle;
	/**
	 * Folder of the welcome diary under ROOT_PATH, its title plus "~mp/"; the tests look for
	 * images, video, audio, thumb and paper.html in it.
	 */
	private String mPage;
	/**
	 * Players in creation order; the tests take the last one as the player the latest play click
	 * made.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void device() throws Exception {
		Device.reset();
		// The list is static and outlives a test, so it is cleared to make row ids start at 1
		// again.
		MediaStoreStandIn.sFiles.clear();
		// "media" is the authority of MediaStore URIs, so content resolver calls on
		// MediaStore.Images.Media.EXTERNAL_CONTENT_URI reach MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Every data source is reported as 3000 ms long with no preparing delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		mDiary = Device.startApp();
		// Title of the diary the app creates on first start: today's date string plus the
		// first-diary suffix.
		mTitle = Utils.getTodayDateString() + Utils.FIRST_DIARY_SUFFIX;
		mPage = Utils.ROOT_PATH + mTitle + "~mp/";
	}

	@Test
	public void picturesFromGalleryAndCamera() throws Exception {
		openWelcomeDiary();
		edit();
		click(R.id.imageButton);
		choose(DialogInterface.BUTTON_POSITIVE);
		// The positive answer takes the gallery path; a 400x300 picture is written and its
		// media-store row handed back.
		galleryReturns(picture("/sdcard/DCIM/Camera/a.jpg", 400, 300));
		click(R.id.imageButton);
		choose(DialogInterface.BUTTON_NEGATIVE);
		// The negative answer starts the camera; its EXTRA_OUTPUT is a media-store row the page
		// created, and dataOf() reads that row's file path so the test can write the shot there.
		IntentForResult shot = started(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String shotFile = dataOf(output);
		picture(shotFile, 300, 200);
		// The camera answers with no data, so the page has to use the row it passed in
		// EXTRA_OUTPUT.
		shadowOf(mFull).receiveResult(shot.intent, Activity.RESULT_OK, null);
		idle();

		// The two items the welcome page starts with, plus the gallery picture and the camera
		// shot.
		assertEquals(4, items().getChildCount());
		assertEquals(3, new File(mPage + "images").list().length);
		assertEquals(3, Device.rows("Image", "Title", mTitle));
		// The gallery file is still in place after the page copied it.
		assertTrue(new File("/sdcard/DCIM/Camera/a.jpg").isFile());

		// resize with the bottom right handle, then turn it
		ImageHold camera = (ImageHold) items().getChildAt(3);
		camera.performClick();
		View handle = camera.findViewById(R.id.bottom_right_btn);
		assertEquals(View.VISIBLE, ((View) handle.getParent()).getVisibility());
		// Coordinates are local to the handle: the drag moves 20 px right and 30 px down.
		touch(handle, MotionEvent.ACTION_DOWN, 100, 100);
		touch(handle, MotionEvent.ACTION_MOVE, 120, 130);
		touch(handle, MotionEvent.ACTION_UP, 120, 130);
		camera.findViewById(R.id.rotate_btn).performClick();
		// The resize and the turn must survive the page going to the background and coming back.
		mController.pause().stop(); // the screen goes off and on
		mController.restart().start().resume();
		idle();
		mFull.onBackPressed();
		idle();

		String page = new String(Files.readAllBytes(Paths.get(mPage + "paper.html")), "UTF-8");
		assertTrue(page, page.contains("width=\"230\" height=\"340\""));
		// The shot was 300x200 with its top half white; after one quarter turn it is portrait,
		// white at x = 3/4 and black at x = 1/4, so the white half has moved to the right.
		Bitmap turned = BitmapFactory.decodeFile(shotFile);
		assertTrue(turned.getHeight() > turned.getWidth() && white(turned, 3, 1) && !white(turned, 1, 1));

		// turned full circle over two edits: the file follows again
		edit();
		camera.performClick();
		for (int i = 0; i < 3; i++) {
			camera.findViewById(R.id.rotate_btn).performClick();
		}
		mFull.onBackPressed();
		idle();
		// Four quarter turns in all: back to landscape, white at (1/4, 1/4) and black at (1/4,
		// 3/4).
		turned = BitmapFactory.decodeFile(shotFile);
		assertTrue(turned.getWidth() > turned.getHeight() && white(turned, 1, 1) && !white(turned, 1, 3));
	}

	@Test
	public void videoPickedWithFileExplorerPlays() throws Exception {
		openWelcomeDiary();
		edit();
		String[] names = { "a.3gp", "b.mp4" };
		// Each round copies one 5000-byte file, so the video folder holds i + 1 copies when it
		// ends.
		for (int i = 0; i < names.length; i++) {
			Device.file("/sdcard/" + names[i], 5000);
			click(R.id.videoButton);
			choose(DialogInterface.BUTTON_POSITIVE);
			pickWithFileExplorer(names[i]);
			copied("video", i + 1, 5000);
			// Metadata is keyed by path, so it is registered only once the copy exists in the page
			// folder.
			videosReadable();
			copyEnded();
		}

		for (File video : new File(mPage + "video").listFiles()) {
			// The regex cuts the name at its first dot: a.3gp needs thumb/a.jpg.
			assertTrue(new File(mPage + "thumb/" + video.getName().replaceAll("\\..*", ".jpg")).isFile());
		}
		// Index 3: the two welcome items, a.3gp at 2, b.mp4 at 3.
		VideoPlay video = (VideoPlay) items().getChildAt(3);
		video.findViewById(R.id.play).performClick();
		MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
		shadowOf(player).invokePreparedListener(); // the device's prepared event
		assertTrue(player.isPlaying());
	}

	@Test
	public void videoCopiedIntoAPageWithoutItsThumbFolder() throws Exception {
		openWelcomeDiary();
		edit();
		// File.delete() removes only an empty directory, so this also proves the thumb folder held
		// nothing.
		assertTrue(new File(mPage + "thumb").delete());
		Device.file("/sdcard/a.3gp", 5000);
		click(R.id.videoButton);
		choose(DialogInterface.BUTTON_POSITIVE);
		pickWithFileExplorer("a.3gp");
		copied("video", 1, 5000);
		videosReadable();
		copyEnded();
		assertTrue(items().getChildAt(2) instanceof VideoPlay);
	}

	@Test
	public void cameraAnsweringWithItsRowLeavesNoClosedCursorToRequery() throws Exception {
		openWelcomeDiary();
		edit();
		click(R.id.imageButton);
		choose(DialogInterface.BUTTON_NEGATIVE);
		IntentForResult shot = started(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri row = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(dataOf(row), 300, 200);
		// This time the camera answers with its row as the intent's data.
		shadowOf(mFull).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().setData(row));
		idle();
		assertEquals(3, items().getChildCount());
		// Every cursor the page manages must still be open, so requerying them on a later resume
		// finds none closed.
		for (Cursor cursor : shadowOf(mFull).getManagedCursors()) {
			assertFalse(cursor.isClosed());
		}
	}

	@Test
	public void audioPickedAndRecordedPlays() throws Exception {
		openWelcomeDiary();
		edit();
		Device.file("/sdcard/song.amr", 3000);
		click(R.id.recordButton);
		choose(DialogInterface.BUTTON_POSITIVE);
		pickWithFileExplorer("song.amr");
		copied("audio", 1, 3000);
		copyEnded();
		click(R.id.recordButton);
		choose(DialogInterface.BUTTON_NEGATIVE);
		// Index 3: the two welcome items, the picked song at 2, the new recorder at 3.
		AudioView recorder = (AudioView) items().getChildAt(3);
		recorder.findViewById(R.id.recordbtn).performClick();
		// 3100 ms of recording shows as "00:03" on the duration label.
		ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
		assertEquals("00:03", ((TextView) recorder.findViewById(R.id.recduration)).getText().toString());
		recorder.findViewById(R.id.recstopbtn).performClick();
		// Writes 2000 bytes at the recorder's path so there is a file to play.
		Device.file(recorder.getPath(), 2000); // what the microphone gave the recorder

		((AudioView) items().getChildAt(2)).findViewById(R.id.recplaybtn).performClick();
		MediaPlayer song = mPlayers.get(mPlayers.size() - 1);
		assertTrue(song.isPlaying());
		recorder.findViewById(R.id.recplaybtn).performClick();
		assertTrue(mPlayers.get(mPlayers.size() - 1).isPlaying());
		// One player per play click: the song's and the recording's.
		assertEquals(2, mPlayers.size());
		mFull.onBackPressed();
		idle();
		String page = new String(Files.readAllBytes(Paths.get(mPage + "paper.html")), "UTF-8");
		assertTrue(page, page.contains("value=\"audio/" + new File(recorder.getPath()).getName() + "\""));
		// Two recordview rows: the picked song and the recording.
		assertEquals(2, Device.rows("Preview", "Type", "recordview"));
	}

	@Test
	public void arrangeByDragging() throws Exception {
		openWelcomeDiary();
		edit();
		View text = items().getChildAt(0);
		View welcome = items().getChildAt(1);
		// Dropping 2 px below the text's top edge moves the welcome picture above it.
		drag(welcome, top(text) + 2);
		assertEquals(welcome, items().getChildAt(0));

		// Dropping the image button below the welcome picture opens the chooser, and the gallery's
		// picture lands at that point.
		drag(mFull.findViewById(R.id.imageButton), top(welcome) + welcome.getHeight() + 2);
		choose(DialogInterface.BUTTON_POSITIVE);
		galleryReturns(picture("/sdcard/DCIM/b.jpg", 200, 100));
		assertEquals(3, items().getChildCount());
		assertTrue(items().getChildAt(1) instanceof ImageHold);
		assertEquals(text, items().getChildAt(2));

		// -1 sends the picture onto the delete zone.
		drag(welcome, -1);
		assertEquals(2, items().getChildCount());
		// The deleted picture's file and its Image row are gone, leaving only the new picture's
		// row.
		assertFalse(new File(mPage + "images/948780437115.jpg").exists());
		assertEquals(0, Device.rows("Image", "ImagePath", mTitle + "~mp/images/948780437115.jpg"));
		assertEquals(1, Device.rows("Image", "Title", mTitle));
		mFull.onBackPressed();
		idle();
		String page = new String(Files.readAllBytes(Paths.get(mPage + "paper.html")), "UTF-8");
		// In the saved page the image item now comes before the text item.
		assertTrue(page, page.indexOf("imageview") < page.indexOf("editview"));
	}

	@Test
	public void tapBelowTheLastItemAddsATextBox() throws Exception {
		openWelcomeDiary();
		edit();
		View picture = items().getChildAt(1);
		// A tap 4 px below the last item's bottom edge adds an empty text box after it.
		tap(top(picture) + picture.getHeight() + 4);
		assertEquals(3, items().getChildCount());
		assertTrue(items().getChildAt(2) instanceof EditText);
	}

	@Test
	public void doubleTapAPictureBrowsesThemAll() throws Exception {
		// A second diary, titled with today's date plus "02".
		String second = Utils.getTodayDateString() + "02";
		Utils.openDiaryByTitle(mDiary, second, false);
		mFull = Robolectric.buildActivity(FullDiary.class, started(FullDiary.class.getName()).intent).setup().get();
		idle();
		click(R.id.imageButton);
		choose(DialogInterface.BUTTON_POSITIVE);
		galleryReturns(picture("/sdcard/DCIM/c.jpg", 200, 100));
		mFull.onBackPressed();
		idle();

		View picture = items().getChildAt(items().getChildCount() - 1);
		// Two clicks in a row count as a double tap and start ImageBrowse.
		picture.performClick();
		picture.performClick();
		IntentForResult browse = started(ImageBrowse.class.getName());
		File folder = new File(Utils.ROOT_PATH + second + "~mp/images/");
		// Path of the second diary's only picture as the Image table records it, kept to check its
		// row later.
		String lost = second + "~mp/images/" + folder.list()[0];
		folder.listFiles()[0].delete();
		folder.delete(); // gone with its folder: the host's decodeFile makes an empty file in a folder that stays
		ActivityController<ImageBrowse> browsing = Robolectric.buildActivity(ImageBrowse.class, browse.intent).setup();
		ImageBrowse browser = browsing.get();
		Gallery gallery = (Gallery) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// The browser lists two pictures and opens on the second.
		assertEquals(2, gallery.getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		// Picking position 0 sends the browser's result back to the page.
		shadowOf(mFull).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		browsing.destroy();
		assertEquals(0, Device.rows("Image", "ImagePath", lost)); // no longer listed
		idle();
		PaperSwitcher switcher = (PaperSwitcher) ((ViewGroup) mFull.findViewById(android.R.id.content)).getChildAt(0);
		// The page has switched to the welcome diary, the picked picture's diary, which holds two
		// items.
		assertEquals(mTitle, switcher.getCurrentDiaryTitle());
		assertEquals(2, items().getChildCount());
	}

	@Test
	public void aFullPageTakesNoMoreMedia() throws Exception {
		StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html><body>\n");
		for (int i = 1; i <= 20; i++) {
			page.append("<p class=\"editview\" id=\"" + i + "\" style=\"margin-top:0px\">line " + i + "</p>\n");
		}
		// Twenty text paragraphs are written into paper.html before the page loads it.
		Files.write(Paths.get(mPage + "paper.html"), page.append("</body></html>\n").toString().getBytes("UTF-8"));
		openWelcomeDiary();
		edit();
		assertEquals(20, items().getChildCount());
		// Kept to show that no button opened a new chooser dialog.
		Object dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int button : new int[] { R.id.imageButton, R.id.videoButton, R.id.recordButton }) {
			// Reset so the toast read next belongs to this button.
			ShadowToast.reset();
			click(button);
			View toast = ShadowToast.getLatestToast().getView();
			assertEquals(mFull.getString(R.string.reach_max), ((TextView) toast.findViewById(R.id.toastmessage)).getText().toString());
		}
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	private void openWelcomeDiary() throws Exception {
		idle();
		ListView list = mDiary.getmDiaryList();
		// Clicking the first row starts FullDiary for that diary; the page is then built from that
		// intent.
		list.getChildAt(0).performClick();
		mController = Robolectric.buildActivity(FullDiary.class, started(FullDiary.class.getName()).intent).setup();
		mFull = mController.get();
		idle();
	}

	// the next activity the app started for a result, by its action or class
	private IntentForResult started(String what) {
		// Drops every launch that matches neither the action nor the component class; dropped
		// launches are gone for later calls.
		IntentForResult next;
		do {
			next = shadowOf(mDiary).getNextStartedActivityForResult();
		} while (!what.equals(next.intent.getAction())
				&& (next.intent.getComponent() == null || !what.equals(next.intent.getComponent().getClassName())));
		return next;
	}

	private void edit() {
		mFull.findViewById(R.id.editmodebtn).performClick();
		idle();
	}

	private void click(int id) {
		mFull.findViewById(id).performClick();
	}

	private static void choose(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	// the gallery hands back the picture's row in the media store
	private void galleryReturns(String file) {
		// Pops the gallery request and answers it with a new media-store row whose DATA is the
		// file.
		IntentForResult pick = started(Intent.ACTION_GET_CONTENT);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file);
		Uri row = mFull.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		shadowOf(mFull).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
		idle();
	}

	private String dataOf(Uri uri) {
		// Column 0 is DATA, the only column MediaStoreStandIn returns.
		Cursor cursor = mFull.getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		String file = cursor.getString(0);
		cursor.close();
		return file;
	}

	// the user goes to the file in FileExplorer, which the page started, and picks it
	private void pickWithFileExplorer(String name) throws Exception {
		IntentForResult request = started(FileExplorer.class.getName());
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, request.intent).setup().get();
		final GridView icons = (GridView) explorer.findViewById(R.id.IconViewBody);
		// The explorer fills its grid in the background, so this waits until it holds any item.
		Device.waitFor(() -> icons.getAdapter().getCount() > 0);
		// Clicks go to whichever of the grid or the list is shown, at the index found in the
		// grid's adapter.
		AdapterView<?> shown = (AdapterView<?>) explorer.findViewById(
				icons.getVisibility() == View.VISIBLE ? R.id.IconViewBody : R.id.ListViewBody);
		for (int i = 0; i < icons.getAdapter().getCount(); i++) {
			if (name.equals(((FileItem) icons.getAdapter().getItem(i)).title)) {
				shown.performItemClick(shown.getChildAt(i), i, i);
			}
		}
		// Forwards the explorer's result code and intent to the page as its activity result.
		shadowOf(mFull).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
	}

	// waits, without running the page, until the copies into the page's folder are written
	private void copied(String folder, int count, int length) throws Exception {
		File dir = new File(mPage + folder);
		// Polls every 10 ms, at most 500 times (about 5 s), until the folder holds count files of
		// length bytes each; on timeout it returns and the later checks fail.
		for (int i = 0; i < 500 && !(dir.list().length == count
				&& Arrays.stream(dir.listFiles()).allMatch(f -> f.length() == length)); i++) {
			Thread.sleep(10);
		}
	}

	// the page closes its progress dialog once a copy has ended
	private static void copyEnded() throws Exception {
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	// the phone's media framework reads each video of the page: size, length and a middle frame
	private void videosReadable() {
		for (File video : new File(mPage + "video").listFiles()) {
			ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
			ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
			ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
			// 1,500,000 microseconds is 1500 ms, half of the 3000 ms length.
			ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1500000, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
		}
	}

	// long press on the view, drag to y in the window (-1: onto the delete zone) and let go
	private void drag(View view, int y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int x = at[0] + view.getWidth() / 2;
		long down = SystemClock.uptimeMillis();
		send(down, MotionEvent.ACTION_DOWN, x, at[1] + view.getHeight() / 2);
		// Waits 100 ms past the long-press timeout so the long press fires before any move.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// A first 20 px move after the long press, before the move to the target.
		send(down, MotionEvent.ACTION_MOVE, x, at[1] + view.getHeight() / 2 + 20);
		idle();
		if (y < 0) {
			View zone = mFull.findViewById(R.id.delete_zone);
			zone.getLocationInWindow(at);
			x = at[0] + zone.getWidth() / 2;
			y = at[1] + zone.getHeight() / 2;
		}
		send(down, MotionEvent.ACTION_MOVE, x, y);
		send(down, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private void tap(int y) {
		long down = SystemClock.uptimeMillis();
		send(down, MotionEvent.ACTION_DOWN, 100, y);
		send(down, MotionEvent.ACTION_UP, 100, y);
		idle();
	}

	private void send(long down, int action, int x, int y) {
		// One event per call, in window coordinates, dispatched through the whole activity.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		mFull.dispatchTouchEvent(event);
		event.recycle();
	}

	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	private LinearLayout items() {
		return (LinearLayout) mFull.findViewById(R.id.paperView);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Unlike send(), the event goes straight to the view, in its own coordinates.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void idle() {
		// Runs main-looper tasks due within the next second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}



	// a picture whose top half is white, to see which way it is turned
	private static String picture(String path, int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLACK);
		Canvas canvas = new Canvas(bmp);
		// Clips to the top half: for 300x200, rows 0 to 99 turn white.
		canvas.clipRect(0, 0, w, h / 2);
		canvas.drawColor(Color.WHITE);
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

	// white at (x, y) given in quarters of the picture's width and height
	private static boolean white(Bitmap bmp, int x, int y) {
		// Reads the blue channel and takes above 128 as white; with a 200x300 bitmap, (3, 1) reads
		// pixel (150, 75).
		return (bmp.getPixel(bmp.getWidth() * x / 4, bmp.getHeight() * y / 4) & 0xFF) > 128;
	}

	/** The phone's media store: a row holds a file (DATA); the gallery and the camera use it. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Row n is at index n - 1.
		 */
		static final List<String> sFiles = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			sFiles.add(values.getAsString(MediaStore.MediaColumns.DATA));
			// The id is the list size after adding, so the first row is 1, the second 2.
			return ContentUris.withAppendedId(uri, sFiles.size());
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// One row with the file stored for the URI's id; an unknown id throws
			// IndexOutOfBoundsException.
			cursor.addRow(new Object[] { sFiles.get((int) ContentUris.parseId(uri) - 1) });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
