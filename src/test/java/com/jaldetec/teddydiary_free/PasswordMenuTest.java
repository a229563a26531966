/*
 * Tests the password gate at launch, the Password settings screen, and Help, About, Share and Exit
 * from the options menus, all through Robolectric. Passwords are set by filling the Password
 * screen itself through setPassword() and fill(), never by writing preferences directly. Outcomes
 * are read back from the "babyInfo" shared preferences keys "password using", "user password",
 * "user question" and "user answer", and from the activities each screen starts. A started
 * activity is checked on its shadow, then built from its intent when the test goes on inside it.
 */
package com.jaldetec.teddydiary_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.calendar.CalendarMain;
import com.jaldetec.teddydiary_free.help.Help;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The password gate and screen, Help, About, Share and Exit (jobs 2, 3, 4, 20, 21). */
@RunWith(RobolectricTestRunner.class)
public class PasswordMenuTest {

	@Before
	public void device() {
		Device.reset();
	}

	@Test
	public void rightPasswordOpensDiary() throws Exception {
		// The second password holds a space.
		for (String password : new String[] { "1234", "teddy 2" }) {
			setPassword(password);
			InitPage init = launch();
			assertEquals(View.VISIBLE, init.findViewById(R.id.pswd_edit).getVisibility());
			// Nothing is started before OK is pressed.
			assertNull(shadowOf(init).getNextStartedActivity());
			type(init.findViewById(R.id.pswd_edit), password);
			init.findViewById(R.id.ok_btn).performClick();
			started(Diary.class, init);
			assertTrue(init.isFinishing());
		}
	}

	@Test
	public void wrongOrEmptyPasswordIsRefused() throws Exception {
		setPassword("1234");
		// A password exists, so this call changes it and "1234" becomes an old one that must be
		// refused.
		setPassword("teddy");
		InitPage init = launch();
		// The old password, an empty one and one differing only in case are each refused.
		for (String wrong : new String[] { "1234", "", "Teddy" }) {
			ShadowToast.reset();
			type(init.findViewById(R.id.pswd_edit), wrong);
			init.findViewById(R.id.ok_btn).performClick();
			assertEquals(init.getString(R.string.wrong_password_alart), toastText());
		}
		assertNull(shadowOf(init).getNextStartedActivity());
		assertFalse(init.isFinishing());
	}

	@Test
	public void rightAnswerClearsThePasswordAndOpensDiary() throws Exception {
		// Question index 2 is stored as the text of password_question3; indexes count from 0.
		setPassword("1234", 2, "Honey");
		InitPage init = launch();
		Dialog question = askQuestion(init);
		assertEquals(init.getString(R.string.password_question3), text(question.findViewById(R.id.question)));
		type(question.findViewById(R.id.answer), "Honey");
		question.findViewById(R.id.question_btn).performClick();
		assertFalse(question.isShowing());
		assertEquals(init.getString(R.string.password_clean), toastText());
		// The diary starts only after a 500 ms delay.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		started(Diary.class, init);
		// The default true makes a missing key fail the check.
		assertFalse(prefs().getBoolean("password using", true));
		assertNull(prefs().getString("user password", null));
		Device.startApp(); // asks for no password any more
	}

