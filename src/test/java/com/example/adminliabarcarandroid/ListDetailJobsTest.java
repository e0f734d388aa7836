/*
 * Exercises the repair, alarm, battery and fault lists opened from the left grid, and their detail
 * screens, against a restarted local server whose data moreRecords enlarges before each test.
 * listJob runs the shared script: first page of 10, load more to 12, pull to refresh back to 10, a
 * free row's detail, then a rented row handled and reopened. It leaves the handled detail in the
 * detail field, where the per-kind tests check extra fields. Rows are read by reflection on each
 * list activity's public items field, and XListView's header and footer are driven by synthetic
 * touches and read through the adapter. The failure test switches the network off and on and moves
 * Tools.serverUrl between a failing server and port 1.
 */
package com.example.adminliabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.util.Tools;
import com.obsario.common.view.XListView;
import com.obsario.common.widgets.AsyncImageView;
import com.obsario.common.zoom.PhotoView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The four lists and their details, from the left menu grid, against the back-end stand-in. */
public class ListDetailJobsTest extends JobTestBase {

	/** Never answers: fault 301's second photo stays loading. */
	ServerSocket hang;

	/** Open records of each kind added (on new cars) up to 12, so that every list has a second page. */
	@Before
	public void moreRecords() throws Exception {
		JSONObject d = new JSONObject(data());
		JSONArray cars = d.getJSONArray("cars");
		// Copies the first nine cars under ids 100 to 108; the records added below take carIds
		// from 100 up.
		for (int k = 0; k < 9; k++) {
			cars.put(new JSONObject(cars.getJSONObject(k).toString()).put("id", 100 + k));
		}
		// A backlog of 5 and no accept: connections queue but no reply is ever sent.
		hang = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		d.getJSONArray("faults").getJSONObject(0).getJSONArray("pics").put(1, "http://127.0.0.1:" + hang.getLocalPort() + "/f301b.png");
		for (int n = 0; n < 4; n++) {
			JSONArray a = d.getJSONArray(new String[] { "repairs", "alarms", "battery", "faults" }[n]);
			// open is the records with "ago" minus those with "done"; for example 5 and 2 give 3,
			// so nine copies are added (k 0 to 8) to reach 12.
			for (int k = 0, open = a.toString().split("\"ago\"").length - a.toString().split("\"done\"").length; open < 12; k++, open++) {
				// Each new record is a copy of the kind's first one.
				JSONObject r = new JSONObject(a.getJSONObject(0).toString());
				// Ids start at 1000 times the kind's number plus one (repairs 1000, alarms 2000,
				// battery 3000, faults 4000), so each kind gets its own range.
				r.put("carId", 100 + k).put("id", 1000 * (n + 1) + k).put("ago", 50 + k);
				// The 60+k value goes into dueIn when the template has that key, else into
				// electic.
				a.put(r.put(r.has("dueIn") ? "dueIn" : "electic", 60 + k));
			}
		}
		// Restarted so the app reads the enlarged data.
		restartServer(d.toString());
	}

	@After
	public void closeHang() throws Exception {
		hang.close();
	}

	@Test
	public void repairListAndDetail() throws Exception {
		listJob(0, RepairListActivity.class, R.id.repairList, R.string.repair_request_ts, RepairDetailActivity.class, "carId",
				R.string.repari_detail_handel_success_title);
	}

	@Test
	public void alarmListAndDetail() throws Exception {
		JSONObject row = listJob(1, AlarmListActivity.class, R.id.alarmList, R.string.alarm_request_ts, AlarmDetailActivity.class, "id",
				R.string.electric_detail_handel_success_title);
		// alarmType indexes these three labels.
		assertEquals(new String[] { "低电告警", "断电告警", "震动告警" }[row.getInt("alarmType")], text(detail, R.id.detail_type_tv));
	}

