/*
 * Runs the account flows through the app's screens against the local back-end server. They cover
 * sign-in with good and bad input, a restored login after a restart, silent token refresh,
 * sign-out forced by flag 100 or chosen by the user, password reset by SMS code, and a nick
 * change. Results are checked where the session is kept: the LiabarCarApplication fields, the
 * user_info row read back with row(), and the preferences read with jpush(). loginElsewhere signs
 * the same account in directly over HTTP, both to make the server refuse the app's token and to
 * read what the server stores. Answers arrive on other threads, so steps that depend on them go
 * through waitFor.
 */
package com.example.adminliabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.util.Tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** Account jobs: sign in, saved login, token refresh, session timeout, sign out, password reset, personal info. */
public class AccountJobsTest extends JobTestBase {

	/**
	 * Compared verbatim with the toast shown when an answer carries flag 100.
	 */
	static final String TIMEOUT_TOAST = "长时间未操作导致下线，请重新登录 !";

	@Test
	public void signInStoresTheSessionSetsThePushAliasAndLoadsTheMainScreen() throws Exception {
		giveFix(LAT, LNG);
		MainActivity main = startMain();
		LoginActivity login = signIn(main, MOBILE, PWD);
		LiabarCarApplication s = LiabarCarApplication.gAppContext;
		assertTrue(s.isLogin && login.isFinishing());
		assertEquals(MOBILE, s.username);
		// In user_info, isLogin "0" marks the signed-in row; the sign-out tests expect "1".
		assertEquals("0", row("isLogin"));
		assertEquals(s.token, row("token"));
		// Lets work posted to the main looper run before the push preferences are read.
		ShadowLooper.idleMainLooper();
		// The default true makes a missing key fail the check.
		assertFalse(jpush().getBoolean("stopped", true));
		assertEquals(MOBILE, jpush().getString("alias", null));
		assertEquals("张师傅", text(main, R.id.left_name_tv));
		assertEquals("余额：100.00元", text(main, R.id.left_blance_tv));
		waitForList(main);
	}

	@Test
	public void signInFromAGridCellRefusesBadInputWithoutSendingAndAWrongPassword() throws Exception {
		MainActivity main = startMain();
		((GridView) main.findViewById(R.id.leftMenuGv)).performItemClick(null, 4, 4);
		LoginActivity login = next(main, LoginActivity.class);
		// Each row holds a mobile, a password and the expected toast; a 10-digit mobile and a
		// 5-character password are refused before any request.
		String[][] bad = { { "1380000000", PWD, app.getString(R.string.login_mobile_ts) },
				{ MOBILE, "12345", app.getString(R.string.login_pass_ts) } };
		for (String[] b : bad) {
			type(login, R.id.login_username_et, b[0]);
			type(login, R.id.login_pwd_et, b[1]);
			click(login, R.id.login_submit_btn);
			assertEquals(b[2], ShadowToast.getTextOfLatestToast());
			// No dialog means no request was started.
			assertNull("request dialog shown", ShadowDialog.getLatestDialog());
		}
		type(login, R.id.login_pwd_et, "admin124");
		click(login, R.id.login_submit_btn);
		waitForToast(app.getString(R.string.login_failure_title));
		assertFalse(LiabarCarApplication.gAppContext.isLogin);
		// A failed sign-in writes no user_info row.
		assertNull(row("isLogin"));
	}

	@Test
	public void aRestartWithASignedInRowStartsSignedIn() throws Exception {
		giveFix(LAT, LNG);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		signIn(first.get(), MOBILE, PWD);
		// Destroying the main screen stops push, as the next assertion checks.
		first.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		assertTrue(jpush().getBoolean("stopped", false));
		// A new process starts with an empty Application whose onCreate reads the saved login from
		// user_info (the database file stays). Here the same Application's in-memory session is
		// emptied and its own onCreate runs again, as the new process would run it.
		LiabarCarApplication a = LiabarCarApplication.gAppContext;
		a.isLogin = false;
		a.token = a.tokenTime = a.username = a.password = a.nick = a.balance = a.imgUrl = null;
		a.onCreate();
		MainActivity main = startMain();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isLogin);
		assertFalse(jpush().getBoolean("stopped", true));
		assertEquals(MOBILE, jpush().getString("alias", null));
		assertEquals("张师傅", text(main, R.id.left_name_tv));
		assertEquals(View.GONE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
		waitForList(main);
	}

