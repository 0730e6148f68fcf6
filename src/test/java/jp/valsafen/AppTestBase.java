/*
 * Base class for Robolectric tests that run the app against a local HTTP server on
 * StubServer.PORT. Before each test it reuses a server already accepting connections or starts one
 * from books.txt. It then clears the app's network resources and gives the shadow TelephonyManager
 * a fixed device id. After each test it clears them again and stops only a server it started
 * itself. Helpers drive the main looper, read the latest dialog and call the server directly;
 * breakApi and mendApi override /api/ replies.
 */
package jp.valsafen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.valsafen.common.RBCConstants;

import stubs.server.StubServer;

/** Starts the server stand-in for each test (unless one already answers) and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String DEVICE_ID = "358240051111110";
	protected static final String USER = "VALS2024";
	protected static final String PASSWORD = "READ7788";
	private HttpServer mServer;

	@Before
	public void startServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		// A successful connect means another server answers, so mServer stays null and breakApi's
		// assertion fails.
		try (Socket s = new Socket("localhost", StubServer.PORT)) {
			// a server already answers
		} catch (IOException e) {
			mServer = StubServer.start(StubServer.PORT, "stubs/server/books.txt");
		}
		RBCApplication.deleteNetworkResource();
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// The same DEVICE_ID is sent as uuid by bindDeviceToAccount, tying the app's device to the
		// account.
		shadowOf(tm).setDeviceId(DEVICE_ID);
	}

	@After
	public void stopServer() {
		RBCApplication.deleteNetworkResource();
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Until mendApi, the server stand-in answers every API call with this status and body. */
	protected void breakApi(int status, String body) {
		assertNotNull("needs the server stand-in started by the test", mServer);
		// HttpServer dispatches by longest matching path prefix, and registering a path that
		// already exists throws, so mendApi must run before breakApi is called again.
		mServer.createContext("/api/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, which differs from the character count
			// for non-ASCII bodies.
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		});
	}

	protected void mendApi() {
		mServer.removeContext("/api/");
	}

	/** The server stand-in signs this device in as the existing account. */
	protected static void bindDeviceToAccount() throws IOException {
		// The form is sent without URL encoding; the values here are letters and digits only, so
		// none needs escaping.
		post(RBCConstants.API_REUSE, "username=" + USER + "&password=" + PASSWORD + "&uuid=" + DEVICE_ID);
	}

	/** Starts the main screen and waits until InitializeAPI has stored its token. */
	protected static RBCMainActivity startMain(Intent intent) {
		RBCMainActivity main = Robolectric.buildActivity(RBCMainActivity.class, intent).setup().get();
		// Reads the token from the activity's private preferences; the "" default keeps the wait
		// going until a token is stored.
		waitFor(() -> !main.getPreferences(0).getString("access_token", "").isEmpty());
		return main;
	}

	protected static Fragment content(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The message of the latest AlertDialog shown. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	protected static void idle() {
		// Runs only tasks already due on the main looper, without moving its clock; waitFor is the
		// helper that moves the clock on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, moving its clock on, until the condition holds (at most 20 s). */
	protected static void waitFor(BooleanSupplier condition) {
		// The limit is wall-clock time; each round moves the looper clock 20 ms and sleeps at
		// least 10 ms, so at most about 2000 rounds, roughly 40 s of looper time.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The pause lets work on other threads, such as network replies, move on between
				// checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Form POST to the server stand-in, as the app posts. */
	protected static String post(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// Reads the whole reply as UTF-8; a status of 400 or above makes getInputStream throw
		// IOException.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	protected static String get(String url) throws IOException {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
