/*
 * Side menu fragment with a user header, a six-cell grid of screens and settings, about and
 * feedback links. onCreateView binds the views, fills the menu through InitLeftMenu and shows the
 * session through SetUserInfo. Most entries go through isLogin, which either confirms the
 * in-memory session in LiabarCarApplication.gAppContext or restores it from the user_info table,
 * and then open either the target screen or LoginActivity. MainActivity.instance must already be
 * set before the view is created, because it supplies the resources, the adapter context and the
 * transition animations.
 */
package com.example.adminliabarcarandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.widgets.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftFragment extends Fragment implements View.OnClickListener{

	private Resources re = null;
	private GridView leftMenuGv = null;
	private RelativeLayout left_top_relative = null;
	
	private LinearLayout left_user_linear = null;
	private MenuAdapter adapter = null;
	public AsyncImageView left_head_iv = null;
	private TextView left_fb_tv = null;

	private TextView left_name_tv,left_blance_tv,left_notLogin_tv,left_set_tv,left_about_tv;
	
	private List<JSONObject> items = new ArrayList<JSONObject>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_left_fragment, container,false);
		// Resources come from MainActivity.instance rather than this fragment, so the activity
		// must exist before this runs.
		re = MainActivity.instance.getResources();
		leftMenuGv = (GridView) view.findViewById(R.id.leftMenuGv);
		left_top_relative = (RelativeLayout) view.findViewById(R.id.left_top_relative);
		
		left_user_linear = (LinearLayout) view.findViewById(R.id.left_user_linear);
		left_head_iv = (AsyncImageView) view.findViewById(R.id.left_head_iv);
		left_name_tv = (TextView) view.findViewById(R.id.left_name_tv);
		left_blance_tv = (TextView) view.findViewById(R.id.left_blance_tv);
		left_notLogin_tv = (TextView) view.findViewById(R.id.left_notLogin_tv);
		
		left_set_tv = (TextView) view.findViewById(R.id.left_set_tv);
		left_about_tv = (TextView) view.findViewById(R.id.left_about_tv);
		left_fb_tv = (TextView) view.findViewById(R.id.left_fb_tv);
		
		adapter = new MenuAdapter(MainActivity.instance);
		leftMenuGv.setAdapter(adapter);
		leftMenuGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	GridViewClick(position);
            }
        });
		left_top_relative.setOnClickListener(this);
		left_set_tv.setOnClickListener(this);
		left_about_tv.setOnClickListener(this);
		left_fb_tv.setOnClickListener(this);
		
		// The menu is filled before SetUserInfo, and the adapter is already attached, so
		// notifyDataSetChanged redraws the grid.
		InitLeftMenu();
		SetUserInfo();
		return view;
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.left_top_relative:				//用户信息点击事件
			if(isLogin()){
				//用户已登录
				StartActivity(MainActivity.instance,PersonalActivity.class);
			}else{
				//用户未登录
				StartActivity(MainActivity.instance,LoginActivity.class);
			}
			break;
		case R.id.left_set_tv:						//设置
			if(isLogin()){
				//用户已登录
				StartActivity(MainActivity.instance,SetActivity.class);
			}else{
				//用户未登录
				StartActivity(MainActivity.instance,LoginActivity.class);
			}
			break;
		// About is the only link here that opens without a login check.
		case R.id.left_about_tv:					//关于我们
			StartActivity(MainActivity.instance,AboutActivity.class);
			break;
		case R.id.left_fb_tv:						//意见反馈
			if(isLogin()){
				//用户已登录
				StartActivity(MainActivity.instance,FeedbackActivity.class);
			}else{
				//用户未登录
				StartActivity(MainActivity.instance,LoginActivity.class);
			}
			break;
		}
	}
	/**
	 * 菜单列表点击事件
	 * @param position
	 */
	public void GridViewClick(int position){
		// When not logged in, any cell opens the login screen, including the two blank cells.
		if(!isLogin()){
			//用户未登录
			StartActivity(MainActivity.instance,LoginActivity.class);
		}else{
			//用户已登录
			switch(position){
			case 0:			//我的报修
				StartActivity(MainActivity.instance,RepairListActivity.class);
				break;
			case 1:			//告警通知
				StartActivity(MainActivity.instance,AlarmListActivity.class);
				break;
			case 2:			//电池预警
				StartActivity(MainActivity.instance,ElectricListActivity.class);
				changeMsgStatus(1);
				break;
			case 3:	
				StartActivity(MainActivity.instance,FaultListActivity.class);	//故障上报
				break;
			}
		}
	}
	/**
	 * 页面跳转
	 * @param mContext
	 * @param cls
	 */
	public void StartActivity(Context mContext,Class<?> cls){
		 Intent mIntent = new Intent(mContext,cls);
		 startActivity(mIntent);
		 // The transition runs on MainActivity.instance because the fragment itself has no
		 // overridePendingTransition.
		 MainActivity.instance.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);		//跳转动画
	}
	/**
	 * 设置用户信息
	 */
	public void SetUserInfo(){
		//设置用户信息
		if(LiabarCarApplication.gAppContext.isLogin){
			left_name_tv.setText(LiabarCarApplication.gAppContext.nick);
			// The balance line is built as prefix string + balance + currency suffix string.
			left_blance_tv.setText(re.getString(R.string.main_left_blance_title) + LiabarCarApplication.gAppContext.balance + re.getString(R.string.main_left_rmb_title));
			left_notLogin_tv.setVisibility(View.GONE);
			left_user_linear.setVisibility(View.VISIBLE);
		}
		// picId is set before setUrl, so the default head image is in place before the URL image
		// is loaded.
		left_head_iv.picId = R.drawable.default_head;
		left_head_iv.setUrl(LiabarCarApplication.gAppContext.imgUrl);	
	}
	public void setRightDrawable(TextView tv,int drawableId){
		Drawable mDrawable = getResources().getDrawable(drawableId);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// minimum size first.
		mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());
	    tv.setCompoundDrawables(null, null, mDrawable, null);
	}
	public void ClearUserInfo(){
		left_user_linear.setVisibility(View.GONE);
		left_notLogin_tv.setVisibility(View.VISIBLE);
		
		left_head_iv.picId = R.drawable.default_head;
		left_head_iv.setUrl("-1");
		// Only the in-memory fields of gAppContext are reset; this method does not touch the
		// user_info table that isLogin reads.
		LiabarCarApplication.gAppContext.isLogin = false;
		LiabarCarApplication.gAppContext.token = "";
		LiabarCarApplication.gAppContext.username = "";
		LiabarCarApplication.gAppContext.password = "";
		LiabarCarApplication.gAppContext.nick = "";
		LiabarCarApplication.gAppContext.balance = "";
		LiabarCarApplication.gAppContext.blueName = "";
		LiabarCarApplication.gAppContext.blueAddress = "";
	}
	/**
	 * 初始化菜单
	 */
	public void InitLeftMenu(){
		// Clearing first lets the method run more than once without duplicating entries.
		items.clear();
		try{
			JSONObject json1 = new JSONObject();
			json1.put("menuName", re.getString(R.string.main_left_repair_title));
			// menuIcon stores a resource id as an int, which getView passes to
			// setBackgroundResource.
			json1.put("menuIcon", R.drawable.menu_repair_bg);
			items.add(json1);
			
			JSONObject json2 = new JSONObject();
			json2.put("menuName", re.getString(R.string.main_left_alarm_title));
			json2.put("menuIcon", R.drawable.menu_alarm_bg);
			items.add(json2);
			
			JSONObject json3 = new JSONObject();
			json3.put("menuName", re.getString(R.string.main_left_electric_title));
			json3.put("menuIcon", R.drawable.menu_electric_bg);
			items.add(json3);
			
			JSONObject json4 = new JSONObject();
			json4.put("menuName", re.getString(R.string.main_left_fault_title));
			json4.put("menuIcon", R.drawable.menu_fault_bg);
			items.add(json4);
			
			// Two blank entries with a transparent colour as their icon pad the grid; they map to
			// no screen in GridViewClick.
			JSONObject json5 = new JSONObject();
			json5.put("menuName", "");
			json5.put("menuIcon", R.color.transparent);
			items.add(json5);
			
			JSONObject json6 = new JSONObject();
			json6.put("menuName", "");
			json6.put("menuIcon", R.color.transparent);
			items.add(json6);
			
			adapter.notifyDataSetChanged();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	public void changeMsgStatus(int status){
		
	}
	/**
	 * 判断是否已经登录
	 * @return
	 */
	public boolean isLogin(){
		// A true in-memory flag short-circuits the check without touching the database.
		if(LiabarCarApplication.gAppContext.isLogin){
			//如果已经登录
			return true;
		}else{
			//如果没有登录
			String sql = "select * from user_info where isLogin = '0' limit 1";
			// Reads a saved session row whose isLogin column is '0', limited to one row.
			Cursor cursor = LiabarCarApplication.gAppContext.getmDBHelper().querySql(sql);
			if(cursor != null  && cursor.getCount()> 0){
				// Copies the row's columns into gAppContext and sets isLogin, so later calls take
				// the in-memory path.
				while(cursor.moveToNext()){
					LiabarCarApplication.gAppContext.token = cursor.getString(cursor.getColumnIndex("token"));
					LiabarCarApplication.gAppContext.tokenTime = cursor.getString(cursor.getColumnIndex("tokenTime"));
					LiabarCarApplication.gAppContext.username = cursor.getString(cursor.getColumnIndex("username"));
					LiabarCarApplication.gAppContext.password = cursor.getString(cursor.getColumnIndex("password"));
					LiabarCarApplication.gAppContext.imgUrl = cursor.getString(cursor.getColumnIndex("imgUrl"));
					LiabarCarApplication.gAppContext.nick = cursor.getString(cursor.getColumnIndex("nick"));
					LiabarCarApplication.gAppContext.balance = cursor.getString(cursor.getColumnIndex("balance"));
					LiabarCarApplication.gAppContext.status = cursor.getInt(cursor.getColumnIndex("status"));
					LiabarCarApplication.gAppContext.isLogin = true;
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
				// Returns true after closing the cursor; this is how a call to isLogin can restore
				// a session as a side effect.
				return true;
			}else{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return false;
			}
		}
	}
	
	class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context mContext ;
		
		public MenuAdapter(Context context) {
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
				view = inflater.inflate(R.layout.main_left_menu_item, null);
			}
			ImageView item_icon_iv = ( ImageView ) view.findViewById(R.id.item_icon_iv);		//菜单图标
			TextView item_menuName_tv = ( TextView ) view.findViewById(R.id.item_menuName_tv);	//菜单名称
			try {
				// The icon is set as the view background from the stored resource id, so the
				// transparent-colour entries show an empty cell.
				item_icon_iv.setBackgroundResource(items.get(position).getInt("menuIcon"));
				item_menuName_tv.setText(items.get(position).getString("menuName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