	@Test
	public void wrongAnswerShowsTheCheck() throws Exception {
		setPassword("1234", 0, "Teddy");
		InitPage init = launch();
		Dialog question = askQuestion(init);
		for (String wrong : new String[] { "teddy", "" }) {
			type(question.findViewById(R.id.answer), wrong);
			// The check icon stays hidden until the answer is submitted.
			assertEquals(View.INVISIBLE, question.findViewById(R.id.answer_check).getVisibility());
			question.findViewById(R.id.question_btn).performClick();
			assertEquals(View.VISIBLE, question.findViewById(R.id.answer_check).getVisibility());
		}
		assertTrue(question.isShowing());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(init).getNextStartedActivity());
		// A wrong answer leaves the stored password as it was.
		assertEquals("1234", prefs().getString("user password", null));
	}

	@Test
	public void passwordScreenSetsChangesAndSwitchesOff() throws Exception {
		Diary diary = Device.startApp();
		Password screen = openPassword(diary);
		screen.findViewById(R.id.pwd_set).performClick(); // on: no password yet, so it asks for one
		assertEquals(View.GONE, screen.findViewById(R.id.old_pswd_enter_group).getVisibility());
		// Question index 1 is saved as the text of password_question2.
		fill(screen, null, "1234", "1234", 1, "Hospital");
		assertSaved(screen, true, "1234", R.string.password_question2, "Hospital");

		screen = openPassword(diary);
		// The screen shows the stored password.
		assertEquals("1234", text(screen.findViewById(R.id.pswd_text)));
		screen.findViewById(R.id.pswd_change_btn).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.old_pswd_enter_group).getVisibility());
		fill(screen, "1234", "teddy", "teddy", 2, "Honey");
		assertSaved(screen, true, "teddy", R.string.password_question3, "Honey");

		screen = openPassword(diary);
		screen.findViewById(R.id.pwd_set).performClick(); // off
		screen.findViewById(R.id.ok_btn).performClick();
		// Switching off only sets "password using" to false; password, question and answer stay
		// stored.
		assertSaved(screen, false, "teddy", R.string.password_question3, "Honey");
		Device.startApp(); // asks for no password any more
	}

	@Test
	public void passwordScreenAnswersWrongInput() throws Exception {
		Password screen = Robolectric.buildActivity(Password.class).setup().get();
		screen.findViewById(R.id.pwd_set).performClick();
		screen.findViewById(R.id.ok_btn).performClick(); // nothing entered
		// Each failed check shows its own wrong icon and keeps the screen open.
		assertWrong(screen, R.id.pwd_enter_check);
		fill(screen, null, "1234", "1243", 0, "Teddy"); // the repeat differs
		assertWrong(screen, R.id.pwd_again_check);
		fill(screen, null, "1234", "1234", 0, ""); // no answer
		assertWrong(screen, R.id.pswd_question_answer_check);
		assertFalse(screen.isFinishing());
		assertFalse(prefs().contains("user password"));

		setPassword("1234");
		screen = Robolectric.buildActivity(Password.class).setup().get();
		screen.findViewById(R.id.pswd_change_btn).performClick();
		// The new password and repeat match, but the old one does not.
		fill(screen, "4321", "5678", "5678", 0, "Teddy"); // wrong old password
		assertWrong(screen, R.id.old_pswd_enter_check);
		assertFalse(screen.isFinishing());
		assertEquals("1234", prefs().getString("user password", null));
	}

	@Test
	public void helpListsThePagesFromAssets() throws Exception {
		Diary diary = Device.startApp();
		File copy = new File(Utils.ROOT_PATH + "diaryhelp_en"); // where the help zip is copied to
		copy.mkdirs(); // the copy cannot be written there: the help cannot be extracted
		pick(diary, Utils.MENU_HELP);
		Help failed = Robolectric.buildActivity(Help.class, started(Help.class, diary)).setup().get();
		// Waits until the progress dialog closes.
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // its progress dialog does not block the screen
		// With no help extracted there is nothing to list.
		assertNull(failed.getListAdapter());
		// Removes the blocking directory so the copy can be written.
		copy.delete();
		for (int open = 0; open < 2; open++) { // unzips the pages first, then finds them there
			pick(diary, Utils.MENU_HELP);
			final Help help = Robolectric.buildActivity(Help.class, started(Help.class, diary)).setup().get();
			Device.waitFor(() -> help.getListAdapter() != null);
			// Three help pages, extracted as 1.jpg to 3.jpg under help_en, each shown as a bitmap
			// row.
			assertEquals(3, help.getListAdapter().getCount());
			for (int page = 0; page < 3; page++) {
				assertTrue(new File(Utils.ROOT_PATH + "help_en/" + (page + 1) + ".jpg").isFile());
				ImageView row = (ImageView) help.getListAdapter().getView(page, null, help.getListView());
				assertNotNull(((BitmapDrawable) row.getDrawable()).getBitmap());
			}
			assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void aboutShareAndExit() throws Exception {
		Diary diary = Device.startApp();
		pick(diary, Utils.MENU_ABOUT);
		TextView about = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_content_link);
		String mail = diary.getString(R.string.zii_email);
		assertTrue(about.getText().toString().contains("Teddy Diary 1.0"));
		assertTrue(about.getText().toString().endsWith(mail));
		Spannable link = (Spannable) about.getText();
		// Clicking the span at the end of the text, the mail address, opens a chooser around a
		// send intent to that address.
		link.getSpans(link.length() - 1, link.length(), ClickableSpan.class)[0].onClick(about);
		Intent send = started(Intent.ACTION_CHOOSER, diary).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(mail, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		pick(diary, Utils.MENU_SHARE);
		send = started(Intent.ACTION_CHOOSER, diary).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(diary.getString(R.string.share_msg_google_free), send.getStringExtra(Intent.EXTRA_TEXT));

		// Exit is picked from the calendar's menu to show it ends the diary activity too.
		diary.findViewById(R.id.cal_img).performClick();
		Activity calendar = Robolectric.buildActivity(CalendarMain.class,
				shadowOf(diary).getNextStartedActivityForResult().intent).setup().get();
		pick(calendar, Utils.MENU_EXIT);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(diary.getString(R.string.confirm_exit), shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File db = new File(Device.DATABASES, "Diary.db");
		// Confirming exit copies the database to ROOT_PATH; equal lengths show the copy is whole.
		assertEquals(db.length(), new File(Utils.ROOT_PATH + "Diary.db").length());
		assertTrue(diary.isFinishing());
		assertTrue(calendar.isFinishing());
	}

	/** Sets (or, with a password there already, changes) the password on the Password screen. */
	private static void setPassword(String password) {
		setPassword(password, 0, "Teddy");
	}

	private static void setPassword(String password, int question, String answer) {
		String old = prefs().getString("user password", null);
		Password screen = Robolectric.buildActivity(Password.class).setup().get();
		// The set button when no password is stored, else the change button, which also asks for
		// the old one.
		screen.findViewById(old == null ? R.id.pwd_set : R.id.pswd_change_btn).performClick();
		fill(screen, old, password, password, question, answer);
		// A finishing screen means the input was accepted.
		assertTrue(screen.isFinishing());
	}

	private static void fill(Password screen, String old, String password, String again, int question,
			String answer) {
		if (old != null) {
			type(screen.findViewById(R.id.old_pswd_enter), old);
		}
		type(screen.findViewById(R.id.pwd_enter), password);
		type(screen.findViewById(R.id.pwd_again), again);
		((Spinner) screen.findViewById(R.id.pswd_question)).setSelection(question);
		// Lets the spinner's selection event run before the answer is typed.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		type(screen.findViewById(R.id.pswd_question_answer), answer);
		screen.findViewById(R.id.ok_btn).performClick();
	}

	private static void assertSaved(Password screen, boolean using, String password, int question, String answer) {
		assertTrue(screen.isFinishing());
		// The default is the opposite of the expected value, so a missing key fails.
		assertEquals(using, prefs().getBoolean("password using", !using));
		assertEquals(password, prefs().getString("user password", null));
		// The question is stored as its text, not its index.
		assertEquals(screen.getString(question), prefs().getString("user question", null));
		assertEquals(answer, prefs().getString("user answer", null));
	}

	private static void assertWrong(Activity screen, int check) {
		ImageView icon = (ImageView) screen.findViewById(check);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// The icon must be the wrong drawable.
		assertEquals(R.drawable.wrong, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** Starts InitPage as the launcher does and waits out its delay. */
	private static InitPage launch() {
		InitPage init = Robolectric.buildActivity(InitPage.class).setup().get();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		return init;
	}

	private static Dialog askQuestion(InitPage init) {
		init.findViewById(R.id.request_btn).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static Password openPassword(Diary diary) {
		pick(diary, Utils.MENU_PASSWORD);
		return Robolectric.buildActivity(Password.class, started(Password.class, diary)).setup().get();
	}

	/** Picks an item of the activity's own options menu. */
	private static void pick(Activity activity, int item) {
		// Opens the menu and idles so it is built before the item is run.
		activity.openOptionsMenu();
		ShadowLooper.idleMainLooper();
		shadowOf(activity).getOptionsMenu().performIdentifierAction(item, 0);
	}

	private static Intent started(Class<?> activity, Activity from) {
		// Each call takes one start off the queue and asserts its class.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(activity.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Intent started(String action, Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Takes one start off the queue and asserts its action.
		assertEquals(action, next.getAction());
		return next;
	}

	private static void type(View edit, String text) {
		((EditText) edit).setText(text);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessage)).getText().toString();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the app keeps its password settings in this file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("babyInfo", 0);
	}
}
