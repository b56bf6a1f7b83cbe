/*
 * Checks NetUtil helpers: form encoding and decoding with UTF-8, including empty and null input; a
 * Map turned into a JSONObject; and network state read from the active network.
 */
package jp.co.velmenia.app.rightpj.net.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {

	@Test
	public void encodeAndDecodeRoundTripAndEmptyCases() throws Exception {
		String encoded = NetUtil.encodeStr("店 a&b=c");
		// The space becomes +, & and = are percent-escaped, and the CJK character becomes three
		// UTF-8 byte escapes.
		assertEquals("%E5%BA%97+a%26b%3Dc", encoded);
		assertEquals("店 a&b=c", NetUtil.decodeStr(encoded));
		// Empty and null input encode to null but decode to an empty string.
		assertNull(NetUtil.encodeStr(""));
		assertNull(NetUtil.encodeStr(null));
		assertEquals("", NetUtil.decodeStr(""));
		assertEquals("", NetUtil.decodeStr(null));
	}

	@Test
	public void objectBecomesJson() throws Exception {
		JSONObject json = NetUtil.getJsonObject(Map.of("METHOD", "REGIST", "QR", "<STORE>1</STORE>"));
		// One JSON field for each map entry, with nothing added.
		assertEquals(2, json.length());
		assertEquals("REGIST", json.getString("METHOD"));
		assertEquals("<STORE>1</STORE>", json.getString("QR"));
	}

	@Test
	public void networkStateFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(NetUtil.getNetworkState(context));
		// With no active network info the state must be false.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(NetUtil.getNetworkState(context));
	}
}
