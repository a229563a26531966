package com.jaldetec.teddydiary_free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the device for the tests and the start: a card mounted at /sdcard with free space and
 * the app's database folder, the paths the app's code names. Both start empty.
 */
public class Device {
	public static final String SDCARD = "/sdcard";
	public static final String DATABASES = "/data/data/com.jaldetec.teddydiary_free/databases";

	public static void reset() {
		// Closed before the folders go, so no open handle points into deleted files.
		Utils.closeDiaryDB();
		delete(new File(SDCARD));
		delete(new File(DATABASES));
		new File(SDCARD).mkdirs();
		new File(DATABASES).mkdirs();
		// The app's own database folder is the device's, where the code's fixed paths look.
		File appDatabases = RuntimeEnvironment.getApplication().getDatabasePath("Diary.db").getParentFile();
		// A link or folder left by the last reset must go first, because createSymbolicLink fails
		// on a path that already exists.
		delete(appDatabases);
		appDatabases.getParentFile().mkdirs();
		try {
			Files.createSymbolicLink(appDatabases.toPath(), Paths.get(DATABASES));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCARD));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFreeMegabytes(1024);
		// The app checks for a new version at start: no update server listens at this port.
		System.setProperty("oopass.url", "http://127.0.0.1:9/");
	}

	public static void setFreeMegabytes(int megabytes) {
		// Blocks per megabyte times megabytes. With a 4096-byte block, 1024 MB gives 256 × 1024 =
		// 262144 blocks.
		int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		// The total is four times the free count plus one, so it always exceeds the free count,
		// even at zero megabytes.
		ShadowStatFs.registerStats(SDCARD, 4 * blocks + 1, blocks, blocks);
	}

	/**
	 * Starts the app as the launcher does: InitPage, then, without a password, Diary after its
	 * delay, with the diaries loaded.
	 */
	public static Diary startApp() throws Exception {
		InitPage init = Robolectric.buildActivity(InitPage.class).setup().get();
		// Lets InitPage's delayed start of Diary run. A delay longer than this would leave next
		// null.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(init).getNextStartedActivity();
		final Diary diary = Robolectric.buildActivity(Diary.class, next).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return diary.getmDiaryList().getAdapter() != null;
			}
		});
		return diary;
	}

	/** Runs the main looper, with what worker threads post to it, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 500 rounds of 10 ms, about five seconds, without failing; the caller's
		// asserts then report it.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Runs what was posted after the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The number of rows of table whose column holds value. */
	public static int rows(String table, String column, String value) {
		Cursor cursor = Utils.getDiaryDB(null).getDB().rawQuery(
				"SELECT * FROM " + table + " WHERE " + column + " = ?", new String[] { value });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** A file of length zero bytes, with its folder. */
	public static String file(String path, int length) throws IOException {
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(new byte[length]);
		out.close();
		return path;
	}

	/**
	 * Deletes depth first. A missing path or a plain file lists null and is simply deleted. A link
	 * to a folder is followed and its target emptied, then only the link itself is removed.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