	@Test
	public void batteryListAndDetail() throws Exception {
		JSONObject row = listJob(2, ElectricListActivity.class, R.id.electricList, R.string.electric_request_ts,
				ElectricDetailActivity.class, "carId", R.string.electric_detail_handel_success_title);
		assertEquals(row.getString("electic"), detail.getIntent().getStringExtra("electic"));
		assertEquals("%" + row.getString("electic"), text(detail, R.id.detail_electric_tv));
	}

	@Test
	public void faultListAndDetail() throws Exception {
		JSONObject row = listJob(3, FaultListActivity.class, R.id.faultList, R.string.fault_request_ts, FaultDetailActivity.class, "id",
				R.string.fault_detail_handel_success_title);
		assertEquals(row.getString("faultDesc"), text(detail, R.id.detail_remark_tv));
	}

	@Test
	public void faultPhotosLoadAndOpenAZoomablePreview() throws Exception {
		Activity list = openList(3, FaultListActivity.class, R.string.fault_request_ts);
		FaultDetailActivity fd = (FaultDetailActivity) openRow(list, R.id.faultList, 1, FaultDetailActivity.class);
		assertEquals(301, fd.getIntent().getIntExtra("id", 0));		// 两张图
		AsyncImageView iv1 = (AsyncImageView) fd.findViewById(R.id.detail_iv1);
		assertEquals(View.VISIBLE, iv1.getVisibility());
		assertEquals(View.VISIBLE, fd.findViewById(R.id.detail_iv2).getVisibility());
		assertEquals(View.GONE, fd.findViewById(R.id.detail_iv3).getVisibility());
		// The second picture waits on the silent socket, so it has no drawable.
		assertNull(((AsyncImageView) fd.findViewById(R.id.detail_iv2)).getDrawable());
		click(fd, R.id.detail_iv2);
		// Tapping a picture that is still loading only toasts; no preview opens.
		assertEquals("图片加载中", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fd).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return iv1.getDrawable() != null;
			}
		});
		click(fd, R.id.detail_iv1);
		PreviewImgActivity preview = next(fd, PreviewImgActivity.class);
		PhotoView pv = (PhotoView) preview.findViewById(R.id.preview_pv);
		assertSame(iv1.getDrawable(), pv.getDrawable());
		// Four events 60 ms apart at one point, down, up, down, up, make the double tap.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {		// 双击放大
			pv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50, 0));
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll also moves the looper clock 20 ms, so the zoom animation advances.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return Math.abs(pv.getScale() - 2f) < 0.001f;
			}
		});
		click(preview, R.id.preview_back_btn);
		assertTrue(preview.isFinishing());
	}

	/** No network: only the indicator stops. Failure flag, no answer: it stops and request_error_title shows. */
	@Test
	public void listRequestsThatFailStopTheirIndicator() throws Exception {
		HttpServer failing = failingServer();
		String error = app.getString(R.string.request_error_title);
		int[] ids = { R.id.repairList, R.id.alarmList, R.id.electricList, R.id.faultList };
		int[] msgs = { R.string.repair_request_ts, R.string.alarm_request_ts, R.string.electric_request_ts, R.string.fault_request_ts };
		Class<?>[] types = { RepairListActivity.class, AlarmListActivity.class, ElectricListActivity.class, FaultListActivity.class };
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the network can be restored after each no-network step.
		NetworkInfo net = cm.getActiveNetworkInfo();
		for (int n = 0; n < 4; n++) {
			// Each round first points back at the main server, since the previous round ended on
			// port 1.
			Tools.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
			Activity list = openList(n, types[n].asSubclass(Activity.class), msgs[n]);
			XListView lv = (XListView) list.findViewById(ids[n]);
			// Remembered to prove the failed requests leave the rows unchanged.
			int rows = items(list).size();

			shadowOf(cm).setActiveNetworkInfo(null);
			ShadowToast.reset();
			loadMore(lv);
			pull(lv);
			assertFalse(loading(lv) || refreshing(lv));
			// One network toast each for load more and pull: neither request starts, so no
			// indicator turns on.
			assertEquals(2, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.network_connect_ts), ShadowToast.getTextOfLatestToast());
			shadowOf(cm).setActiveNetworkInfo(net);

			pointAt(failing);
			loadMore(lv);
			waitForToast(error);
			assertFalse(loading(lv));
			ShadowToast.reset();
			Tools.serverUrl = "http://127.0.0.1:1/";		// 无应答
			pull(lv);
			waitForToast(error);
			assertFalse(refreshing(lv));
			assertEquals(rows, items(list).size());
		}
		failing.stop(0);
	}

	/**
	 * The handled detail that listJob leaves for the per-kind tests to check further fields on.
	 */
	Activity detail;

	/** First page, load more, refresh; an unrented row's detail; a rented row's detail handled (kept in detail). */
	JSONObject listJob(int grid, Class<? extends Activity> type, int listId, int msg, Class<? extends Activity> detailType, String key,
			int success) throws Exception {
		Activity list = openList(grid, type, msg);
		XListView lv = (XListView) list.findViewById(listId);
		List<JSONObject> items = items(list);
		// The first page has 10 rows.
		assertEquals(10, items.size());
		JSONObject first = items.get(0);
		loadMore(lv);
		// The footer spinner shows as soon as the tap is made, before any answer.
		assertTrue(loading(lv));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return items.size() == 12;		// nowSize 10: the second page appended
			}
		});
		assertFalse(loading(lv));
		// The same first object shows that the second page was appended, not reloaded.
		assertSame(first, items.get(0));
		pull(lv);
		assertTrue(refreshing(lv));
		// Scrolled down while the refresh is pending, so the later check that the header folded
		// means something.
		lv.setSelection(8);
		layout(lv);
		assertTrue(lv.getFirstVisiblePosition() > 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return items.size() == 10 && items.get(0) != first;		// replaced by the first page
			}
		});
		layout(lv);
		assertTrue(lv.getFirstVisiblePosition() <= lv.getHeaderViewsCount());		// the header is folded
		assertFalse(refreshing(lv));

		// Scanning from the end leaves each index at the lowest row of its kind; a kind with no
		// row keeps -1.
		int free = -1, rented = -1;
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getInt("userStatus") == 0) {
				free = i;
			} else {
				rented = i;
			}
		}
		Activity d = openRow(list, listId, free, detailType);
		assertEquals(View.GONE, d.findViewById(R.id.detail_user_linear).getVisibility());
		// In a free row's detail these taps dial nothing.
		click(d, R.id.detail_uMobile_tv);
		click(d, R.id.detail_oMobile_tv);
		assertNull(shadowOf(d).getNextStartedActivity());
		click(d, R.id.detail_back_btn);
		assertTrue(d.isFinishing());

		JSONObject row = items.get(rented);
		detail = openRow(list, listId, rented, detailType);
		Intent in = detail.getIntent();
		assertEquals(row.getInt(key), in.getIntExtra(key, -1));
		assertEquals(row.getDouble("lat"), in.getDoubleExtra("lat", 0), 0);
		assertEquals(row.getDouble("lng"), in.getDoubleExtra("lng", 0), 0);
		// The index extra is the row's position in items.
		assertEquals(rented, in.getIntExtra("index", -1));
		assertEquals(row.getString("carName"), text(detail, R.id.detail_carName_tv));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_user_linear).getVisibility());
		assertEquals(row.getString("userName"), text(detail, R.id.detail_uName_tv));
		// The handling section stays hidden while the record is open.
		assertEquals(View.GONE, detail.findViewById(R.id.detail_option_linear).getVisibility());
		click(detail, R.id.detail_uMobile_tv);
		assertDialed(detail, row.getString("userMobile"));

		// Seven characters with the spaces but three after trimming, so the five-character minimum
		// is checked on the trimmed note.
		type(detail, R.id.detail_remark_et, "  短说明  ");
		click(detail, R.id.detail_submit_btn);
		assertEquals("描述不能少于5个字 !", ShadowToast.getTextOfLatestToast());
		type(detail, R.id.detail_remark_et, "已到现场处理完毕");
		click(detail, R.id.detail_submit_btn);
		waitForToast(app.getString(success));		// the short note was not sent: the record was still open
		assertTrue(detail.isFinishing());
		// The handled row leaves the list, which goes from 10 rows to 9.
		assertEquals(9, items.size());
		assertFalse(items.contains(row));

		// Reopened from the same intent to show the record now handled.
		Activity again = Robolectric.buildActivity(detailType, in).setup().get();		// the record, now handled
		// Waits for the handler name the server returns for this account.
		waitForText(again, R.id.detail_oName_tv, "张师傅");
		assertEquals(View.VISIBLE, again.findViewById(R.id.detail_option_linear).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.detail_submit_linear).getVisibility());
		assertEquals("已到现场处理完毕", text(again, R.id.detail_oRemark_tv));
		assertTrue(text(again, R.id.detail_oTime_tv).length() > 0);
		click(again, R.id.detail_oMobile_tv);
		// The handler's number is the signed-in mobile.
		assertDialed(again, MOBILE);
		return row;
	}

	/** Signed in (once), taps the left menu grid's entry and waits for the first page, which comes with a dialog. */
	Activity openList(int grid, Class<? extends Activity> type, int msg) throws Exception {
		giveFix(LAT, LNG);
		MainActivity main = startMain();
		// The session stays in the Application between openList calls, so only the first call
		// signs in.
		if (!LiabarCarApplication.gAppContext.isLogin) {
			signIn(main, MOBILE, PWD);
		}
		((GridView) main.findViewById(R.id.leftMenuGv)).performItemClick(null, grid, grid);
		Activity list = next(main, type);
		// The latest dialog is the request dialog, whose msg_tv shows the kind's message.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(msg), ((TextView) dialog.findViewById(R.id.msg_tv)).getText().toString());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Ready once rows have arrived and the dialog has closed.
				return items(list).size() > 0 && !dialog.isShowing();
			}
		});
		return list;
	}

	/** Taps row i of the list and waits for the detail that it opens. */
	static Activity openRow(Activity list, int listId, int i, Class<? extends Activity> type) throws Exception {
		((XListView) list.findViewById(listId)).performItemClick(null, i + 1, i + 1);
		Activity d = next(list, type);
		// With no wanted text, any non-empty car name counts as loaded.
		waitForText(d, R.id.detail_carName_tv, null);
		return d;
	}

	static void waitForText(Activity a, int id, String want) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return want == null ? text(a, id).length() > 0 : want.equals(text(a, id));
			}
		});
	}

	static void assertDialed(Activity a, String mobile) {
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + mobile, call.getDataString());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static List<JSONObject> items(Activity list) throws Exception {
		// getField finds only public fields, so each list activity must declare a public items
		// field; the list object itself is returned, so later waits see its changes.
		return (List<JSONObject>) list.getClass().getField("items").get(list);
	}

	static void layout(View v) {
		// Re-measures and lays out at the current size, so a selection or scroll change takes
		// effect without waiting for a frame.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	/** The header's pull gesture: down, drag 360 px, release. */
	static void pull(XListView lv) {
		long t = SystemClock.uptimeMillis();
		// Starts at y 10; six moves of 60 px reach 370, where the release also happens.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 6; i++) {
			lv.onTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10, 10 + 60 * i, 0));
		}
		lv.onTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, 10, 370, 0));
	}

	/** A tap on the footer's "load more". */
	static void loadMore(XListView lv) {
		assertTrue(footer(lv, R.id.xlistview_footer_content).performClick());
	}

	static View footer(XListView lv, int id) {
		ListAdapter a = lv.getAdapter();
		// The footer sits at the adapter's last position, and the header at position 0.
		return a.getView(a.getCount() - 1, null, lv).findViewById(id);
	}

	static boolean loading(XListView lv) {
		return footer(lv, R.id.xlistview_footer_progressbar).getVisibility() == View.VISIBLE;
	}

	static boolean refreshing(XListView lv) {
		return lv.getAdapter().getView(0, null, lv).findViewById(R.id.xlistview_header_progressbar).getVisibility() == View.VISIBLE;
	}
}
