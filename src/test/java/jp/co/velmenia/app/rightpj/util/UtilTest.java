/*
 * Checks Util helpers under Robolectric: MD5 hex digests, reading a gzip file as text, whole-day
 * differences from today, whether a file is older than a date, saving the post URL parsed from a
 * QR string, and tracking the saved app version code. Preference-based results are read back with
 * the same preference file and key names that postUrl uses, so those names must match what Util
 * writes.
 */
package jp.co.velmenia.app.rightpj.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Gives null when the key has never been written.
	 */
	private String postUrl() {
		return context.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE).getString("PREF_KEY_POST_URL", null);
	}

	@Test
	public void stringToMD5GivesTheKnownDigest() {
		// The expected values are the standard MD5 digests of "abc" and of the empty string, as 32
		// lowercase hex characters.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.stringToMD5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.stringToMD5(""));
	}

	@Test
	public void gzipFileIsReadAsStringAndMissingFileGivesNull() throws Exception {
		File file = new File(context.getCacheDir(), "data.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
			out.write("line1\nline2".getBytes(StandardCharsets.UTF_8));
		}
		// An inner newline survives decompression, and no trailing newline is added.
		assertEquals("line1\nline2", Util.getGzipString(file.getPath()));
		// A missing gzip file is expected to give null rather than throw.
		assertNull(Util.getGzipString(new File(context.getCacheDir(), "none.gz").getPath()));
	}

	@Test
	public void diffDaysTodayCountsWholeDays() {
		long day = TimeUnit.DAYS.toMillis(1);
		// Later dates count up and earlier ones count down: now gives 0, three days ahead gives 3,
		// and one day back gives -1.
		assertEquals(0, Util.getDiffDaysToday(new Date()));
		assertEquals(3, Util.getDiffDaysToday(new Date(System.currentTimeMillis() + 3 * day)));
		assertEquals(-1, Util.getDiffDaysToday(new Date(System.currentTimeMillis() - day)));
	}

	@Test
	public void fileNeedsUpdateWhenMissingOrOlderThanTheDate() throws Exception {
		File file = new File(context.getCacheDir(), "cache.txt");
		// A file that does not exist always needs updating.
		assertTrue(Util.getNeedToUpdateFile(file, new Date()));
		assertTrue(file.createNewFile());
		// The file's time is set to 60000 ms ago. Against a date of now, the file is older and
		// needs an update. Against a date 120000 ms ago, the file is newer and does not.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 60000));
		assertTrue(Util.getNeedToUpdateFile(file, new Date()));
		assertFalse(Util.getNeedToUpdateFile(file, new Date(System.currentTimeMillis() - 120000)));
	}

	@Test
	public void postUrlComesFromQrServerElseTheDefaultIsKept() {
		// Only the SERVER tag is used for the URL; an http URL with a port is accepted and stored.
		assertTrue(Util.savePostUrlFromQR(context, "<SERVER>http://127.0.0.1:8080/asp</SERVER><STORE>1</STORE>"));
		assertEquals("http://127.0.0.1:8080/asp", postUrl());

		assertFalse(Util.savePostUrlFromQR(context, "<SERVER>ftp://x</SERVER>"));
		assertEquals("https://asp.service.example/asp/consumer", postUrl());
		assertFalse(Util.savePostUrlFromQR(context, null));
		assertEquals("https://asp.service.example/asp/consumer", postUrl());
	}

	@Test
	public void newAppVersionUntilTheCurrentCodeIsSaved() {
		// With no saved code the app counts as a new version. Saving the current code clears that,
		// and the test application reports version code 1.
		assertTrue(Util.isNewAppVersion(context));
		Util.saveCurrentAppVersionCode(context);
		assertFalse(Util.isNewAppVersion(context));
		assertEquals(1, Util.getCurrentAppVersionCode(context));
	}
}
