/*
 * Shows a pull-to-refresh, paged list of vehicle fault reports loaded from the
 * repair/fault/list.do endpoint, and opens a detail screen for a tapped row. onCreate wires the
 * list, its refresh and load-more listener and the click handlers, then sends the first request.
 * RequestFaultList posts a paging offset, and on flag "0" SetListViewAdapter replaces or extends
 * the shared items list that the inner adapter draws. The listener sets refreshType and nowSize
 * before each request, and the callbacks read them again, so both describe the latest request. The
 * static instance lets other code reach the live screen, for example to call RefreshListData.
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

public class FaultListActivity extends BaseActivity {

	/**
	 * Set at the end of onCreate and cleared in onDestroy only while it still points at this
	 * object.
	 */
	public static FaultListActivity instance = null;		//页面对象

	private CustomProgressDialog dialog = null;				//提示框
	private Resources re = null;							//资源对象
	
	/**
	 * Row data in display order, shared with FaultListAdapter; row n of the adapter reads
	 * items[n].
	 */
	public  List<JSONObject> items = new ArrayList<JSONObject>();
	
	private Button fault_back_btn = null;
	private XListView faultList = null;						//列表控件
	private FaultListAdapter adapter = null;				//适配器
	/**
	 * Scratch holder overwritten by every getView call, so it only holds the row bound most
	 * recently.
	 */
	private JSONObject json = null;				//当前列表项数据
	/**
	 * -1 means the first load from onCreate, 0 a pull-to-refresh and 1 a load-more; after the
	 * first gesture it never returns to -1.
	 */
	private int refreshType = -1;							//刷新类型
	/**
	 * Offset sent to the server: 0 for the first load and for a refresh, the current row count for
	 * a load-more.
	 */
	private int nowSize = 0;								//列表一开始的条数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fault_list);			//布局文件
		re = getResources();
		//初始化控件
		fault_back_btn= (Button)findViewById(R.id.fault_back_btn);
		faultList= (XListView)findViewById(R.id.faultList);
		//列表控件设置适配器
		adapter = new FaultListAdapter(FaultListActivity.this);
		faultList.setPullLoadEnable(true);
		faultList.setAdapter(adapter);
		//列表控件设置监听
		faultList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				refreshType = 0;
				nowSize = 0;
				RequestFaultList();		//获取列表数据
			}
			@Override
			public void onLoadMore() {
				refreshType = 1;
				// Example: with 20 rows loaded, nowSize becomes 20 so the server returns rows
				// after the first 20.
				nowSize = items.size();
				RequestFaultList();		//获取列表数据
			}
		});
		
		faultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent dIntent = new Intent(FaultListActivity.this,FaultDetailActivity.class);	//跳转到故障详情界面
				try {
					// The click position is one higher than the items index, so position 1 opens
					// items[0]; the same index is passed on as "index".
					dIntent.putExtra("id",items.get(position -1).getInt("id"));
					dIntent.putExtra("lat",items.get(position -1).getDouble("lat"));
					dIntent.putExtra("lng",items.get(position -1).getDouble("lng"));
					dIntent.putExtra("index",(position -1));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Starts the detail screen even when a key was missing and the JSONException
				// skipped the remaining extras.
				startActivity(dIntent);			//跳转到故障详情界面
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);		//跳转动画
            }
        });
		//返回按钮事件
		fault_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		//获取列表数据
		RequestFaultList();
		instance = this;
	}
	
	public void RequestFaultList(){
		// Without a network only the running indicator stops; no toast is shown, and on the first
		// load nothing visible happens.
		if(!Tools.isNetwork(this)){
			if(refreshType == 0){
				//显示刷新
				faultList.stopRefresh();				//停止刷新
			}else if(refreshType  == 1){
				//显示加载更多
				faultList.stopLoadMore();				//停止加载更多
			}
		}else{
			// The progress dialog appears only for the first load; refreshes and load-mores rely
			// on the list's own indicators.
			if(refreshType == -1){
				//如果是第一次加载，则显示进度条
				dialog = Tools.cereateProgressDialog(this,re.getString(R.string.fault_request_ts), 1);
				dialog.show();
			}
			JSONObject msgJson = new JSONObject();
			try {
				// "type" is always sent as -1 here; only nowSize changes between requests.
				msgJson.put("nowSize",nowSize);
				msgJson.put("type",-1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(msgJson,"repair/fault/list.do"), new ResponseResultHandler<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					// dialog stays assigned after the first load, so later callbacks cancel that
					// same dialog again.
					if(dialog != null){
						dialog.cancel();
					}
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// Flag "0" is success with a "results" array; "100" only stops the
						// indicator, with no toast.
						if(resultCord.equals("0")){
							// Success stops the indicators inside SetListViewAdapter, so this
							// branch does not stop them itself.
							SetListViewAdapter(resultJson.getJSONArray("results"));
						}else if(resultCord.equals("100")){
							if(refreshType == 0){
								faultList.stopRefresh();
							}else if(refreshType  == 1){
								faultList.stopLoadMore();
							}
						}else{
							if(refreshType == 0){
								//显示刷新
								faultList.stopRefresh();				//停止刷新
							}else if(refreshType  == 1){
								//显示加载更多
								faultList.stopLoadMore();				//停止加载更多
							}
							Tools.showToast(FaultListActivity.this, re.getString(R.string.request_error_title));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						if(refreshType == 0){
							faultList.stopRefresh();
						}else if(refreshType  == 1){
							faultList.stopLoadMore();
						}
						Tools.showToast(FaultListActivity.this, re.getString(R.string.request_error_title));
					}
				}
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					if(refreshType == 0){
						//显示刷新
						faultList.stopRefresh();				//停止刷新
					}else if(refreshType  == 1){
						//显示加载更多
						faultList.stopLoadMore();				//停止加载更多
					}
					Tools.showToast(FaultListActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}
	/**
	 * 设置adapter
	 */
	public void SetListViewAdapter(JSONArray jsonArray){
		// Rows are cleared only once a refresh succeeds, so a failed refresh keeps the old rows on
		// screen.
		if(refreshType == 0){
			//显示刷新
			faultList.stopRefresh();				//停止刷新
			items.clear();
		}else if(refreshType  == 1){
			//显示加载更多
			faultList.stopLoadMore();				//停止加载更多
		}
		for(int i = 0;i < jsonArray.length();i ++){
			try {
				// Appends at the end, so a load-more keeps the existing rows and adds the new page
				// after them.
				items.add(items.size(),jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		// After a refresh the list scrolls back to the first row; a load-more keeps the current
		// scroll position.
		if(refreshType == 0){
			faultList.requestFocusFromTouch();
			faultList.setSelection(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The check keeps a newer FaultListActivity that already replaced instance from being
		// cleared by an older one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * 刷新列表数据
	 */
	public void RefreshListData(int index){
		// index uses the items numbering; an index outside 0..size-1 throws
		// IndexOutOfBoundsException.
		items.remove(index);
		adapter.notifyDataSetChanged();
	}
	
	class FaultListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context mContext ;
		
		public FaultListAdapter(Context context) {
			mContext = context ;
			inflater  = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(int position, View view, ViewGroup arg2) {
			if (null == view) {
				view = inflater.inflate(R.layout.fault_list_item, null);
			}
			TextView item_msgTitle_tv= ( TextView ) view.findViewById(R.id.item_msgTitle_tv);		//车辆名称
			TextView item_msgStatus_tv= ( TextView ) view.findViewById(R.id.item_msgStatus_tv);		//出租状态
			TextView item_msgTime_tv= ( TextView ) view.findViewById(R.id.item_msgTime_tv);			//故障时间
			try {
				json = items.get(position);
				
				item_msgTitle_tv.setText(json.getString("carName"));
				// addTime is read as millisecond text and parsed to a long before formatting with
				// Tools.sdf.
				item_msgTime_tv.setText("故障时间:" + Tools.sdf.format(new Date(Long.parseLong(json.getString("addTime")))));
				// userStatus "0" shows "not rented" in one colour; any other value shows "rented"
				// in the other.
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
