/*
 * Exercises the request and cookie calls of AnyBalanceAPI through the JSON call text the script
 * prelude sends, against an in-process HTTP server on a free loopback port whose paths each return
 * one kind of reply. The last two tests run whole provider scripts: one started by an idle
 * phone-state broadcast and checked through the counters table, one run directly by AccountUpdater
 * and checked through its log file while a captcha prompt is cancelled.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnyBalanceAPITest {
	private static HttpServer server;
	private static String base;
	/**
	 * Filled by the listener's onRequestResult, possibly from another thread, so tests block on
	 * poll with a timeout instead of checking once.
	 */
	private final BlockingQueue<String> delivered = new LinkedBlockingQueue<String>();

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", contentType);
		// With this server a length of 0 means chunked output, so the empty /cookie and /redirect
		// replies stay well formed; /empty passes -1 for no body at all.
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The body is encoded in windows-1251 and the header names that charset, so the Cyrillic
		// text only matches if the client decodes by the declared charset; X-Test is echoed to
		// prove request headers were sent.
		server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=windows-1251",
				("Баланс: 12,50 " + ex.getRequestHeaders().getFirst("X-Test")).getBytes("windows-1251")));
		server.createContext("/gzip", ex -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zipped);
			gz.write("zipped".getBytes("UTF-8"));
			gz.close();
			// The client must unzip because Content-Encoding says gzip; a raw read would not equal
			// zipped.
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			reply(ex, 200, "text/plain; charset=utf-8", zipped.toByteArray());
		});
		server.createContext("/form", ex -> reply(ex, 200, "text/plain; charset=utf-8", ex.getRequestBody().readAllBytes()));
		server.createContext("/cookie", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			reply(ex, 200, "text/plain; charset=utf-8", new byte[0]);
		});
		// String.valueOf turns a missing Cookie header into the text null instead of failing.
		server.createContext("/echo", ex -> reply(ex, 200, "text/plain; charset=utf-8",
				String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8")));
		server.createContext("/redirect", ex -> {
			ex.getResponseHeaders().add("Location", base + "/page");
			reply(ex, 302, "text/plain", new byte[0]);
		});
		server.createContext("/empty", ex -> {
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** Listens as a program without preferences does. */
	private final ResultListener listener = new ResultListener() {
		public void onTrace(String message, String tag) {
		}

		public boolean onInitialLoad(long objectReference) {
			return true;
		}

		public void onRequestResult(String callback, String result) {
			delivered.add(callback + "=" + result);
		}

		public void onResult(long objectReference, JSONObject result) {
		}

		public String retrieveCode(String description, byte[] image) {
			return null;
		}
	};
	/**
	 * JUnit makes a new test instance per method, so each test gets a new api and queue.
	 */
	private final AnyBalanceAPI api = new AnyBalanceAPI(listener);

	/** Calls as the prelude does. */
	private Object rpc(String method, Object... params) throws Exception {
		// invokeRPC is handed the marker prefix followed by the call object; only its result
		// member is returned, or null when it returns nothing.
		JSONObject call = new JSONObject().put("method", method).put("params", new JSONArray(Arrays.asList(params)));
		JSONObject result = api.invokeRPC("!@#$CallJavascriptInterface$#@!" + call);
		return result == null ? null : result.opt("result");
	}

	@Test
	public void getsWithHeadersCharsetsAndGzip() throws Exception {
		// Headers are accepted both as a list of name-value pairs and, on the next line, as an
		// object.
		assertEquals("Баланс: 12,50 hi", rpc("requestGet", base + "/page", "[[\"X-Test\",\"hi\"]]", null));
		assertEquals("Баланс: 12,50 hi", rpc("requestGet", base + "/page", "{\"X-Test\":\"hi\"}", null));
		assertEquals("zipped", rpc("requestGet", base + "/gzip", null, null));
	}

	@Test
	public void postsFormsAndKeepsCookies() throws Exception {
		// With the flag true the object is form-encoded, the space in x y becoming +; with false
		// the string goes out unchanged.
		assertEquals("a=1&b=x+y", rpc("requestPost", base + "/form", "{\"a\":\"1\",\"b\":\"x y\"}", true, null, null));
		assertEquals("raw body", rpc("requestPost", base + "/form", "raw body", false, null, null));
		rpc("requestGet", base + "/cookie", null, null);
		assertTrue(((String) rpc("getCookies")).contains("\"sid\""));
		assertEquals(true, rpc("setCookie", "127.0.0.1", "lang", "en", null));
		String sent = (String) rpc("requestGet", base + "/echo", null, null);
		// Both the cookie the server set and the one set by hand must come back on the next
		// request to the same host.
		assertTrue(sent, sent.contains("sid=abc") && sent.contains("lang=en"));
	}

	@Test
	public void redirectShowsInResponseParameters() throws Exception {
		// The 302 is followed, and the response parameters describe the final /page reply, not the
		// redirect.
		assertTrue(((String) rpc("requestGet", base + "/redirect", null, null)).startsWith("Баланс"));
		JSONObject params = new JSONObject((String) rpc("getLastResponseParameters"));
		assertEquals(base + "/page", params.getString("url"));
		assertTrue(params.getString("status").contains("200"));
	}

	@Test
	public void asyncGetIsDeliveredUnderItsCallback() throws Exception {
		assertEquals(true, rpc("addEventListener", "cb", true));
		// A callback option makes requestGet return an empty string at once and hand the body
		// later to onRequestResult, seen here as cb=zipped.
		assertEquals("", rpc("requestGet", base + "/gzip", null, "{\"callback\":\"cb\"}"));
		assertEquals("cb=zipped", delivered.poll(10, TimeUnit.SECONDS));
		// Restoring under the callback's name brings back that request's response parameters.
		assertEquals(true, rpc("restoreRequestParams", "cb"));
		assertTrue(((String) rpc("getLastResponseParameters")).contains("/gzip"));
	}

	@Test
	public void callbackWithoutListenerEmptyBodiesAndUnfitParameters() throws Exception {
		// Delivery needs no prior addEventListener.
		assertEquals("", rpc("requestGet", base + "/gzip", null, "{\"callback\":\"cb\"}"));
		assertEquals("cb=zipped", delivered.poll(10, TimeUnit.SECONDS));
		// A 204 with no body reads as an empty string, not null.
		assertEquals("", rpc("requestGet", base + "/empty", null, null));
		// A null where the boolean belongs makes the call return null and leave a lastError about
		// invoking.
		assertNull(rpc("addEventListener", "cb", null));
		assertTrue(api.getLastError().startsWith("Can not invoke method"));
	}

	@Test
	public void failuresLeaveLastError() throws Exception {
		// Nothing listens on port 1, so the connection fails, the call yields null and lastError
		// starts with the problem_reading_url text.
		assertNull(rpc("requestGet", "http://127.0.0.1:" + 1 + "/none", null, null));
		assertTrue(api.getLastError().startsWith(RuntimeEnvironment.getApplication().getString(R.string.problem_reading_url)));
		assertNull(rpc("noSuchMethod"));
		assertTrue(api.getLastError().startsWith("Can not find method"));
		JSONObject caps = new JSONObject((String) rpc("getCapabilities"));
		assertEquals(true, caps.getBoolean("captcha"));
		assertEquals(false, caps.getBoolean("properties"));
	}

	@Test
	public void idlePhoneStateRunsTheProviderScript() throws Exception {
		// main asks for the url preference with callback onPage; onPage pulls 12,50 from the page
		// and stores it as 12.50, the value checked below.
		String script = "function main() { AnyBalance.requestGet(AnyBalance.getPreferences().url, null, {callback: 'onPage'}); }\n"
				+ "function onPage(html) { AnyBalance.trace('got ' + html.length);"
				+ " AnyBalance.setResult({balance: /Баланс: ([\\d,]+)/.exec(html)[1].replace(',', '.')}); }";
		long accountId = TestData.account("Phone", TestData.provider("op", TestData.COUNTERS, script),
				new JSONObject().put("url", base + "/page").toString());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		// The broadcast is delivered once the main looper is idled; the stored result may appear
		// later, hence the polling below.
		shadowOf(Looper.getMainLooper()).idle();
		String counters = null;
		// Polls the counters row up to 200 times with 50 ms sleeps, about 10 s, until the account
		// has one.
		for (int i = 0; i < 200 && counters == null; i++) {
			Cursor c = TestData.resolver().query(AnyBalanceProvider.Contracts.CountersTable.CONTENT_URI, null,
					"accountid=" + accountId, null, null);
			counters = c.moveToFirst() ? c.getString(c.getColumnIndex("counters")) : null;
			c.close();
			Thread.sleep(50);
		}
		assertEquals("12.50", new JSONObject(counters).getString("balance"));
		// The stored counters also get a __time entry beside the script's result.
		assertTrue(new JSONObject(counters).has("__time"));
	}

	@Test
	public void scriptGetsUnsetPreferencesOverloadsAndCancelledCodes() throws Exception {
		// The trace line checks an unset property read as null and optString with an existing key
		// and with a default; retrieveCode is then cancelled from the prompt and must throw into
		// the script.
		String script = "function main() { AnyBalance.trace([AnyBalance.getPreferenceProperty('absent'),"
				+ " AnyBalance.callPreferenceMethod('prefs', 'optString', ['login']),"
				+ " AnyBalance.callPreferenceMethod('prefs', 'optString', ['nope', 'dflt'])].map(String).join(','), 'script');\n"
				+ " try { AnyBalance.retrieveCode('Code?'); } catch (e) { AnyBalance.trace('caught ' + e.message, 'script'); } }";
		long accountId = TestData.account("Phone", TestData.provider("op", TestData.COUNTERS, script), "{\"login\":\"me\"}");
		// The updater runs on its own thread because it waits until the prompt is answered.
		Thread updater = new Thread(new AccountUpdater(RuntimeEnvironment.getApplication(), new Account(accountId)));
		updater.start();
		Intent prompt = null;
		// Waits up to about 10 s for the captcha screen to be started.
		for (int i = 0; i < 200 && prompt == null; i++, Thread.sleep(50))
			prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(CaptchaActivity.class, prompt).setup().get().findViewById(R.id.buttonCancel).performClick();
		// join is capped at 10 s so a hung script cannot stall the run.
		updater.join(10000);
		String log = new String(java.nio.file.Files.readAllBytes(
				AcclogActivity.logFile(RuntimeEnvironment.getApplication(), accountId).toPath()), "UTF-8");
		// Traces are logged as tag, colon, message, one per line.
		assertTrue(log, log.contains("script: null,me,dflt\n"));
		assertTrue(log, log.contains("script: caught No code was entered\n"));
	}
}
