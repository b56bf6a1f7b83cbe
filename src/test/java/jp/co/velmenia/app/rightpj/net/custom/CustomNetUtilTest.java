/*
 * Checks CustomNetUtil.analysis on line-based replies that end with ENDDATA. Repeated MESSAGE
 * lines are joined with a newline, and RESULT and LOG are kept. With connect type 0, the DATA
 * block is read only when its MD5 matches, and RESULT becomes RETRY otherwise.
 */
package jp.co.velmenia.app.rightpj.net.custom;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velmenia.app.rightpj.util.Util;

@RunWith(RobolectricTestRunner.class)
public class CustomNetUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Passes the text as UTF-8 bytes.
	 */
	private Map<String, String> analysis(int connectType, String response) {
		return CustomNetUtil.analysis(context, connectType, response.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void messageLinesAreJoinedAndLogAndResultKept() {
		// Connect type 1 with a leading # line and two MESSAGE lines.
		Map<String, String> result = analysis(1, "#\nRESULT=ERROR\nLOG=ng\nMESSAGE=一行目\nMESSAGE=二行目\nENDDATA\n");

		assertEquals("ERROR", result.get("RESULT"));
		assertEquals("ng", result.get("LOG"));
		assertEquals("一行目\n二行目", result.get("MESSAGE"));
	}

	@Test
	public void registDataBlockIsReadWhenLengthAndMd5MatchElseRetry() {
		String data = "STORE=1001\nCUST=00000001\nPASS=abc";
		// DATA LENGTH is the block's length: 10 + 1 + 13 + 1 + 8 = 33, all ASCII, so chars and
		// bytes agree.
		String head = "RESULT=SUCCESS\nDATA LENGTH=" + data.length() + " MD5=";

		Map<String, String> ok = analysis(0, head + Util.stringToMD5(data) + "\n" + data + "\nENDDATA\n");
		assertEquals("SUCCESS", ok.get("RESULT"));
		assertEquals("1001", ok.get("STORE"));
		assertEquals("00000001", ok.get("CUST"));
		assertEquals("abc", ok.get("PASS"));

		// The length is still right and only the MD5 is wrong, so no key from the block is
		// returned.
		Map<String, String> bad = analysis(0, head + Util.stringToMD5("other") + "\n" + data + "\nENDDATA\n");
		assertEquals("RETRY", bad.get("RESULT"));
		assertEquals(null, bad.get("STORE"));
	}
}
