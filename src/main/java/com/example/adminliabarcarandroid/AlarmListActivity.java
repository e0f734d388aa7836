/*
 * Shows a paged list of alarms from "repair/alarm/list.do" in an XListView, where the first load,
 * pull-to-refresh and load-more all go through RequestAlarmList. The shared refreshType field
 * tells the request and its callbacks which case is running. The value -1 means the first load
 * from onCreate and shows a progress dialog, 0 means refresh and replaces the list, and 1 means
 * load-more and appends to it. nowSize goes to the server as the count already held,
 * SetListViewAdapter merges each page into items, and the inner adapter renders items directly.
 * Tapping a row opens AlarmDetailActivity with that row's id, coordinates and list index.
 */
package com.example.adminliabarcarandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.util.Tools;
import com.obsario.common.view.CustomProgressDialog;
import com.obsario.common.view.XListView;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListActivity extends BaseActivity {

	/**
	 * Set only at the end of onCreate so other screens can reach this one; it stays null until
	 * then and is cleared in onDestroy.
	 */
	public static AlarmListActivity instance = null;

	/**
	 * Cached in onCreate and used by the callbacks and the adapter for strings and colors.
	 */
	private Resources re = null;
	/**
	 * Created only when refreshType is -1; every callback cancels it only if it is not null.
	 */
	private CustomProgressDialog dialog = null;

	/**
	 * Rows in display order; the adapter, the click handler and RefreshListData all index into
	 * this list.
	 */
	public List<JSONObject> items = new ArrayList<JSONObject>();
	private Button alarm_back_btn = null;
	private XListView alarmList = null;
	private AlarmListAdapter adapter = null;

	/**
	 * -1 until the first pull gesture, then 0 after a refresh and 1 after a load-more; it decides
	 * which indicator to stop and whether items is cleared.
	 */
	private int refreshType = -1;
	/**
	 * Offset sent to the server: 0 on refresh, items.size() on load-more, so with 20 rows loaded
	 * the request carries nowSize 20.
	 */
	private int nowSize = 0;
	/**
	 * Scratch holder for the row being drawn in getView, overwritten on each call.
	 */
	private JSONObject json = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_list);

		re = this.getResources();

		alarm_back_btn = (Button) findViewById(R.id.alarm_back_btn);
		alarmList = (XListView) findViewById(R.id.alarmList);

		adapter = new AlarmListAdapter(this);
		alarmList.setPullLoadEnable(true);
		alarmList.setAdapter(adapter);

		alarmList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh restarts from offset 0 and later clears items in SetListViewAdapter.
				refreshType = 0;
				nowSize = 0;
				RequestAlarmList();
			}

			@Override
			public void onLoadMore() {
				refreshType = 1;
				// Asks for rows after the ones already shown.
				nowSize = items.size();
				RequestAlarmList();
			}
		});

		alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent dIntent = new Intent(AlarmListActivity.this, AlarmDetailActivity.class);
				try {
					// The clicked position is one ahead of the items index, so position 1 reads
					// items.get(0); if a key is missing the JSONException is caught and the detail
					// screen still starts with whatever extras were set.
					dIntent.putExtra("id", items.get(position - 1).getInt("id"));
					dIntent.putExtra("lat", items.get(position - 1).getDouble("lat"));
					dIntent.putExtra("lng", items.get(position - 1).getDouble("lng"));
					dIntent.putExtra("index", position - 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				startActivity(dIntent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		alarm_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});

		// Runs with refreshType still -1, so the progress dialog is shown and no pull indicator is
		// stopped.
		RequestAlarmList();

		// Set only after the first request has been sent.
		instance = this;
	}

	/**
	 * 获取报警列表
	 */
	public void RequestAlarmList() {
		// Offline: stops only the indicator for the current mode; on the first load nothing is
		// shown and no toast appears.
		if (!Tools.isNetwork(this)) {
			if (refreshType == 0) {
				alarmList.stopRefresh();
			} else if (refreshType == 1) {
				alarmList.stopLoadMore();
			}
			return;
		}

		// 发送请求,加载提示
		if (refreshType == -1) {
			// Only the first load gets a blocking dialog; pulls rely on the list's own indicator.
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.alarm_request_ts), 1);
			dialog.show();
		}

		JSONObject aJson = new JSONObject();
		try {
			aJson.put("nowSize", nowSize);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(aJson, "repair/alarm/list.do"), new ResponseResultHandler<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				if (dialog != null) {
					dialog.cancel();
				}

				try {
					JSONObject resultJson = new JSONObject(t);
					String resultCord = resultJson.getString("flag");

					// Flag "0" carries the page in "results". Flag "100" only stops the pull
					// indicator, with no toast.
					if (resultCord.equals("0")) {
						// SetListViewAdapter stops the pull indicator itself, so this branch does
						// not.
						SetListViewAdapter(resultJson.getJSONArray("results"));
					} else if (resultCord.equals("100")) {
						if (refreshType == 0) {
							alarmList.stopRefresh();
						} else if (refreshType == 1) {
							alarmList.stopLoadMore();
						}
					} else {
						if (refreshType == 0) {
							alarmList.stopRefresh();
						} else if (refreshType == 1) {
							alarmList.stopLoadMore();
						}
						// Any other flag stops the indicator and reports a generic error.
						Tools.showToast(AlarmListActivity.this, re.getString(R.string.request_error_title));
					}

				} catch (JSONException e) {
					// Reached on unparseable text or a missing "flag" or "results" key.
					e.printStackTrace();
					if (refreshType == 0) {
						alarmList.stopRefresh();
					} else if (refreshType == 1) {
						alarmList.stopLoadMore();
					}
					Tools.showToast(AlarmListActivity.this, re.getString(R.string.request_error_title));
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);

				if (dialog != null) {
					dialog.cancel();
				}
				if (refreshType == 0) {
					alarmList.stopRefresh();
				} else if (refreshType == 1) {
					alarmList.stopLoadMore();
				}
				Tools.showToast(AlarmListActivity.this, re.getString(R.string.request_error_title));
			}

		});
	}

	/**
	 * Merges a page into items: refresh clears first, load-more appends. For example, 20 rows plus
	 * a 10-row page gives 30. On the first load (refreshType -1) neither indicator is touched and
	 * rows go into the still-empty list. An empty array only stops the indicator.
	 */
	public void SetListViewAdapter(JSONArray jsonArray) {
		if (refreshType == 0) {
			alarmList.stopRefresh();
			items.clear();
		} else if (refreshType == 1) {
			alarmList.stopLoadMore();
		}

		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				// Inserting at items.size() appends; an element that is not an object is skipped.
				items.add(items.size(), jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();

		// Only a refresh jumps back to the top; load-more keeps the scroll position.
		if (refreshType == 0) {
			alarmList.requestFocusFromTouch();
			alarmList.setSelection(0);
		}

	}

	/**
	 * Reads the outer items list directly, so any change to items needs notifyDataSetChanged.
	 */
	class AlarmListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context mContext;

		public AlarmListAdapter(Context context) {
			this.mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from items by position, so no item object is returned and the id is
			// the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled views are reused, and their child views are looked up again each time.
			if (view == null) {
				view = inflater.inflate(R.layout.fault_list_item, null);
			}

			TextView item_msgTitle_tv = (TextView) view.findViewById(R.id.item_msgTitle_tv);
			TextView item_msgStatus_tv = (TextView) view.findViewById(R.id.item_msgStatus_tv);
			TextView item_msgTime_tv = (TextView) view.findViewById(R.id.item_msgTime_tv);
			TextView item_type_tv = (TextView) view.findViewById(R.id.item_type_tv);

			try {
				json = items.get(position);
				item_type_tv.setVisibility(View.VISIBLE);

				item_msgTitle_tv.setText(json.getString("carName"));
				// addTime is a string of epoch milliseconds, formatted with Tools.sdf.
				item_msgTime_tv.setText("报警时间:" + Tools.sdf.format(new Date(Long.parseLong(json.getString("addTime")))));

				// userStatus is compared as a string: "0" shows the not-rented label and color,
				// and anything else shows rented.
				if (json.getString("userStatus").equals("0")) {
					item_msgStatus_tv.setText("未出租");
					item_msgStatus_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
				} else {
					item_msgStatus_tv.setText("已出租");
					item_msgStatus_tv.setTextColor(re.getColor(R.color.login_register_color));
				}

				// alarmType 0, 1 and 2 map to the low-battery, power-cut and vibration labels; any
				// other value leaves the text unchanged.
				if (json.getInt("alarmType") == 0) {
					item_type_tv.setText("低电告警");
				} else if (json.getInt("alarmType") == 1) {
					item_type_tv.setText("断电告警");
				} else if (json.getInt("alarmType") == 2) {
					item_type_tv.setText("震动告警");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static only if it still points here, so a newer instance keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Removes the row at a list index, the same index the click handler passes as "index"; an
	 * index outside items throws.
	 */
	public void RefreshListData(int index) {
		items.remove(index);
		adapter.notifyDataSetChanged();
	}
}
