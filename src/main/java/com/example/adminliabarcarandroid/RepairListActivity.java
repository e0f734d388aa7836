/*
 * Shows a paged list of repair records from repair/maintain/list.do, kept as raw JSONObjects in
 * items, which the inner adapter reads directly. refreshType records which action started the
 * current request: -1 for the first load (the only one with a progress dialog), 0 for
 * pull-to-refresh, and 1 for load-more. A refresh sends offset 0 and replaces items, while
 * load-more sends the current size and appends. The callbacks use refreshType to stop the matching
 * XListView indicator. Tapping a row opens RepairDetailActivity with that row's carId, coordinates
 * and index, and after a successful submit that screen calls RefreshListData through the static
 * instance.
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

public class RepairListActivity extends BaseActivity {
	private Resources re=null;
    private CustomProgressDialog dialog=null;
    /**
     * Public and shared with the adapter; every change must be followed by
     * adapter.notifyDataSetChanged.
     */
    public List<JSONObject> items=new ArrayList<JSONObject>();
    private Button repair_back_btn=null;
    private XListView repairList=null;
    private RepairListAdapter adapter=null;
    /**
     * Stays -1 only until the first refresh or load-more; nothing sets it back to -1, so later
     * requests never show the dialog.
     */
    private int refreshType=-1;
    /**
     * Offset sent to the server as nowSize.
     */
    private int nowSize=0;
    /**
     * Scratch holder used only inside getView.
     */
    private JSONObject json=null;
    public static RepairListActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_list);
		re=getResources();
		repair_back_btn=(Button)findViewById(R.id.repair_back_btn);
		repairList=(XListView)findViewById(R.id.repairList);
		adapter=new RepairListAdapter(RepairListActivity.this);
		repairList.setPullLoadEnable(true);
		repairList.setAdapter(adapter);
		repairList.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				refreshType=0;
				nowSize=0;
				RequestRepairList();
			}
			
			@Override
			public void onLoadMore() {
				refreshType=1;
				// For example, with 20 rows loaded the request asks for rows starting at offset
				// 20.
				nowSize=items.size();
				RequestRepairList();
			}
		});
	    repairList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent dIntent=new Intent(RepairListActivity.this,RepairDetailActivity.class);
				try {
					// The click position is one higher than the items index, so position 1 reads
					// items.get(0), and that same index is passed as index for later removal.
					dIntent.putExtra("carId", items.get(position-1).getInt("carId"));
					dIntent.putExtra("lat", items.get(position-1).getDouble("lat"));
					dIntent.putExtra("lng", items.get(position-1).getDouble("lng"));
					dIntent.putExtra("index", position-1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(dIntent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		repair_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
	    RequestRepairList();
		instance=this;
	}
	
	/**
	 * 故障列表Adapter
	 */
	class RepairListAdapter extends BaseAdapter {
	    //定义Context
	    private Context mContext; 
	    //定义LayoutInflater
	    private LayoutInflater inflater;
	    
	    public RepairListAdapter(Context c) {
	    mContext = c;
	    inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    //表视图的长度	
	    public int getCount() {
	        // The row count follows items directly, with no copy in the adapter.
	        return items.size();
	    } 
	    
	    public Object getItem(int position) { 
	        return null; 
	    } 
	    
	    public long getItemId(int position) { 
	        return position; 
	    } 
	    
	    //重写的getView方法
	    public View getView(int position, View convertView, ViewGroup parent) { 
	        View itemView = convertView; 
	        // A recycled view is reused, and its text views are looked up again on each call.
	        if (itemView == null) {
	        	itemView=inflater.inflate(R.layout.fault_list_item, null);
	        } 
	        TextView item_msgTitle_tv=(TextView)itemView.findViewById(R.id.item_msgTitle_tv);
	        TextView item_msgStatus_tv=(TextView)itemView.findViewById(R.id.item_msgStatus_tv);
	        TextView item_msgTime_tv=(TextView)itemView.findViewById(R.id.item_msgTime_tv);
			try {
				json=items.get(position);
				item_msgTitle_tv.setText(json.getString("carName"));
				// endTime is a string of epoch milliseconds, parsed and formatted by Tools.sdf.
				item_msgTime_tv.setText("到期时间:"+Tools.sdf.format(new Date(Long.parseLong(json.getString("endTime")))));
				// getString also turns a numeric 0 into "0"; any value other than "0" gets the
				// second label and color.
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
	        return itemView; 
	    } 
	}
	
	/**
	 * 故障列表
	 */
	public void RequestRepairList(){
		// Offline, the running pull or load indicator is stopped; on the first load (refreshType
		// -1) nothing is shown.
		if(!Tools.isNetwork(this)){
			if(refreshType==0){
				repairList.stopRefresh();
			}else if(refreshType==1){
				repairList.stopLoadMore();
			}
		}else{
			// Only the first load shows a progress dialog.
			if(refreshType==-1){
				dialog=Tools.cereateProgressDialog(this, re.getString(R.string.repair_request_ts), 1);
				dialog.show();
			}
			JSONObject rJson=new JSONObject();
			try {
				rJson.put("nowSize", nowSize);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post=new HttpRequestHandlerPost();
			post.post(Tools.getURL(rJson, "repair/maintain/list.do"), new ResponseResultHandler<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog!=null){
					   dialog.cancel();
					}
					try {
						JSONObject resultJson=new JSONObject(t);
						String resultCord=resultJson.getString("flag");
						// On flag "100" the running indicator is stopped, with no toast.
						if(resultCord.equals("0")){
							// SetListViewAdapter stops the indicator itself, so this branch does
							// not.
							SetListViewAdapter(resultJson.getJSONArray("results"));
						}else if(resultCord.equals("100")){
							if(refreshType==0){
								repairList.stopRefresh();
							}else if(refreshType==1){
								repairList.stopLoadMore();
							}
						}else{
							if(refreshType==0){
								repairList.stopRefresh();
							}else if(refreshType==1){
								repairList.stopLoadMore();
							}
							Tools.showToast(RepairListActivity.this, re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(refreshType==0){
							repairList.stopRefresh();
						}else if(refreshType==1){
							repairList.stopLoadMore();
						}
						// A body that is not JSON, or one with no flag, also stops the indicator
						// and shows the error toast.
						Tools.showToast(RepairListActivity.this, re.getString(R.string.request_error_title));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog!=null){
					   dialog.cancel();
					}
					if(refreshType==0){
						repairList.stopRefresh();
					}else if(refreshType==1){
						repairList.stopLoadMore();
					}
					Tools.showToast(RepairListActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}
	
	/**给XListView加上Adapter，如果是下拉刷新，先停止下拉刷新，清空数据。上拉加载更多，先停止上拉加载更多*/
	public void SetListViewAdapter(JSONArray jsonArray){
		// Refresh stops its indicator and clears old rows, while load-more keeps them; on the
		// first load nothing is stopped and rows go into the still-empty list.
		if(refreshType==0){
			repairList.stopRefresh();
			items.clear();
		}else if(refreshType==1){
			repairList.stopLoadMore();
		}
		for(int i=0;i<jsonArray.length();i++){
			try {
				// Appends each record at the end, keeping the server's order.
				items.add(items.size(), jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		// After a refresh the list scrolls back to its top.
		if(refreshType==0){
			repairList.requestFocusFromTouch();
			repairList.setSelection(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, so a newer list screen keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * 刷新列表，当详情删除故障的时候，回到列表
	 * @param index
	 */
	public void RefreshListData(int index){
		// Throws if index is out of range.
		items.remove(index);
		// Redraws from the updated items without a new request; rows after the removed one move up
		// by one.
		adapter.notifyDataSetChanged();
	}

}