	@Test
	public void resumingWithAnOldTokenRefreshesItSilentlyAndARefusalKeepsTheSession() throws Exception {
		// A controller is kept so the same activity can be paused and resumed.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		signIn(c.get(), MOBILE, PWD);
		final LiabarCarApplication s = LiabarCarApplication.gAppContext;
		final String oldToken = s.token;
		// Kept to prove that the silent refresh shows no dialog of its own.
		Dialog lastDialog = ShadowDialog.getLatestDialog();
		// A long-past tokenTime makes the resume treat the token as old.
		s.tokenTime = "2000-01-01 00:00:00";
		c.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !oldToken.equals(s.token);
			}
		});
		assertSame(lastDialog, ShadowDialog.getLatestDialog());
		assertEquals(s.token, row("token"));
		assertEquals(s.tokenTime, row("tokenTime"));
		assertFalse(Tools.comparisonDate(new java.util.Date(), s.tokenTime));

		// The refused refresh changes nothing that could be waited for, so requests run in place
		// and their answers are on the main looper once the call returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		String token = s.token;
		// The server refuses the refresh for this password, yet the session, token and row must
		// stay, and no login screen opens.
		s.password = "wrong-pass";
		s.tokenTime = "2000-01-01 00:00:00";
		c.pause().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(s.isLogin);
		assertEquals(token, s.token);
		assertEquals("0", row("isLogin"));
		assertNull(Shadows.shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void anAnswerWithFlag100SignsOutAndOpensTheLoginScreen() throws Exception {
		giveFix(LAT, LNG);
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		waitForList(main);
		click(main, R.id.left_set_tv);
		SetActivity set = next(main, SetActivity.class);
		// After this, the refresh below carries a token the server refuses.
		loginElsewhere(PWD);
		click(main, R.id.main_refresh_btn);
		waitForToast(TIMEOUT_TOAST);
		assertFalse(LiabarCarApplication.gAppContext.isLogin);
		// Open screens such as settings close, and the row is marked signed out with "1".
		assertTrue(set.isFinishing());
		assertEquals("1", row("isLogin"));
		next(main, LoginActivity.class);
	}

	@Test
	public void signOutAsksFirstThenClosesScreensAndClearsTheSession() throws Exception {
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		click(main, R.id.left_set_tv);
		SetActivity set = next(main, SetActivity.class);
		click(set, R.id.set_exit_btn);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and changes nothing.
		assertTrue(confirm.findViewById(R.id.tv_cancle).performClick());
		assertFalse(confirm.isShowing());
		assertTrue(LiabarCarApplication.gAppContext.isLogin && !set.isFinishing());

		click(set, R.id.set_exit_btn);
		confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.findViewById(R.id.tv_complete).performClick());
		ShadowLooper.idleMainLooper();
		assertTrue(set.isFinishing());
		assertFalse(LiabarCarApplication.gAppContext.isLogin);
		assertEquals("1", row("isLogin"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.left_user_linear).getVisibility());
		assertTrue(jpush().getBoolean("stopped", false));
		// The alias is cleared to an empty string, not removed.
		assertEquals("", jpush().getString("alias", null));
		next(main, LoginActivity.class);
	}

	@Test
	public void forgotPasswordChecksMobileCodeAndNewPasswordThenResetsIt() throws Exception {
		MainActivity main = startMain();
		click(main, R.id.left_top_relative);
		LoginActivity login = next(main, LoginActivity.class);
		click(login, R.id.login_forget_btn);
		final RetrievePassActivity retrieve = next(login, RetrievePassActivity.class);
		type(retrieve, R.id.retrieve_mobile_et, "1380000000");
		click(retrieve, R.id.retrieve_yzm_btn);
		assertEquals(app.getString(R.string.login_mobile_ts), ShadowToast.getTextOfLatestToast());

		type(retrieve, R.id.retrieve_mobile_et, MOBILE);
		click(retrieve, R.id.retrieve_yzm_btn);
		waitForToast(app.getString(R.string.register_sendMsg_success_ts));
		// Sending a code disables the button and starts a 60-second countdown in its label.
		Button yzm = retrieve.findViewById(R.id.retrieve_yzm_btn);
		assertFalse(yzm.isEnabled());
		assertEquals(app.getString(R.string.register_re_time, 60), yzm.getText().toString());
		// Advances the looper clock by one second, so the countdown ticks from 60 to 59.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.register_re_time, 59), yzm.getText().toString());
		// The code the server issued for this mobile.
		String code = server.lastCode(MOBILE);
		// Adds one to the first digit modulo 10, so the typed code always differs: 4821 becomes
		// 5821 and 9821 becomes 0821.
		type(retrieve, R.id.retrieve_yzm_et, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
		click(retrieve, R.id.retrieve_next_btn);
		waitForToast(app.getString(R.string.register_msg_code_ts2));
		type(retrieve, R.id.retrieve_yzm_et, code);
		click(retrieve, R.id.retrieve_next_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(retrieve).peekNextStartedActivity() != null;
			}
		});
		ResetPassActivity reset = next(retrieve, ResetPassActivity.class);
		assertEquals(MOBILE, reset.getIntent().getStringExtra("mobile"));

		String[][] bad = { { "12345", "12345", app.getString(R.string.login_pass_ts) },
				{ "newpass1", "", app.getString(R.string.reset_confirm_pass_ts1) },
				{ "newpass1", "newpass2", app.getString(R.string.reset_confirm_pass_ts2) } };
		for (String[] b : bad) {
			type(reset, R.id.reset_pwd_et, b[0]);
			type(reset, R.id.reset_confirm_pwd_et, b[1]);
			click(reset, R.id.reset_submit_btn);
			assertEquals(b[2], ShadowToast.getTextOfLatestToast());
		}
		// The password field still holds newpass1 from the last bad row, so only the confirmation
		// changes.
		type(reset, R.id.reset_confirm_pwd_et, "newpass1");
		click(reset, R.id.reset_submit_btn);
		waitForToast(app.getString(R.string.setPass_success_ts));
		assertTrue(reset.isFinishing() && retrieve.isFinishing());

		// The login screen is still open, and the old password is now refused.
		type(login, R.id.login_username_et, MOBILE);
		type(login, R.id.login_pwd_et, PWD);
		click(login, R.id.login_submit_btn);
		waitForToast(app.getString(R.string.login_failure_title));
		type(login, R.id.login_pwd_et, "newpass1");
		click(login, R.id.login_submit_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LiabarCarApplication.gAppContext.isLogin;
			}
		});
	}

	@Test
	public void personalInfoRefusesAnEmptyNickAndSavesANewOneEverywhere() throws Exception {
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		click(main, R.id.left_set_tv);
		SetActivity set = next(main, SetActivity.class);
		click(set, R.id.set_personal_btn);
		PersonalActivity personal = next(set, PersonalActivity.class);
		assertEquals(MOBILE, text(personal, R.id.personal_mobile_tv));
		assertEquals("张师傅", text(personal, R.id.personal_nick_et));
		type(personal, R.id.personal_nick_et, "");
		click(personal, R.id.personal_save_btn);
		assertEquals(app.getString(R.string.personal_input_isNull_title), ShadowToast.getTextOfLatestToast());

		type(personal, R.id.personal_nick_et, "赵师傅");
		click(personal, R.id.personal_save_btn);
		waitForToast(app.getString(R.string.personal_save_success_title));
		assertEquals("赵师傅", LiabarCarApplication.gAppContext.nick);
		assertEquals("赵师傅", row("nick"));
		assertEquals("赵师傅", text(main, R.id.left_name_tv));
		// Reads the nick back from the server's sign-in answer, proving it was saved there too.
		assertEquals("赵师傅", loginElsewhere(PWD).getString("nick"));
	}

	/** The main screen's list has the records the server answered. */
	static void waitForList(final MainActivity main) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) main.findViewById(R.id.mainList)).getCount() > 0;
			}
		});
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Mode 0 is MODE_PRIVATE.
	 */
	SharedPreferences jpush() {
		return app.getSharedPreferences("jpush", 0);
	}

	/** A column of the signed-in account's user_info row (null when there is no row). */
	static String row(String column) {
		// The column name is joined into the SQL, so callers pass fixed names; the mobile is bound
		// as a parameter.
		Cursor c = LiabarCarApplication.gAppContext.getmDBHelper().querySql(
				"select " + column + " from user_info where username=?", new String[] { MOBILE });
		try {
			// Only the first row is read; moveToFirst is false when there is none.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// Closed in finally so a failing read does not leak the cursor.
			c.close();
		}
	}

	/** The same account signs in on another phone; the server then refuses the app's token. */
	static JSONObject loginElsewhere(String pwd) throws Exception {
		// Mobile and password go in the query string of a POST with no body.
		HttpURLConnection c = (HttpURLConnection) new URL(Tools.serverUrl + "user/login.do?mobile=" + MOBILE + "&pwd=" + pwd)
				.openConnection();
		c.setRequestMethod("POST");
		// readAllBytes needs Java 9 or later; the stream is closed by try-with-resources.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
