/*
 * Drives the About and Feedback screens with Robolectric against the local back-end server that
 * JobTestBase starts, and judges each step by toasts, dialogs, started intents and console output.
 * For feedback, System.out is swapped for an in-memory buffer after sign-in, so the captured log
 * starts there, and restoreOut puts the console back after each test. The update tests share
 * update(), which taps the version button, confirms the notice and waits until the installer
 * intent has started. They also share apk(), which reads the file that intent names. Failure cases
 * point Tools.serverUrl at extra local HttpServer instances and stop them in finally blocks.
 */
package com.example.adminliabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsario.common.util.Tools;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

public class AboutFeedbackJobsTest extends JobTestBase {

	/**
	 * Saved so restoreOut can put the real console back; otherwise every later test would keep
	 * printing into this test's buffer.
	 */
	private final PrintStream stdout = System.out;
	/** The stand-in server's log (it prints each request and each stored feedback). */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	/**
	 * Autoflush is on, so each println lands in the buffer at once and serverLog sees it without a
	 * flush.
	 */
	private void watchServerLog() {
		System.setOut(new PrintStream(log, true));
	}

	private String serverLog() {
		return new String(log.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Signs in first, because while signed out the same menu entry opens LoginActivity instead, as
	 * the first test checks.
	 */
	private FeedbackActivity openFeedback(MainActivity main) throws Exception {
		signIn(main, MOBILE, PWD);
		click(main, R.id.left_fb_tv);
		return next(main, FeedbackActivity.class);
	}

	private AboutActivity openAbout() {
		MainActivity main = startMain();
		click(main, R.id.left_about_tv);
		return next(main, AboutActivity.class);
	}

	@Test
	public void feedbackNeedsLoginChecksTheTrimmedLengthAndIsStoredOnTheServer() throws Exception {
		MainActivity main = startMain();
		click(main, R.id.left_fb_tv);
		next(main, LoginActivity.class);

		final FeedbackActivity fb = openFeedback(main);
		watchServerLog();
		// Seven characters with the spaces but three without, so the refusal shows that the length
		// is checked after trimming; the single sms/add.do count below also proves this text was
		// never sent.
		type(fb, R.id.fb_content_et, "  abc  ");
		click(fb, R.id.fb_submit_btn);
		assertEquals(app.getString(R.string.fb_input_null_toast_title), ShadowToast.getTextOfLatestToast());

		type(fb, R.id.fb_content_et, "三号车刹车偏软");
		click(fb, R.id.fb_submit_btn);
		waitForToast(app.getString(R.string.fb_save_success_title));
		assertTrue(fb.isFinishing());
		String log = serverLog();
		// Limit -1 keeps trailing empty pieces, so pieces minus one is the number of occurrences:
		// a log ending in sms/add.do splits into 2 pieces, which gives a count of 1.
		assertEquals(1, log.split("sms/add.do", -1).length - 1);
		assertTrue(log, log.contains("feedback #1 from " + MOBILE + ": 三号车刹车偏软"));
	}

	@Test
	public void feedbackFailureFlagOrNoAnswerToastsFailureAndStays() throws Exception {
		final FeedbackActivity fb = openFeedback(startMain());
		HttpServer refusing = failingServer();
		String failure = app.getString(R.string.fb_save_failure_title);
		try {
			pointAt(refusing);
			type(fb, R.id.fb_content_et, "车门关不严");
			click(fb, R.id.fb_submit_btn);
			waitForToast(failure);
			assertFalse(fb.isFinishing());
		} finally {
			refusing.stop(0);
		}

		ShadowToast.reset();
		// Tools.serverUrl still names the stopped server's port, so this submit gets no answer at
		// all; it must give the same failure toast and dismiss the request dialog.
		click(fb, R.id.fb_submit_btn);
		waitForToast(failure);
		assertFalse(fb.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutShowsVersionRatesAndOpensPlatformPages() throws Exception {
		AboutActivity about = openAbout();
		// Read from the package manager rather than written here, so the check follows the build's
		// version.
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(app.getString(R.string.app_name) + " " + versionName,
				((TextView) about.findViewById(R.id.about_name_tv)).getText().toString());

		click(about, R.id.about_score_btn);
		Intent rate = Shadows.shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

		// Parallel arrays; index i is also the webType extra the platform screen must receive.
		int[] buttons = { R.id.about_platform_btn, R.id.about_agreement_btn };
		int[] titles = { R.string.about_platform_title, R.string.about_agreement_title };
		String[] pages = { "repair/platform/intro.do", "repair/platform/agreement.do" };
		for (int i = 0; i < 2; i++) {
			click(about, buttons[i]);
			PlatformActivity pf = next(about, PlatformActivity.class);
			assertEquals(i, pf.getIntent().getIntExtra("webType", -1));
			assertEquals(app.getString(titles[i]), ((TextView) pf.findViewById(R.id.platform_top_tv)).getText().toString());
			String url = Shadows.shadowOf((WebView) pf.findViewById(R.id.about_webView)).getLastLoadedUrl();
			assertEquals(Tools.serverUrl + pages[i], url);
			// The WebView here only records the URL, so the page is fetched directly to prove the
			// server serves HTML at it.
			java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			assertEquals(200, page.getResponseCode());
			assertTrue(page.getContentType().startsWith("text/html"));
			page.disconnect();
		}
	}

	/** Taps the version button, confirms the update and waits for the installer; gives the download dialog. */
	private AlertDialog update(final AboutActivity about) throws Exception {
		click(about, R.id.about_version_btn);
		// The version check answers from another thread, so the notice is polled for.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sys_update_ts), Shadows.shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the download dialog started by the confirm click exists before it is read as
		// the latest dialog.
		ShadowLooper.idleMainLooper();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peek, not get, leaves the installer intent for the caller to take.
				return Shadows.shadowOf(about).peekNextStartedActivity() != null;
			}
		});
		return progress;
	}

	/**
	 * Reads the file named by the intent's file URI as UTF-8 text, so tests can match what was
	 * downloaded.
	 */
	static String apk(Intent install) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		return new String(Files.readAllBytes(Paths.get(install.getData().getPath())), StandardCharsets.UTF_8);
	}

