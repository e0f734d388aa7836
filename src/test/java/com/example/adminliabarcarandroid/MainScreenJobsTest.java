/*
 * Robolectric tests that drive the main screen through the JobTestBase helpers (giveFix,
 * startMain, signIn, click, waitFor and others) and through the views' own click methods. They
 * check when a nearby-records fetch runs and when it shows a progress dialog. They check how the
 * four record types fill the map markers and the list, and what the marker info window shows while
 * a gated geocoder holds back the address. The remaining tests cover push messages, the navigation
 * route, and detail screens reached from markers, menus and lists. Some tests point
 * Tools.serverUrl at a failing address or at a one-off HTTP server, then restore it.
 */
package com.example.adminliabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.util.Tools;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class MainScreenJobsTest extends JobTestBase {

	/** Geocoder that answers only when the test lets it, with the address set here (none when null). */
	@Implements(Geocoder.class)
	public static class GatedGeocoder {
		/**
		 * Starts with no permits, so every geocoder call blocks until the test calls release, and
		 * each release lets exactly one pending or later call through.
		 */
		static final Semaphore gate = new Semaphore(0);
		/**
		 * Read only after the permit is taken, so a value set before release decides that call's
		 * answer; null gives an empty list.
		 */
		static volatile String address;
		/**
		 * The thread of the latest geocoder call, so a test can see that a call has started and
		 * join it after releasing it.
		 */
		static volatile Thread caller;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Recorded before blocking, so a test polling caller sees the call while it still
			// waits on the gate.
			caller = Thread.currentThread();
			gate.acquireUninterruptibly();
			if (address == null) {
				return Collections.emptyList();
			}
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, address);
			return Collections.singletonList(a);
		}
	}

	/** Signed in at a fix, the first fetch answered. */
	MainActivity loadedMain(double lat, double lng) throws Exception {
		giveFix(lat, lng);
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		// After sign-in the latest dialog belongs to the first fetch, so waiting for it to close
		// waits for the first answer.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	static BaiduMap map(MainActivity main) {
		return ((MapView) main.findViewById(R.id.mainMapView)).getMap();
	}

	/** Car names of the list rows as the adapter shows them. */
	static String rows(MainActivity main) {
		ListView list = main.findViewById(R.id.mainList);
		StringBuilder s = new StringBuilder();
		// Asks the adapter for a fresh view per position instead of reading the ListView's
		// children, so it also works while the list is hidden behind the map. Every name ends in
		// ';', so no rows gives an empty string.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			s.append(((TextView) v.findViewById(R.id.item_msgTitle_tv)).getText()).append(';');
		}
		return s.toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Searches the window's decor view, so the same helper works on detail screens as well as
		// the main screen.
		return text(a.getWindow().getDecorView(), id);
	}

	static void check(MainActivity main, int id) {
		// Clicking a type radio button switches the shown type; before the first successful fetch
		// it also starts a fetch, as the type test checks.
		main.findViewById(id).performClick();
	}

	/** Moves the fix and taps the locate button. */
	void moveTo(MainActivity main, double lat, double lng) {
		giveFix(lat, lng);
		click(main, R.id.main_loc_btn);
		// Runs work posted to the main thread, so any fetch the move starts has opened its dialog
		// before the caller checks ShadowDialog.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstFixFetchesWithDialogUntilSuccessAndAgainOnlyAfter200m() throws Exception {
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		// Keeps the real address so it can be restored before the fetch that must succeed.
		String live = Tools.serverUrl;
		// Nothing is expected to answer on port 1 of the loopback, so the first fetch fails, as
		// the request-error toast wait below confirms.
		Tools.serverUrl = "http://127.0.0.1:1/";
		// Kept to prove that the fix opens a dialog of its own.
		Dialog login = ShadowDialog.getLatestDialog();
		giveFix(LAT, LNG);
		ShadowLooper.idleMainLooper();
		Dialog first = ShadowDialog.getLatestDialog();
		assertNotSame(login, first);
		waitForToast(main.getString(R.string.request_error_title));
		// 0.00135° of latitude is about 150.3 m on a 6 378 137 m sphere, so even after a failed
		// fetch the same dialog stays the latest.
		moveTo(main, LAT + 0.00135, LNG); // 150 m: no fetch
		assertSame(first, ShadowDialog.getLatestDialog());
		Tools.serverUrl = live;
		// 0.00225° is about 250.5 m; the real server is back, so this fetch succeeds.
		moveTo(main, LAT + 0.00225, LNG); // 250 m from the last fetch: fetch, dialog again
		final Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(first, second);
		waitFor(() -> !second.isShowing() && map(main).getMarkers().size() == 3);
		// These are the repair (result4) rows, so repair is the type shown before any button is
		// checked.
		assertEquals("京A·D1001 北汽EU260;京A·D1004 江淮iEV6E;京A·D1007 北汽EU5;", rows(main));
		moveTo(main, 40.08, 116.59); // far away: fetch without dialog, no repair nearby
		// After a success a fetch runs without a dialog, so the latest dialog is still the second
		// one.
		assertSame(second, ShadowDialog.getLatestDialog());
		// The far answer has no nearby record, so both the markers and the rows are cleared.
		waitFor(() -> map(main).getMarkers().isEmpty() && rows(main).isEmpty());
	}

	@Test
	public void typeButtonsShowTheirResultsAndFetchBeforeTheFirstSuccess() throws Exception {
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		String live = Tools.serverUrl;
		Tools.serverUrl = "http://127.0.0.1:1/";
		giveFix(LAT, LNG);
		waitForToast(main.getString(R.string.request_error_title));
		Tools.serverUrl = live;
		Dialog failed = ShadowDialog.getLatestDialog();
		// No fetch has succeeded yet, so the alarm button starts one, which the new dialog proves.
		check(main, R.id.main_menu_alarm_rb);
		assertNotSame(failed, ShadowDialog.getLatestDialog());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && map(main).getMarkers().size() == 3);
		assertEquals("京A·D1002 比亚迪e5;京A·D1003 北汽EC180;京A·D1005 荣威Ei5;", rows(main)); // result2
		ListView list = main.findViewById(R.id.mainList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_type_tv).getVisibility());
		// No wait is needed from here on: all four types come from the one answer, so the rows
		// change at once.
		check(main, R.id.main_menu_electric_rb);
		assertEquals("京A·D1003 北汽EC180;京A·D1006 吉利帝豪EV;", rows(main)); // result3
		// the alarm row's view, recycled for another type, no longer shows an alarm label
		assertEquals(View.GONE, list.getAdapter().getView(0, row, list).findViewById(R.id.item_type_tv).getVisibility());
		// The marker count follows the shown type: two battery rows give two markers.
		assertEquals(2, map(main).getMarkers().size());
		check(main, R.id.main_menu_fault_rb);
		assertEquals("京A·D1002 比亚迪e5;京A·D1006 吉利帝豪EV;京A·D1009 奇瑞eQ1;", rows(main)); // result1
		assertEquals(3, map(main).getMarkers().size());
		check(main, R.id.main_menu_repair_rb);
		assertEquals("京A·D1001 北汽EU260;京A·D1004 江淮iEV6E;京A·D1007 北汽EU5;", rows(main)); // result4
	}

	@Test
	public void aRowWithoutAPositionGetsNoMarkerAndTheNextMarkerShowsItsOwnRow() throws Exception {
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		// Row template: %d is the car id and the first %s the name; lat and lng are inserted raw,
		// so "null" becomes a JSON null rather than a string.
		String row = "{\"carId\":%d,\"carName\":\"%s\",\"lat\":%s,\"lng\":%s,\"endTime\":\"1767225600000\",\"userStatus\":0}";
		// Only result4 has rows, and of its two cars only car 4 has a position.
		HttpServer answer = answering("{\"flag\":\"0\",\"result1\":[],\"result2\":[],\"result3\":[],\"result4\":["
				+ String.format(row, 1, "京A·D1001 北汽EU260", "null", "null") + ","
				+ String.format(row, 4, "京A·D1004 江淮iEV6E", "39.9163", "116.4005") + "]}");
		try {
			pointAt(answer);
			giveFix(LAT, LNG);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !rows(main).isEmpty());
		} finally {
			// Stopping in finally closes the one-off server even when the wait fails; the answer
			// is already shown, so the checks below need no server.
			answer.stop(0);
		}
		BaiduMap map = map(main);
		// Car 1 has no position and gets no marker, so the one marker is car 4's. Its window must
		// name car 4, not car 1, the list's first row.
		assertEquals(1, map.getMarkers().size());
		assertTrue(map.performMarkerClick(map.getMarkers().get(0)));
		assertEquals("车辆名称: 京A·D1004 江淮iEV6E", text(map.getShownInfoWindow().getView(), R.id.map_name_tv));
	}

	@Test
	public void changeButtonSwapsMapAndListAndAnEmptyTypeShowsThePrompt() throws Exception {
		// The default type has no nearby record at this fix.
		MainActivity main = loadedMain(40.08, 116.59); // only a battery record near
		View mapFl = main.findViewById(R.id.main_map_fl), list = main.findViewById(R.id.mainList),
				prompt = main.findViewById(R.id.main_toast_tv);
		click(main, R.id.main_change_btn);
		// In list mode the map frame hides, and because the shown type has no rows the prompt
		// replaces the list.
		assertEquals(View.GONE, mapFl.getVisibility());
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// The button now names the view that the next tap switches to.
		assertEquals(main.getString(R.string.main_top_map_title), text(main, R.id.main_change_btn));
		check(main, R.id.main_menu_electric_rb);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, prompt.getVisibility());
		assertEquals("京A·D1012 荣威ERX5;", rows(main));
		click(main, R.id.main_change_btn);
		assertEquals(View.VISIBLE, mapFl.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(main.getString(R.string.main_top_list_title), text(main, R.id.main_change_btn));
	}

	@Test
	public void listRowOpensTheDetailOfTheCurrentTypeWithItsIdsAndPosition() throws Exception {
		MainActivity main = loadedMain(LAT, LNG);
		ListView list = main.findViewById(R.id.mainList);
		click(main, R.id.main_change_btn);
		// The four arrays are indexed by type in the same order. They give the detail screen and
		// the extra that carries the key: repair and battery use the car id, alarm and fault the
		// record id. The last holds the first row's expected key, latitude and longitude.
		int[] types = { R.id.main_menu_repair_rb, R.id.main_menu_alarm_rb, R.id.main_menu_electric_rb, R.id.main_menu_fault_rb };
		Class<?>[] screens = { RepairDetailActivity.class, AlarmDetailActivity.class, ElectricDetailActivity.class, FaultDetailActivity.class };
		String[] ids = { "carId", "id", "carId", "id" };
		double[][] at = { { 1, 39.9163, 116.4005 }, { 101, 39.9087, 116.3975 }, { 3, 39.925, 116.412 }, { 303, 39.9087, 116.3975 } };
		for (int t = 0; t < 4; t++) {
			check(main, types[t]);
			// Taps position 0 without a row view; the intent is then read from main's
			// started-activity queue instead of being launched.
			list.performItemClick(null, 0, 0);
			Intent i = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(screens[t].getName(), i.getComponent().getClassName());
			assertEquals((int) at[t][0], i.getIntExtra(ids[t], -1));
			// A small tolerance, as the coordinates pass through JSON and an intent as doubles.
			assertEquals(at[t][1], i.getDoubleExtra("lat", 0), 1e-9);
			assertEquals(at[t][2], i.getDoubleExtra("lng", 0), 1e-9);
		}
	}

	@Test
	@Config(shadows = GatedGeocoder.class)
	public void markerTapShowsTheRecordAndTheAddressOnceTheGeocoderAnswers() throws Exception {
		// 0.000003° is about 0.33 m, which prints as "0.0km", and car 1 is the nearest, so its
		// marker is the first.
		MainActivity main = loadedMain(39.9163 + 0.000003, 116.4005); // 0.3 m from car 1
		BaiduMap map = map(main);
		assertTrue(map.performMarkerClick(map.getMarkers().get(0)));
		View w = map.getShownInfoWindow().getView();
		assertEquals("车辆名称: 京A·D1001 北汽EU260", text(w, R.id.map_name_tv));
		assertEquals("使用情况: 未出租", text(w, R.id.map_isUser_tv));
		assertTrue(text(w, R.id.map_time_tv).startsWith("到期时间:20"));
		assertEquals("0.0km", text(w, R.id.map_length_tv));
		// The geocoder call is still blocked on the gate, so the placeholder shows first.
		assertEquals("地址: 正在获取中", text(w, R.id.map_address_tv));
		// Set before release, because the geocoder reads the address only after it takes the
		// permit.
		GatedGeocoder.address = "北京市东城区东长安街";
		GatedGeocoder.gate.release();
		waitFor(() -> text(map.getShownInfoWindow().getView(), R.id.map_address_tv).equals("地址: 北京市东城区东长安街"));
		// a map tap closes the window; the late answer for the next marker does not reopen it
		GatedGeocoder.address = null;
		// Cleared so the wait below sees the call started by the next tap, not the earlier one.
		GatedGeocoder.caller = null;
		assertTrue(map.performMarkerClick(map.getMarkers().get(1)));
		assertEquals("使用情况: 已出租", text(map.getShownInfoWindow().getView(), R.id.map_isUser_tv));
		map.performMapClick(new LatLng(LAT, LNG));
		assertNull(map.getShownInfoWindow());
		// Joining the released thread and then idling the main looper makes sure the late answer
		// was delivered before checking that the window stays closed.
		waitFor(() -> GatedGeocoder.caller != null);
		Thread late = GatedGeocoder.caller;
		GatedGeocoder.gate.release();
		late.join();
		ShadowLooper.idleMainLooper();
		assertNull(map.getShownInfoWindow());
		// no address: the error text
		check(main, R.id.main_menu_electric_rb);
		assertTrue(map.performMarkerClick(map.getMarkers().get(0)));
		// A battery record uses the time field for its charge level.
		assertEquals("当前电量: %12", text(map.getShownInfoWindow().getView(), R.id.map_time_tv));
		// The address is still null from above, so the geocoder returns an empty list and the
		// window shows the GPS-error text.
		GatedGeocoder.gate.release();
		waitFor(() -> text(map.getShownInfoWindow().getView(), R.id.map_address_tv)
				.equals("地址: " + main.getString(R.string.position_gps_error_title)));
	}

	@Test
	public void locateRefreshMenuAndBackButtons() throws Exception {
		MainActivity main = loadedMain(LAT, LNG);
		BaiduMap map = map(main);
		// Moves the camera away first, so the check below shows that the locate button recentred
		// the map on the fix.
		map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(40, 116), 12));
		click(main, R.id.main_loc_btn);
		assertTrue(map.getMapStatus().target.latitude == LAT && map.getMapStatus().target.longitude == LNG);
		Dialog before = ShadowDialog.getLatestDialog();
		// Refresh opens a new dialog even after the first fetch succeeded.
		click(main, R.id.main_refresh_btn);
		Dialog refresh = ShadowDialog.getLatestDialog();
		assertNotSame(before, refresh);
		waitFor(() -> !refresh.isShowing());
		click(main, R.id.main_menu_btn);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// With the side menu open, back is handled (returns true) and starts a home-category
		// intent.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent home = Shadows.shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	void push(String type, String message) {
		// Sends the JPush custom-message action to this package, with the package as category and
		// the payload as JSON of type and message. The message is inserted raw, so it must not
		// contain quotes or backslashes.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
				.addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "{\"type\":\"" + type + "\",\"message\":\"" + message + "\"}"));
		// The broadcast is delivered on the main looper, so idling runs the app's receiver before
		// the caller checks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pushMessagesForceOfflineOrAlert() throws Exception {
		MainActivity main = startMain();
		signIn(main, MOBILE, PWD);
		// Type 0 with the current token keeps the login and opens no dialog.
		push("0", LiabarCarApplication.gAppContext.token);
		assertTrue(LiabarCarApplication.gAppContext.isLogin);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0); // ringer on
		// Gives the default notification sound a 300 ms media entry so ShadowMediaPlayer can
		// prepare it, and the create listener keeps the player the app makes.
		Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(300, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		// Type 2 alerts without a dialog: a 500 ms vibration and the notification sound.
		push("2", "新消息");
		assertEquals(500, Shadows.shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(player[0].isPlaying());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Type 0 with a token other than the current one clears the login flag and shows the first
		// offline text.
		push("0", "another-token");
		assertFalse(LiabarCarApplication.gAppContext.isLogin);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.offline_dialog_content_title1), Shadows.shadowOf(d).getMessage().toString());
		// The dialog's positive button leads to the login screen.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		next(main, LoginActivity.class);
		// Type 1, here with an empty message, shows the second offline text.
		push("1", "");
		assertEquals(main.getString(R.string.offline_dialog_content_title2),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The route text that the navigation screen shows. */
	static String route(MainActivity main) {
		BNavigatorActivity nav = next(main, BNavigatorActivity.class);
		// The route is the text of the first child of the navigation screen's content view.
		return ((TextView) ((ViewGroup) nav.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void navigateButtonShowsTheRouteFromTheFixToTheRecord() throws Exception {
		MainActivity main = loadedMain(LAT, LNG);
		check(main, R.id.main_menu_alarm_rb);
		BaiduMap map = map(main);
		map.performMarkerClick(map.getMarkers().get(0));
		map.performInfoWindowClick();
		AlarmDetailActivity detail = next(main, AlarmDetailActivity.class);
		waitFor(() -> text(detail, R.id.detail_carName_tv).equals("京A·D1002 比亚迪e5"));
		click(detail, R.id.detail_navigation_btn);
		String route = route(main);
		// The route must hold both the fix and the alarm record's position, each printed to six
		// decimals.
		assertTrue(route, route.contains("39.915000, 116.404000") && route.contains("39.908700, 116.397500"));
	}

	/** A list opened from the menu and left is gone: a record of its kind opened from a marker closes once handled. */
	@Test
	public void recordFromAMarkerIsHandledAfterItsListWasLeft() throws Exception {
		MainActivity main = loadedMain(LAT, LNG);
		int[] types = { R.id.main_menu_repair_rb, R.id.main_menu_alarm_rb, R.id.main_menu_electric_rb, R.id.main_menu_fault_rb };
		int[] backs = { R.id.repair_back_btn, R.id.alarm_back_btn, R.id.electric_back_btn, R.id.fault_back_btn };
		List<Class<? extends Activity>> lists = Arrays.asList(RepairListActivity.class, AlarmListActivity.class,
				ElectricListActivity.class, FaultListActivity.class);
		List<Class<? extends Activity>> details = Arrays.asList(RepairDetailActivity.class, AlarmDetailActivity.class,
				ElectricDetailActivity.class, FaultDetailActivity.class);
		int[] success = { R.string.repari_detail_handel_success_title, R.string.electric_detail_handel_success_title,
				R.string.electric_detail_handel_success_title, R.string.fault_detail_handel_success_title };
		for (int n = 0; n < 4; n++) {
			((AdapterView<?>) main.findViewById(R.id.leftMenuGv)).performItemClick(null, n, n);
			Intent in = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(lists.get(n).getName(), in.getComponent().getClassName());
			// The started intent is only recorded, so the list screen is built and set up from it
			// here.
			ActivityController<? extends Activity> list = Robolectric.buildActivity(lists.get(n), in).setup();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			click(list.get(), backs[n]);
			// The list is backed out of and destroyed before the marker path runs, so its screen
			// is gone while the record is handled.
			list.pause().stop().destroy();
			check(main, types[n]);
			BaiduMap map = map(main);
			map.performMarkerClick(map.getMarkers().get(0));
			map.performInfoWindowClick();
			Activity detail = next(main, details.get(n));
			waitFor(() -> text(detail, R.id.detail_carName_tv).length() > 0);
			type(detail, R.id.detail_remark_et, "已到现场处理完毕");
			// Clears earlier toasts so the wait sees only the toast from this submit.
			ShadowToast.reset();
			click(detail, R.id.detail_submit_btn);
			waitForToast(main.getString(success[n]));
			assertTrue(detail.isFinishing());
		}
	}

	@Test
	public void navigateWithoutAFixRestartsLocationInstead() throws Exception {
		// No fix is given before setup, so main starts without a location.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		signIn(main, MOBILE, PWD);
		c.pause(); // covered by the alarm list: location stops
		AdapterView<?> menu = main.findViewById(R.id.leftMenuGv);
		// Position 1 of the side menu opens the alarm list.
		menu.performItemClick(null, 1, 1);
		AlarmListActivity alarms = next(main, AlarmListActivity.class);
		ListView list = alarms.findViewById(R.id.alarmList);
		// Waits for enough rows that position 1 exists.
		waitFor(() -> list.getAdapter().getCount() > 2);
		list.performItemClick(null, 1, 1);
		AlarmDetailActivity detail = next(alarms, AlarmDetailActivity.class);
		waitFor(() -> text(detail, R.id.detail_carName_tv).length() > 0);
		click(detail, R.id.detail_navigation_btn);
		// Without a fix, the navigation button starts nothing from main.
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
		giveFix(LAT, LNG);
		ShadowLooper.idleMainLooper();
		assertTrue(main.ll != null);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(detail, R.id.detail_navigation_btn);
		// Locale.US keeps '.' as the decimal separator, so the text matches the route's format.
		String end = String.format(Locale.US, "%.6f, %.6f", detail.getIntent().getDoubleExtra("lat", 0),
				detail.getIntent().getDoubleExtra("lng", 0));
		assertTrue(route(main).contains(end));
	}
}
