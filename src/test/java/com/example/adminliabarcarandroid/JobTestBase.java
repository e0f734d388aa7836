package com.example.adminliabarcarandroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.util.Tools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Shared set-up of the job tests: the back-end stand-in on a free port of this machine, a GPS fix, sign-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	/** Near the data file's cars. */
	static final double LAT = 39.915, LNG = 116.404;
	/**
	 * Every sign-in uses this account, so the data file must hold it with this password.
	 */
	static final String MOBILE = "13800000001", PWD = "admin123";
	static final String DATA = "stubs/backend/data.json";

	BackendServer server;
	Context app;

	@Before
	public void startServer() throws Exception {
		useServer(DATA);
		app = RuntimeEnvironment.getApplication();
	}

	private void useServer(String dataFile) throws Exception {
		// Port 0 lets the system pick a free port.
		server = BackendServer.start(0, dataFile);
		// The trailing slash is needed because request paths are appended straight after it, as in
		// "user/login.do".
		Tools.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
	}

	static String data() throws IOException {
		return new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
	}

	/** Restarts the stand-in on the given data instead of the data file's, and points the app at it. */
	void restartServer(String data) throws Exception {
		// The temporary file is deleted when the JVM exits.
		File f = File.createTempFile("data", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
		// The old server is stopped before the new one starts. server then names the new one,
		// which stopServer stops.
		server.stop();
		useServer(f.getPath());
	}

	/** Points the app at the given server on this machine. */
	static void pointAt(HttpServer other) {
		Tools.serverUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
	}

	/** A server on this machine that answers every request with the failure flag "1". */
	static HttpServer failingServer() throws IOException {
		return answering("{\"flag\":\"1\"}");
	}

	/** A server on this machine that answers every request with this body, chunked (no length given). */
	static HttpServer answering(final String body) throws IOException {
		// Port 0 gives a free port; backlog 0 takes the system default.
		HttpServer answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answering.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// A length of 0 makes the JDK server send the body chunked, with no
				// Content-Length.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
				// Closing the exchange ends the chunked body.
				ex.close();
			}
		});
		answering.start();
		return answering;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The phone's GPS reports this position (last known fix and a new update). */
	void giveFix(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// A fix with no time set would carry time 0.
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(fix);
	}

	MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (answers of the stand-in server come from other threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// About 250 × 20 ms, roughly five seconds plus looper work, before the wait fails.
		for (int i = 0; i < 250; i++) {
			// Idles before each check, so answers posted from worker threads are handled first.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The activity that the given one started last, built and resumed. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Taking the next started intent removes it, so each started activity can be opened once.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		// Fails when nothing was started, or when a different activity was.
		assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns false when the view has no click listener, so a dead button fails
		// here.
		assertTrue(view.performClick());
	}

	/** Signs in through the left menu's user header and the login screen, as a user would. */
	LoginActivity signIn(MainActivity main, String mobile, String pwd) throws Exception {
		click(main, R.id.left_top_relative);
		final LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.login_username_et, mobile);
		type(login, R.id.login_pwd_et, pwd);
		click(login, R.id.login_submit_btn);
		// Waits for either outcome, signed in or a toast; callers check which one happened.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LiabarCarApplication.gAppContext.isLogin || ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return login;
	}
}