	@Test
	public void newerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
		AboutActivity about = openAbout();
		AlertDialog progress = update(about);
		// The bar reaches 100 and the dialog has closed once the file is saved.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
		assertFalse(progress.isShowing());
		String apk = apk(Shadows.shadowOf(about).getNextStartedActivity());
		assertTrue(apk, apk.contains("version 2"));
		// a download sent without its length (chunked) is saved whole too
		String answer = "{\"flag\":\"0\",\"results\":{\"version\":\"2\",\"url\":\"app.apk\",\"name\":\"chunked.apk\"}}";
		HttpServer chunked = answering(answer);
		try {
			pointAt(chunked);
			update(about);
			assertEquals(answer, apk(Shadows.shadowOf(about).getNextStartedActivity()));
		} finally {
			chunked.stop(0);
		}
	}

	@Test
	public void sameVersionSaysUpToDateAndNoAnswerClosesTheDialogQuietly() throws Exception {
		// Lowers the first "code" entry from 2 to 1, so the offered version is no longer newer.
		restartServer(data().replaceFirst("\"code\": \"2\"", "\"code\": \"1\""));

		AboutActivity about = openAbout();
		click(about, R.id.about_version_btn);
		waitForToast(app.getString(R.string.about_not_update_title));

		// With the server gone the check gets no answer; only the wait dialog closes, with no
		// toast and no installer.
		server.stop();
		ShadowToast.reset();
		click(about, R.id.about_version_btn);
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !wait.isShowing();
			}
		});
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(about).getNextStartedActivity());
	}
}
