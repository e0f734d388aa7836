/*
 * Shows a paged list of cars with their battery level, fetched from repair/alarm/elecList.do, and
 * opens ElectricDetailActivity for a tapped row. The loaded rows live in the public items list,
 * which the inner adapter reads on every redraw and which RefreshListData lets another screen
 * shrink by index. The XListView listener sets refreshType and nowSize, then calls
 * RequestElectricList, which posts the offset; on success SetListViewAdapter either replaces the
 * rows (pull to refresh) or appends to them (load more). The static instance field exposes the
 * live screen while it exists.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectricListActivity extends BaseActivity {

	/**
	 * Set at the end of onCreate and cleared in onDestroy only if it still points to this screen,
	 * so destroying an older screen does not wipe a newer one's reference.
	 */
	public static ElectricListActivity instance = null;
	
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	
	/**
	 * Rows in server order; row i is shown at list position i + 1, so a tapped position maps back
	 * to a row with position - 1.
	 */
	public List<JSONObject> items = new ArrayList<JSONObject>();
	
	private Button electric_back_btn = null;
	
	private XListView electricList = null;
	private ElectricListAdapter adapter = null;
	
	/**
	 * -1 marks the first load from onCreate, the only case that shows the progress dialog; 0 is a
	 * pull-to-refresh and 1 a load-more. Nothing sets it back to -1, so later calls keep the last
	 * mode.
	 */
	private int refreshType = -1;
	/**
	 * Offset sent to the server: 0 for a refresh, the current row count for load-more, e.g. with
	 * 20 rows loaded the next page is asked for from 20.
	 */
	private int nowSize = 0;
	
	/**
	 * Scratch holder that getView reuses for whichever row it is binding.
	 */
	private JSONObject json = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electric_list);
		
		re = getResources();
		
		electric_back_btn = (Button) findViewById(R.id.electric_back_btn);
		electricList = (XListView) findViewById(R.id.electricList);
		
		adapter = new ElectricListAdapter(ElectricListActivity.this);
		
		electricList.setPullLoadEnable(true);
		electricList.setAdapter(adapter);
		electricList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				refreshType = 0;
				nowSize = 0;
				RequestElectricList();
			}

			@Override
			public void onLoadMore() {
				refreshType = 1;
				nowSize = items.size();
				RequestElectricList();
			}

		});
		
		electricList.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// list positions are offset by one for the pull-to-refresh header
				Intent dIntent = new Intent(ElectricListActivity.this,ElectricDetailActivity.class);
				// The extras carry the car id, its coordinates, its battery text and the row
				// index; if a key is missing, the puts after it are skipped but the detail screen
				// still starts.
				try {
					dIntent.putExtra("carId", items.get(position - 1).getInt("carId"));
					dIntent.putExtra("lat", items.get(position - 1).getDouble("lat"));
					dIntent.putExtra("lng", items.get(position - 1).getDouble("lng"));
					dIntent.putExtra("electic", items.get(position - 1).getString("electic"));
					dIntent.putExtra("index", (position - 1));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(dIntent);
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});
		
		electric_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		
		RequestElectricList();
		
		instance = this;
	}
	
	/**
	 * With no network it sends nothing and only closes whichever pull indicator is open. Otherwise
	 * it posts nowSize as a JSON parameter, and each callback cancels the dialog if one exists and
	 * stops the indicator that matches refreshType.
	 */
	public void RequestElectricList(){
		if(!Tools.isNetwork(this)){
			if(refreshType == 0){
				electricList.stopRefresh();
			}else if(refreshType == 1){
				electricList.stopLoadMore();
			}
		}else{
			// Only the first load shows a blocking dialog; refreshes rely on the list's own header
			// or footer indicator.
			if(refreshType == -1){
				dialog = Tools.cereateProgressDialog(this,  re.getString(R.string.electric_request_ts),  1);
				dialog.show();
			}
			
			JSONObject eJson = new JSONObject();
			try {
				eJson.put("nowSize", nowSize);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(eJson, "repair/alarm/elecList.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					
					if(dialog != null){
						dialog.cancel();
					}
					
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// Flag "0" is success; flag "100" only stops the indicator, with no toast.
						// Any other flag stops the indicator and shows the generic error toast.
						if(resultCord.equals("0")){
							SetListViewAdapter(resultJson.getJSONArray("results"));
						}else if(resultCord.equals("100")){
							if(refreshType == 0){
								electricList.stopRefresh();
							}else if(refreshType == 1){
								electricList.stopLoadMore();
							}
						}else{
							if(refreshType == 0){
								electricList.stopRefresh();
							}else if(refreshType == 1){
								electricList.stopLoadMore();
							}
							Tools.showToast(ElectricListActivity.this,re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(refreshType == 0){
							electricList.stopRefresh();
						}else if(refreshType == 1){
							electricList.stopLoadMore();
						}
						Tools.showToast(ElectricListActivity.this,re.getString(R.string.request_error_title));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					if(refreshType == 0){
						electricList.stopRefresh();
					}else if(refreshType == 1){
						electricList.stopLoadMore();
					}
					Tools.showToast(ElectricListActivity.this,re.getString(R.string.request_error_title));
				}
			});
		}
	}
	
	/**
	 * In refresh mode the old rows are cleared first, so the new page replaces them; load-more
	 * keeps them and appends, e.g. 20 rows plus a page of 10 gives 30. A row that fails to parse
	 * is skipped. After a refresh the list scrolls back to the top.
	 */
	public void SetListViewAdapter(JSONArray jsonArray){
		if (refreshType == 0) {
			electricList.stopRefresh();
			items.clear();
		} else if (refreshType == 1) {
			electricList.stopLoadMore();
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// Inserting at items.size() appends, which keeps server order.
				items.add(items.size(), jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		if (refreshType == 0) {
			electricList.requestFocusFromTouch();
			electricList.setSelection(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by other screens to drop one row and redraw; List.remove throws
	 * IndexOutOfBoundsException if index is not a current row.
	 */
	public void RefreshListData(int index){
		items.remove(index);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds each row of items into the fault_list_item layout, reusing a recycled view when the
	 * list passes one in.
	 */
	class ElectricListAdapter extends BaseAdapter {

		private Context mContext = null;
		private LayoutInflater inflater = null;

		public ElectricListAdapter(Context context) {
			mContext = context;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.fault_list_item, null);
			}

			TextView item_msgTitle_tv = (TextView) view
					.findViewById(R.id.item_msgTitle_tv);
			TextView item_msgStatus_tv = (TextView) view
					.findViewById(R.id.item_msgStatus_tv);
			TextView item_msgTime_tv = (TextView) view
					.findViewById(R.id.item_msgTime_tv);
			try {
				// The title slot gets the car name and the time slot the battery text. The status
				// slot gets a not-rented label in one color when userStatus is "0", and a rented
				// label in another color for any other value. A missing key stops binding the rest
				// of that row.
				json = items.get(position);
				item_msgTitle_tv.setText(json.getString("carName"));
				item_msgTime_tv.setText("当前电量: %"+json.getString("electic"));
				
				if(json.getString("userStatus").equals("0")){
					item_msgStatus_tv.setText("未出租");
					item_msgStatus_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
				}else{
					item_msgStatus_tv.setText("已出租");
					item_msgStatus_tv.setTextColor(re.getColor(R.color.login_register_color));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
