package com.jaldetec.teddydiary_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.jaldetec.oopass.stub.OoPassStandIn;
import com.jaldetec.teddydiary_free.service.DiaryEventService;
import com.jaldetec.teddydiary_free.service.TimeService;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The baby-info panel, the home-screen widget, the upgrade and the ad banner (jobs 22-25). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyWidgetUpgradeTest {
	/**
	 * Set to null by a test that stops it early, so clear does not stop it a second time.
	 */
	private OoPassStandIn mStandIn;

	@Before
	public void device() throws Exception {
		Device.reset();
		mStandIn = new OoPassStandIn();
		mStandIn.start(0);
		System.setProperty("oopass.url", "http://127.0.0.1:" + mStandIn.getPort() + "/");
	}

	@After
	public void clear() {
		if (mStandIn != null) {
			mStandIn.stop();
		}
		System.clearProperty("oopass.url");
	}

	@Test
	public void babyInfoPanelIsSavedAndReadBack() throws Exception {
		Diary diary = Device.startApp();
		assertTrue(diary.findViewById(R.id.ad) instanceof AdView); // job 25: the list's banner
		BabyInit panel = (BabyInit) diary.findViewById(R.id.babyInit);
		assertEquals(View.VISIBLE, panel.getVisibility()); // the first start shows it
		((EditText) panel.findViewById(R.id.babyname)).setText("Teddy");
		((EditText) panel.findViewById(R.id.babysex)).setText("Boy");
		panel.findViewById(R.id.babybirth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 2 is the third month, matching the 03 in the
		// stored birth.
		picker.updateDate(2024, 2, 5);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		panel.findViewById(R.id.baby_img).performClick();
		// The photo button asks for any image type, and the result hands back the MediaStore row
		// built by galleryPhoto.
		Intent pick = shadowOf(diary).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		shadowOf(diary).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		panel.findViewById(R.id.DispBox).performClick(); // show this again
		panel.findViewById(R.id.babyok).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, diary.getmDiaryList().getVisibility());
		SharedPreferences baby = prefs();
		assertEquals("Teddy", baby.getString("Baby Name", null));
		assertEquals("Boy", baby.getString("Baby Gender", null));
		assertEquals("20240305", baby.getString("Baby Birth", null));
		// The saved image file keeps the gallery picture's width of 100.
		assertEquals(100, android.graphics.BitmapFactory.decodeFile(baby.getString("Baby Image", null)).getWidth());

		// A second start shows the panel again because its box was ticked, now filled with the
		// saved values.
		panel = (BabyInit) Device.startApp().findViewById(R.id.babyInit);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Teddy", ((EditText) panel.findViewById(R.id.babyname)).getText().toString());
		assertEquals("20240305", ((EditText) panel.findViewById(R.id.babybirth)).getText().toString());
		// The saved 100x500 photo shows 250 high in the panel.
		assertEquals(250, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) panel
				.findViewById(R.id.baby_img)).getDrawable()).getBitmap().getHeight()); // the saved photo
		ImageView box = (ImageView) panel.findViewById(R.id.DispBox);
		assertEquals(R.drawable.btnchoosed, shadowOf(box.getBackground()).getCreatedFromResId()); // ticked, as saved
		box.performClick(); // emptied: not again
		panel.findViewById(R.id.babyok).performClick();
		// With the box emptied and the panel saved, the next start keeps the panel hidden.
		assertEquals(View.INVISIBLE, Device.startApp().findViewById(R.id.babyInit).getVisibility());
	}

	@Test
	public void widgetShowsAgeLastDiaryAndPhotoAndTheServiceRefreshesIt() throws Exception {
		// Sets Robolectric's clock to real time, so the day counts made with LocalDate.now in day
		// match what the widget computes.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock, which the widget reads
		Diary diary = Device.startApp();
		diary.findViewById(R.id.new_img).performClick(); // a diary written today
		assertEquals(FullDiary.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
		// The new-diary button records today in LAST_DIARY.
		assertEquals(day(0), prefs().getString(Utils.LAST_DIARY, null));
		File photo = new File(Device.SDCARD, "teddy.png");
		writePng(Files.newOutputStream(photo.toPath()));
		// Overwrites the preferences the widget reads when it is created: a birth 10 days back, a
		// last diary 3 days back, and the 100x500 photo.
		prefs().edit().putString("Baby Birth", day(10)).putString("Baby Image", photo.getPath())
				.putString(Utils.LAST_DIARY, day(3)).commit();

		Context app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.setAlwaysRecreateViewsDuringUpdate(true); // a widget shows the views last pushed
		int id = widgets.createWidget(BabyDiaryMonitor.class, R.layout.widget_layout);
		View widget = widgets.getViewFor(id);
		// Both texts count whole days from the stored date to today.
		assertEquals("Baby is 10 days old", text(widget, R.id.babyage));
		assertEquals("3 days since the last diary", text(widget, R.id.lastdiary));
		Bitmap photoShown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.PortraitImageBg))
				.getDrawable()).getBitmap();
		assertEquals(50, photoShown.getWidth()); // the 100x500 photo at the widget's 250 high

		// The widget starts two services, taken here in that order: the first, kept for later,
		// runs the diary events, and the second is the daily time service.
		Intent service = shadowOf(diary).getNextStartedService();
		Intent daily = shadowOf(diary).getNextStartedService();
		assertEquals(TimeService.class.getName(), daily.getComponent().getClassName()); // the widget starts both
		prefs().edit().putString("Baby Birth", day(15)).commit();
		// The daily service rereads only the birth date, so the age changes while the last-diary
		// text and the photo stay as they were.
		Robolectric.buildService(TimeService.class, daily).create().startCommand(0, 1); // the day's age only
		widget = widgets.getViewFor(id);
		assertEquals("Baby is 15 days old", text(widget, R.id.babyage));
		assertEquals("3 days since the last diary", text(widget, R.id.lastdiary));
		assertEquals(50, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.PortraitImageBg)).getDrawable())
				.getBitmap().getWidth());

		// Running the event service starts its own thread that pushes the widget again, so
		// widgetShowing polls for the pushed view.
		Robolectric.buildService(DiaryEventService.class, service).create().startCommand(0, 1);
		try {
			widgetShowing(widgets, id, "Baby is 15 days old");
			// The birth date changes with no call to the app, so the new age shows only if the
			// thread rereads the preferences by itself.
			prefs().edit().putString("Baby Birth", day(20)).commit(); // the service's thread shows it
			widget = widgetShowing(widgets, id, "Baby is 20 days old");
			assertEquals("3 days since the last diary", text(widget, R.id.lastdiary));
			// A tap on the photo opens the diary list.
			widget.findViewById(R.id.PortraitImage).performClick();
			assertEquals(Diary.class.getName(),
					shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
		} finally {
			new BabyDiaryMonitor().onDisabled(app); // the last widget gone: ends the service's thread
		}
	}

	/** The widget's view once it shows the age and opens the app on a tap (the service's thread pushes). */
	private static View widgetShowing(ShadowAppWidgetManager widgets, int id, String age) throws Exception {
		// Tries up to 100 times, 100 ms apart, for about ten seconds, until the age matches and
		// the photo has a click listener; then it fails.
		for (int i = 0; i < 100; i++) {
			View view = widgets.getViewFor(id);
			if (text(view, R.id.babyage).equals(age) && view.findViewById(R.id.PortraitImage).hasOnClickListeners()) {
				return view;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the widget does not show: " + age);
	}

	@Test
	public void widgetWithoutBirthDateYet() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Diary diary = Device.startApp();
		// Saving the empty panel stores an empty birth string, yet the widget still shows a whole
		// number of days.
		diary.findViewById(R.id.babyok).performClick(); // the panel saved empty
		assertEquals("", prefs().getString("Baby Birth", null));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(diary));
		int id = widgets.createWidget(BabyDiaryMonitor.class, R.layout.widget_layout);
		assertTrue(text(widgets.getViewFor(id), R.id.babyage).matches("Baby is \\d+ days old"));
	}

	@Test
	public void upgradeFromCheckToInstall() throws Exception {
		// 3000 bytes counting up and wrapping every 256, so a lost or reordered chunk in the
		// download changes the file.
		byte[] apk = new byte[3000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		// Version 2 against the installed version 1, so the start's update check offers an
		// upgrade.
		mStandIn.publishVersion("com.jaldetec.teddydiary_free", 2, "2.0", "Faster pages", apk);
		Diary diary = Device.startApp();
		AlertDialog dialog = upgradeDialog();
		assertNotNull(mStandIn.getDeviceInfo(com.jaldetec.oopass.core.utilities.Utils.getDeviceIdentifier(diary)));
		assertTrue(prefs().getBoolean(Utils.DIARY_OOPASS_COMMIT_INFO, false));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));

		// Accepting starts the download on another thread, and the install intent appears once the
		// package is written.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		await(() -> shadowOf(diary).peekNextStartedActivity() != null);
		Intent install = shadowOf(diary).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package lands at a fixed card path and is offered as an APK view intent.
		assertEquals("/sdcard/jaldetec/TeddyDiary.apk", install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File("/sdcard/jaldetec/TeddyDiary.apk").toPath()));
		NotificationManager notifications = (NotificationManager) diary.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(100));
		assertEquals(Diary.class.getName(), shadowOf(shadowOf(notifications).getNotification(100).contentIntent)
				.getSavedIntent().getComponent().getClassName()); // a tap on it brings the diary back
	}

	@Test
	public void upToDateAppAnswersNoNewVersion() throws Exception {
		// Version 1 equals the installed one, so the check toasts no_new_version and no upgrade
		// dialog opens.
		mStandIn.publishVersion("com.jaldetec.teddydiary_free", 1, "1.0", "This one", new byte[] { 1 });
		Device.startApp();
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_new_version),
				ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // the list's, no offer
	}

	@Test
	public void unreachableUpdateServer() throws Exception {
		mStandIn.publishVersion("com.jaldetec.teddydiary_free", 2, "2.0", "Faster pages", new byte[] { 1 });
		Device.startApp();
		AlertDialog dialog = upgradeDialog();
		mStandIn.stop(); // gone before the download
		mStandIn = null;
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Connection Error", text(ShadowToast.getLatestToast().getView(), R.id.toastmessage));

		ShadowToast.reset();
		Device.startApp(); // gone at the check
		await(() -> ShadowToast.shownToastCount() > 0);
		// A failed check toasts the same text as an up-to-date app.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_new_version),
				ShadowToast.getTextOfLatestToast());
	}

	private static AlertDialog upgradeDialog() throws Exception {
		// Waits until the latest alert dialog is no longer the list's progress dialog; the newer
		// one is the upgrade offer.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Device.waitFor, longer: the network calls run on their own threads. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to six rounds of Device.waitFor, stopping as soon as the condition holds. It never
		// fails by itself, so callers assert afterwards.
		for (int i = 0; i < 6 && !condition.call(); i++) {
			Device.waitFor(condition);
		}
	}

	/** A dialog's button: its click reaches the listener through the main looper. */
	private static void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE, and this is the same preferences file the app uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Utils.SHAREFILE_NAME, 0);
	}

	private static String day(int daysAgo) {
		// BASIC_ISO_DATE writes year, month and day as eight digits with no separators, the form
		// the stored dates are compared in.
		return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void writePng(OutputStream out) throws Exception {
		// A blank 100 by 500 PNG. The stream is closed here, since callers pass one freshly
		// opened.
		Bitmap.createBitmap(100, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A picture in the phone's gallery: its MediaStore row, as a gallery app hands it back. */
	private static Uri galleryPhoto() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "teddy.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserting the row yields a content URI whose output stream then receives the PNG, as a
		// gallery app's result would carry.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		writePng(resolver.openOutputStream(uri));
		return uri;
	}
}
