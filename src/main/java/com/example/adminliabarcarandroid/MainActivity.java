/*
 * Shows vehicles in four categories (repair, alarm, electric, fault) near the device's location,
 * either as a list or as markers on a Baidu map. A location fix from onReceiveLocation triggers
 * RequestDataList, which posts the coordinates to the server and stores the reply in resultsJson.
 * HandlerData and filterData then pick the array for the current cType into listItems, which both
 * MainListAdapter and drawMarker read. A marker tap starts a reverse geocode whose result comes
 * back through mHandler as a REFRESH message that rebuilds the info window. The activity also
 * handles push messages, renews the login token silently, and sets the push alias through the same
 * handler.
 */
package com.example.adminliabarcarandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.obsario.common.base.ForceOfflineReceiver;
import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.util.Tools;
import com.obsario.common.view.CustomProgressDialog;
import com.obsario.fragment.BaseSlidingFragmentActivity;
import com.obsario.fragment.SlidingMenu;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;
import com.obsario.jpush.ExampleUtil;
import com.obsario.update.UpdateManager;
import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, checked-change, location and geocoder listener, so one object
 * receives button taps, category switches, location fixes and address lookups. The static instance
 * field is set at the end of onCreate and cleared in onDestroy, so other code sees null outside
 * that span.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseSlidingFragmentActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, BDLocationListener, OnGetGeoCoderResultListener {
	/** 当前对象 */
	public static MainActivity instance = null;
	/** Resources操作对象 */
	private Resources re = null;
	/** 自定义等待对话框 */
	private CustomProgressDialog dialog = null;
	/** 侧拉菜单对象 */
	private SlidingMenu mSlidingMenu = null;
	/** 侧拉菜单 Fragment 对象 */
	public LeftFragment mFrag = null;
	/** 百度地图View */
	private MapView mainMapView = null;
	/** ListView */
	private ListView mainList = null;
	/** ListView 适配器 */
	private MainListAdapter adapter = null;
	/** 百度地图操作对象 */
	private BaiduMap mainMap = null;
	/** 地图模式 FrameLayout */
	private FrameLayout main_map_fl = null;
	/** 没有数据时显示的 TextView */
	private TextView main_toast_tv = null;
	/** 菜单按钮 和 切换地图和列表按钮 */
	private Button main_menu_btn = null, main_change_btn = null;
	/** 重新定位 和 重新刷新 按钮 */
	private Button main_loc_btn = null, main_refresh_btn = null;
	/** 维修、报警、电量、故障 单选按钮 */
	private RadioButton main_menu_repair_rb = null, main_menu_alarm_rb = null,
			main_menu_electric_rb = null, main_menu_fault_rb = null;
	/** 消息处理 */
	private Handler mHandler = null;
	/** 判断是否已经获取到数据 */
	private boolean isSuccess = false;
	/** 图标 */
	private BitmapDescriptor repairBd = BitmapDescriptorFactory
			.fromResource(R.drawable.map_repair_icon),
			alarmBd = BitmapDescriptorFactory
					.fromResource(R.drawable.map_alarm_icon),
			electricBd = BitmapDescriptorFactory
					.fromResource(R.drawable.map_electric_icon),
			faultBd = BitmapDescriptorFactory
					.fromResource(R.drawable.map_fault_icon);
	/** 为定位点添加标志物 */
	private List<Marker> mMarkerList = new ArrayList<Marker>();
	/** 当前显示的数据集合 */
	private JSONArray listItems = new JSONArray();
	/**
	 * Scratch row object overwritten by every getView call; it holds only the row bound most
	 * recently.
	 */
	private JSONObject json = null;
	/** 标志物操作器 */
	private MarkerOptions markerOptions = null;
	/**
	 * The marker added most recently by drawMarker; each one is also stored in mMarkerList at its
	 * row index.
	 */
	private Marker sMarker = null;
	/** 标志物坐标 */
	private LatLng sLatLng = null;
	/** 服务器返回的结果集 */
	private JSONObject resultsJson = null, drawJson = null;
	/** 0 维修 1 报警 2 电量 3 故障 */
	private int cType = 0;
	/** 定位模式声明 */
	public LocationClient locClient = null;
	/** 定位操作 */
	private LocationClientOption option = null;
	/** 地址逆向编码 */
	private GeoCoder mSearch = null;
	/**
	 * Latest valid fix from onReceiveLocation, in bd09ll degrees. It stays null until the first
	 * fix, and several actions restart the location client instead of going on while it is null.
	 */
	public LatLng ll = null;
	/**
	 * Position at which data was last requested; a new request is sent only when a fix lies at
	 * least 200 m from it.
	 */
	private LatLng upLl = null;
	/**
	 * Text of the last reverse geocode, or the error string; the REFRESH handler reads it.
	 */
	private String address = null;
	/**
	 * Address line of the current popup layout; it is replaced each time popMapDialog inflates a
	 * new layout.
	 */
	private TextView map_address_tv = null;
	/**
	 * The info window on the map; the REFRESH handler rebuilds it whenever the address arrives.
	 */
	private InfoWindow mInfoWindow = null;
	/**
	 * Kept in a field so the REFRESH rebuild can reuse the click action set when the marker was
	 * tapped.
	 */
	private InfoWindow.OnInfoWindowClickListener listener = null;
	/** 系统服务 */
	private LayoutInflater inflater = null;
	/**
	 * Popup view inflated by popMapDialog; the info window shows it as a bitmap snapshot, so later
	 * text changes need a new InfoWindow.
	 */
	private View layout = null;
	/** 当前点击标志物对应的数据 */
	private JSONObject markerJson = null;
	/**
	 * Text views of the current popup layout, refilled by each popMapDialog call.
	 */
	private TextView map_name_tv = null, map_time_tv = null, map_length_tv = null,
			map_isUser_tv = null;
	/**
	 * Set by popMapDialog and cleared by a tap on the map; REFRESH redraws the window only while
	 * it is true.
	 */
	private boolean isShow = false;
	/**
	 * Position of the tapped marker, used for the reverse geocode, the distance and the window
	 * anchor.
	 */
	private LatLng markerLl = null;
	/**
	 * Index of the tapped marker in both mMarkerList and listItems; it is -1 until a marker is
	 * tapped.
	 */
	private int markerIndex = -1;
	/**
	 * Message code for setting the push alias, handled in the same switch as REFRESH (0) and
	 * REQUEST (6), so the three must differ.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	/** 定位图层配置 */
	private MyLocationConfiguration config = new MyLocationConfiguration(
			MyLocationConfiguration.LocationMode.NORMAL, false, null);
	/**
	 * Own-position data handed to the map by drawMyLocation.
	 */
	private MyLocationData locData = null;
	/**
	 * Used by onResume, which calls getInputStream only while isUpdate is true.
	 */
	private UpdateManager updateManager = null;
	/** 是否更新 */
	public boolean isUpdate = false;
	/** Handler 消息类型 */
	private final int REFRESH = 0, REQUEST = 6;

	/**
	 * Builds the sliding menu and views, wires the listeners, creates mHandler, and then starts
	 * location. A fix leads on to the first data request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitSlidingMenu();
		setContentView(R.layout.activity_main);
		// Both init callbacks have empty bodies, so the result of engine initialization is not
		// acted on here.
		BaiduNaviManager.getInstance().initEngine(this, Tools.getSdcardDir(),
				mNaviEngineInitListener, new LBSAuthManagerListener() {
					@Override
					public void onAuthResult(int status, String msg) {
					}
				});
		re = getResources();
		updateManager = new UpdateManager(this);
		mainMapView = (MapView) findViewById(R.id.mainMapView);
		mainList = (ListView) findViewById(R.id.mainList);
		main_menu_btn = (Button) findViewById(R.id.main_menu_btn);
		main_change_btn = (Button) findViewById(R.id.main_change_btn);
		main_loc_btn = (Button) findViewById(R.id.main_loc_btn);
		main_refresh_btn = (Button) findViewById(R.id.main_refresh_btn);
		main_map_fl = (FrameLayout) findViewById(R.id.main_map_fl);
		main_toast_tv = (TextView) findViewById(R.id.main_toast_tv);
		main_menu_repair_rb = (RadioButton) findViewById(R.id.main_menu_repair_rb);
		main_menu_alarm_rb = (RadioButton) findViewById(R.id.main_menu_alarm_rb);
		main_menu_electric_rb = (RadioButton) findViewById(R.id.main_menu_electric_rb);
		main_menu_fault_rb = (RadioButton) findViewById(R.id.main_menu_fault_rb);
		adapter = new MainListAdapter(this);
		mainList.setAdapter(adapter);
		// Zoom 17 is also the level that RequestDataList returns to after a request that showed a
		// dialog.
		mainMap = mainMapView.getMap();
		mainMap.setBuildingsEnabled(true);
		mainMap.setMyLocationEnabled(true);
		mainMap.setMyLocationConfigeration(config);
		mainMap.setMapStatus(MapStatusUpdateFactory.zoomTo(17.0f));
		mainMapView.showZoomControls(false);
		mainMapView.showScaleControl(false);
		// Hides only the first ImageView child of the map view; the break stops the loop after
		// one.
		for (int i = 0; i < mainMapView.getChildCount(); i++) {
			if (mainMapView.getChildAt(i) instanceof ImageView) {
				mainMapView.getChildAt(i).setVisibility(View.GONE);
				break;
			}
		}
		// 加载监听器
		main_menu_repair_rb.setOnCheckedChangeListener(this);
		main_menu_alarm_rb.setOnCheckedChangeListener(this);
		main_menu_electric_rb.setOnCheckedChangeListener(this);
		main_menu_fault_rb.setOnCheckedChangeListener(this);
		// 触发监听器
		main_map_fl.setOnClickListener(this);
		main_toast_tv.setOnClickListener(this);
		main_menu_btn.setOnClickListener(this);
		main_loc_btn.setOnClickListener(this);
		main_refresh_btn.setOnClickListener(this);
		main_change_btn.setOnClickListener(this);
		// The list position indexes listItems directly, which works because the adapter shows
		// listItems in order.
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try {
					toDetail(listItems.getJSONObject(position));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 点击标志物弹出信息窗口
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Markers not found in mMarkerList are ignored. The listener returns true for every
		// marker, so the map does no default handling.
		mainMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (mMarkerList.indexOf(marker) != -1) {
					// The index into mMarkerList matches the index into listItems because
					// drawMarker keeps one entry per row, null for a row that fails to parse.
					markerIndex = mMarkerList.indexOf(marker);
					markerLl = marker.getPosition();
					// The reverse geocode runs asynchronously. Its result reaches
					// onGetReverseGeoCodeResult, which sends REFRESH to redraw this window with
					// the address.
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(markerLl));
					// Must run before the InfoWindow is built, because it inflates the layout and
					// sets markerJson, which the window and its listener use.
					popMapDialog();
					listener = new InfoWindow.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick() {
							toDetail(markerJson);
						}
					};
					mInfoWindow = new InfoWindow(
							BitmapDescriptorFactory.fromView(layout), markerLl,
							-50, listener);
					mainMap.showInfoWindow(mInfoWindow);
					animateMap(
							markerLl,
							mainMap.getMapStatus().zoom);
				}
				return true;
			}
		});
		// 添加底图单击事件
		mainMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				isShow = false;
				mainMap.hideInfoWindow();
			}
		});
		/** 消息处理 */
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Stores the address in the row, so a later tap on the same marker shows it at
				// once. The window is then rebuilt, because its bitmap is a fixed snapshot of the
				// old layout.
				case REFRESH:
					if (isShow) {
						try {
							listItems.getJSONObject(markerIndex).put("address",
									address);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mainMap.hideInfoWindow();
						popMapDialog();
						map_address_tv.setText("地址: " + address);
						mInfoWindow = new InfoWindow(
								BitmapDescriptorFactory.fromView(layout),
								markerLl, -50, listener);
						mainMap.showInfoWindow(mInfoWindow);
					}
					break;
				// Sets the push alias to the object sent with the message: the username at login,
				// or an empty string from CancelAccount and onDestroy.
				case MSG_SET_ALIAS:
					JPushInterface.setAliasAndTags(getApplicationContext(),
							(String) msg.obj, null, mAliasCallback);
					break;
				// Silent re-login without a dialog, so a failure leaves the account state
				// unchanged.
				case REQUEST:
					RequestLogin(false);
					break;
				}
			}
		};
		// Push is resumed and the alias set only when the app context already marks the user as
		// logged in.
		if (LiabarCarApplication.gAppContext.isLogin) {
			JPushInterface.resumePush(getApplicationContext());
			setTagAlias();
		}
		// 初始化地址编码
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		// 地图定位
		locClient = new LocationClient(getApplicationContext());
		locClient.registerLocationListener(this);
		init_location();
		locClient.start();
		locClient.requestLocation();
		// Set last, so instance is non-null only once every view and the handler exist.
		instance = this;
	}

	/** 设置侧拉 */
	private void InitSlidingMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		setBehindContentView(R.layout.main_left_layout);
		// The menu fragment goes into the behind view. mFrag is later used by CancelAccount,
		// handlerPush and RequestLogin.
		FragmentTransaction mFragementTransaction = getSupportFragmentManager()
				.beginTransaction();
		mFrag = new LeftFragment();
		mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
		mFragementTransaction.commit();
		mSlidingMenu = getSlidingMenu();
		// The menu is on the left. The shadow is 1/40 of the screen width and the menu leaves 1/7
		// uncovered, e.g. 1080 px gives 27 px and 154 px.
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setShadowWidth(mScreenWidth / 40);
		mSlidingMenu.setBehindOffset(mScreenWidth / 7);
		mSlidingMenu.setFadeDegree(0.3f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setFadeEnabled(true);
		mSlidingMenu.setBehindScrollScale(0.333f);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_menu_btn:
			mSlidingMenu.showMenu();
			break;
		case R.id.main_change_btn:
			switchMapList();
			break;
		// Recentres on the known fix, if there is one. It then restarts the client, because
		// onReceiveLocation stops it after each fix, and a restart is how a new fix is obtained.
		case R.id.main_loc_btn:
			if (ll != null) {
				animateMap(ll, mainMap.getMapStatus().zoom);
			}
			locClient.stop();
			locClient.start();
			break;
		// With a fix, data is requested with a dialog. Without one, the client is restarted, and
		// the first fix requests data because upLl is still null.
		case R.id.main_refresh_btn:
			if (ll != null) {
				RequestDataList(true);
			} else {
				locClient.stop();
				locClient.start();
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isCheck) {
		switch (cb.getId()) {
		case R.id.main_menu_repair_rb:
			if (isCheck) {
				cType = 0;
			}
			break;
		case R.id.main_menu_alarm_rb:
			if (isCheck) {
				cType = 1;
			}
			break;
		case R.id.main_menu_electric_rb:
			if (isCheck) {
				cType = 2;
			}
			break;
		case R.id.main_menu_fault_rb:
			if (isCheck) {
				cType = 3;
			}
			break;
		}
		if (isCheck) {
			filterData();
			changeMenuFont();
		}
	}

	/** 尚未获取到数据时请求数据，列表模式下刷新无数据提示 */
	public void changeMenuFont() {
		// Before the first successful load, a category change fetches data with a dialog. After
		// it, only the list-or-empty-text choice is refreshed, and only in list mode.
		if (!isSuccess) {
			RequestDataList(true);
		} else {
			if (main_map_fl.getVisibility() == View.GONE) {
				isNotDataToast();
			}
		}
	}

	/** 转换 ListView 和 MapView 的显示 */
	public void switchMapList() {
		// List mode means either the list or the no-data text is showing. The button then shows
		// the title of the other mode.
		if ((mainList.getVisibility() == View.VISIBLE || main_toast_tv
				.getVisibility() == View.VISIBLE)) {
			mainList.setVisibility(View.GONE);
			main_toast_tv.setVisibility(View.GONE);
			main_map_fl.setVisibility(View.VISIBLE);
			main_change_btn.setText(re
					.getString(R.string.main_top_list_title));
		} else {
			if (main_map_fl.getVisibility() == View.VISIBLE) {
				// Entering list mode uses isNotDataToast to choose between the list and the
				// no-data text.
				isNotDataToast();
				main_map_fl.setVisibility(View.GONE);
				main_change_btn.setText(re
						.getString(R.string.main_top_map_title));
			}
		}
	}

	/** 根据当前数据判断现显示 */
	public void isNotDataToast() {
		// An empty current array shows the no-data text in place of the list.
		if (listItems.length() == 0) {
			main_toast_tv.setVisibility(View.VISIBLE);
			mainList.setVisibility(View.GONE);
		} else {
			main_toast_tv.setVisibility(View.GONE);
			mainList.setVisibility(View.VISIBLE);
		}
	}

	/** 过滤数据集合 */
	public void filterData() {
		// Does nothing until a server reply exists. It maps cType 0, 1, 2 and 3 to the keys
		// result4, result2, result3 and result1, the same mapping as HandlerData. A missing key
		// leaves the previous listItems in place.
		if (resultsJson != null) {
			try {
				if (cType == 0) {
					listItems = resultsJson.getJSONArray("result4");
				} else {
					if (cType == 1) {
						listItems = resultsJson.getJSONArray("result2");
					} else {
						if (cType == 2) {
							listItems = resultsJson.getJSONArray("result3");
						} else {
							if (cType == 3) {
								listItems = resultsJson.getJSONArray("result1");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The adapter reads listItems live, so notifying it after the reassignment is enough.
			// The markers are then redrawn for the new category.
			adapter.notifyDataSetChanged();
			mainList.requestFocusFromTouch();
			mainList.setSelection(0);
			drawMarker();
		}
	}

	/** 设置别名 */
	public void setTagAlias() {
		// Goes through the handler so the first call and the delayed retries from mAliasCallback
		// take the same path.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,
				LiabarCarApplication.gAppContext.username));
	}

	/** 设备推送过来的消息 */
	public void handlerPush(String jsonStr) {
		// Type "0" forces the user offline unless the message equals the current token, in which
		// case nothing happens. Type "2" vibrates, rings and updates the menu's message status.
		// Any other type forces the user offline. A reply with no "type" throws, and the exception
		// is only logged.
		if (jsonStr != null && jsonStr.length() != 0) {
			JSONObject pushJson;
			try {
				pushJson = new JSONObject(jsonStr);
				if (pushJson.getString("type").equals("0")) {
					if (!pushJson.getString("message").equals(
							LiabarCarApplication.gAppContext.token)) {
						LiabarCarApplication.gAppContext.isLogin = false;
						Intent intent = new Intent(ForceOfflineReceiver.ACTION);
						intent.putExtra("type", pushJson.getString("type"));
						sendBroadcast(intent);
					}
				} else {
					if (pushJson.getString("type").equals("2")) {
						Tools.Vibrate(instance);
						Tools.SoundRing();
						mFrag.changeMsgStatus(0);
					} else {
						LiabarCarApplication.gAppContext.isLogin = false;
						Intent intent = new Intent(ForceOfflineReceiver.ACTION);
						intent.putExtra("type", pushJson.getString("type"));
						sendBroadcast(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 跳转到详情页 */
	public void toDetail(JSONObject dJson) {
		// Starts as the repair detail intent. For types 1 to 3, setClass changes the target screen
		// while keeping the extras. If a field is missing, the exception is logged and the
		// activity still starts with whatever extras were added before it.
		Intent dIntent = new Intent(this, RepairDetailActivity.class);
		try {
			// Alarm and fault rows carry their position in clat/clng, as in drawMarker.
			boolean cLatLng = cType == 1 || cType == 3;
			dIntent.putExtra("lat", dJson.getDouble(cLatLng ? "clat" : "lat"));
			dIntent.putExtra("lng", dJson.getDouble(cLatLng ? "clng" : "lng"));
			// The intent starts as the repair detail; the other types change its screen, keeping lat/lng.
			if (cType == 0) {
				dIntent.putExtra("carId", dJson.getInt("carId"));
			} else {
				if (cType == 1) {
					dIntent.setClass(this, AlarmDetailActivity.class);
					dIntent.putExtra("id", dJson.getInt("id"));
				} else {
					if (cType == 2) {
						dIntent.setClass(this, ElectricDetailActivity.class);
						dIntent.putExtra("carId", dJson.getInt("carId"));
						dIntent.putExtra("electic",
								dJson.getString("electic"));
					} else {
						if (cType == 3) {
							dIntent.setClass(this, FaultDetailActivity.class);
							dIntent.putExtra("id", dJson.getInt("id"));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(dIntent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Inflates a new popup layout and fills it from listItems[markerIndex]. It needs a valid
	 * markerIndex and sets isShow so that REFRESH may redraw the window. endTime and addTime are
	 * parsed as epoch milliseconds, and a row without an address shows a pending message.
	 */
	public void popMapDialog() {
		layout = inflater.inflate(R.layout.map_pop_detail, null);
		layout.setBackgroundResource(R.drawable.map_pop_bg);
		map_name_tv = (TextView) layout.findViewById(R.id.map_name_tv);
		map_time_tv = (TextView) layout.findViewById(R.id.map_time_tv);
		map_length_tv = (TextView) layout.findViewById(R.id.map_length_tv);
		map_isUser_tv = (TextView) layout.findViewById(R.id.map_isUser_tv);
		map_address_tv = (TextView) layout.findViewById(R.id.map_address_tv);
		try {
			markerJson = listItems.getJSONObject(markerIndex);
			map_name_tv
					.setText("车辆名称: " + markerJson.getString("carName"));
			if (markerJson.has("address")) {
				map_address_tv
						.setText("地址: " + markerJson.getString("address"));
			} else {
				map_address_tv.setText("地址: 正在获取中");
			}
			// userStatus 0 shows not rented; any other value shows rented.
			if (markerJson.getInt("userStatus") == 0) {
				map_isUser_tv.setText("使用情况: 未出租");
			} else {
				map_isUser_tv.setText("使用情况: 已出租");
			}
			if (cType == 0) {
				map_time_tv.setText("到期时间:"
						+ Tools.sdf.format(new Date(Long.parseLong(markerJson
								.getString("endTime")))));
			} else {
				if (cType == 1) {
					map_time_tv.setText("报警时间:"
							+ Tools.sdf.format(new Date(Long
									.parseLong(markerJson.getString("addTime")))));
				} else {
					if (cType == 2) {
						map_time_tv.setText("当前电量: %"
								+ markerJson.getString("electic"));
					} else {
						if (cType == 3) {
							map_time_tv.setText("故障时间:"
									+ Tools.sdf
											.format(new Date(
													Long.parseLong(markerJson
															.getString("addTime")))));
						}
					}
				}
			}
			// Both points are needed, so without a fix a fixed error text is shown in place of the
			// distance.
			if (ll != null && markerLl != null) {
				String distanceStr = String.format("%.1f", DistanceUtil.getDistance(ll, markerLl)
						/ 1000);
				// Kilometres with one decimal, e.g. 1234 m shows "1.2km", 12345 m "12.3km", 0.3 m "0.0km".
				map_length_tv.setText(distanceStr + "km");
			} else {
				map_length_tv.setText("地图计算错误");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		isShow = true;
	}

	/** 注销操作 */
	public void CancelAccount(boolean isSetExit) {
		// Clears the app session, updates the stored user row, and resets the menu. It then clears
		// the push alias with an empty string and stops push. Only when isSetExit is true does it
		// open the login screen.
		LiabarCarApplication.gAppContext.exit();
		LiabarCarApplication.gAppContext
				.getmDBHelper()
				.execSql("update user_info set isLogin='1'");
		mFrag.ClearUserInfo();
		mFrag.changeMsgStatus(1);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, ""));
		JPushInterface.stopPush(getApplicationContext());
		if (isSetExit) {
			Intent intent = new Intent(instance, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
	}

	/** 请求列表数据 */
	public void RequestDataList(boolean isDialog) {
		// Runs only with a network and a logged-in user, and otherwise returns without any
		// message. Without a fix it restarts location, and the next fix sends the request.
		if (Tools.isNetwork(this) && LiabarCarApplication.gAppContext.isLogin) {
			if (ll == null) {
				locClient.stop();
				locClient.start();
			} else {
				if (isDialog) {
					// The dialog is shared through a field, and both callbacks cancel it whichever
					// way the request ends.
					dialog = Tools.cereateProgressDialog(this,
							re.getString(R.string.main_request_title), 0);
					dialog.show();
				}
				JSONObject sJson = new JSONObject();
				try {
					sJson.put("lng", ll.longitude);
					sJson.put("lat", ll.latitude);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				HttpRequestHandlerPost post = new HttpRequestHandlerPost();
				// Posts the current longitude and latitude, and the reply carries one array per
				// category.
				post.post(Tools.getURL(sJson, "repair/platform/index.do"),
						new ResponseResultHandler<String>() {
							@Override
							public void onSuccess(String t) {
								super.onSuccess(t);
								if (dialog != null) {
									dialog.cancel();
								}
								try {
									resultsJson = new JSONObject(t);
									String resultCord = resultsJson
											.getString("flag");
									// Flag "0" loads the data. Flag "100" fails without a toast,
									// and any other flag shows the request error.
									if (resultCord.equals("0")) {
										HandlerData();
										// Only requests that showed a dialog recentre the map, and
										// only when the zoom is not already 17.
										if (isDialog
												&& mainMap.getMapStatus().zoom != 17.0f) {
											animateMap(
													ll,
													17.0f);
										}
										// Set after HandlerData. From then on onReceiveLocation
										// passes false and requests without a dialog, and
										// changeMenuFont stops fetching.
										isSuccess = true;
									} else {
										if (!resultCord.equals("100")) {
											Tools.showToast(
													MainActivity.this,
													re.getString(R.string.request_error_title));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								super.onFailure(t, strMsg);
								if (dialog != null) {
									dialog.cancel();
								}
								Tools.showToast(MainActivity.this,
										re.getString(R.string.request_error_title));
							}
						});
			}
		}
	}

	/** 返回数据之后的相应操作 */
	public void HandlerData() {
		// Uses the same cType-to-key mapping as filterData. Unlike it, this method also refreshes
		// the no-data text, but only while list mode is showing. It needs resultsJson to be
		// non-null.
		try {
			if (cType == 0) {
				listItems = resultsJson.getJSONArray("result4");
			} else {
				if (cType == 1) {
					listItems = resultsJson.getJSONArray("result2");
				} else {
					if (cType == 2) {
						listItems = resultsJson.getJSONArray("result3");
					} else {
						if (cType == 3) {
							listItems = resultsJson.getJSONArray("result1");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ((mainList.getVisibility() == View.VISIBLE || main_toast_tv
				.getVisibility() == View.VISIBLE)) {
			isNotDataToast();
		}
		adapter.notifyDataSetChanged();
		mainList.requestFocusFromTouch();
		mainList.setSelection(0);
		drawMarker();
	}

	/** 在地图上画点 */
	public void drawMarker() {
		// Clearing the map removes every overlay, so the own position is set again and every
		// marker is re-added from the current listItems.
		mainMap.clear();
		mMarkerList.clear();
		if (ll != null) {
			drawMyLocation();
		}
		for (int i = 0; i < listItems.length(); i++) {
			// A skipped row keeps a null entry, so each marker stays at its row's index.
			mMarkerList.add(null);
			try {
				markerOptions = new MarkerOptions();
				drawJson = listItems.getJSONObject(i);
				if (cType == 0) {
					markerOptions.icon(repairBd);
				} else {
					if (cType == 1) {
						markerOptions.icon(alarmBd);
					} else {
						if (cType == 2) {
							markerOptions.icon(electricBd);
						} else {
							if (cType == 3) {
								markerOptions.icon(faultBd);
							}
						}
					}
				}
				// Alarm and fault rows are placed by clat/clng, the others by lat/lng. The values
				// are read as strings and parsed, so a non-numeric value skips the row and leaves
				// its slot null.
				if (cType == 1 || cType == 3) {
					sLatLng = new LatLng(
							Double.parseDouble(drawJson.getString("clat")),
							Double.parseDouble(drawJson.getString("clng")));
				} else {
					sLatLng = new LatLng(
							Double.parseDouble(drawJson.getString("lat")),
							Double.parseDouble(drawJson.getString("lng")));
				}
				// Every marker gets the same z-index of 10 and cannot be dragged.
				markerOptions.position(sLatLng).zIndex(10).draggable(false);
				sMarker = (Marker) mainMap.addOverlay(markerOptions);
				sMarker.setDraggable(false);
				mMarkerList.set(i, sMarker);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 重新登录，刷新 token */
	public void RequestLogin(boolean isDialog) {
		// With a dialog, both network checks must pass. Without one, only isNetwork2 is checked.
		// When the check fails, nothing is sent.
		if ((!isDialog || Tools.isNetwork(instance)) && Tools.isNetwork2(instance)) {
			if (isDialog) {
				dialog = Tools.cereateProgressDialog(this,
						re.getString(R.string.login_request_title), 1);
				dialog.show();
			}
			JSONObject loginJson = new JSONObject();
			try {
				loginJson.put("mobile", LiabarCarApplication.gAppContext.username);
				loginJson.put("pwd", LiabarCarApplication.gAppContext.password);
				loginJson.put("currentMobile", Tools.getSimNumber(instance));
				loginJson.put("systemCode", "4");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(loginJson, "user/login.do"),
					new ResponseResultHandler<String>() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null) {
								dialog.cancel();
							}
							try {
								JSONObject resultJson = new JSONObject(t);
								// Flag "0" updates the session in memory and writes the token,
								// balance, token time and status to the user_info row for this
								// username. The stored tokenTime is what onResume compares against
								// to decide on a silent renewal.
								if (resultJson.getString("flag").equals("0")) {
									LiabarCarApplication.gAppContext.isLogin = true;
									LiabarCarApplication.gAppContext.token = resultJson
											.getString("token");
									LiabarCarApplication.gAppContext.tokenTime = Tools.sdf
											.format(new Date());
									LiabarCarApplication.gAppContext.balance = resultJson
											.getString("freeCount");
									LiabarCarApplication.gAppContext.imgUrl = resultJson
											.getString("imgUrl");
									LiabarCarApplication.gAppContext.status = resultJson
											.getInt("type");
									// Text values go through escapeSql before being placed inside
									// quotes; status is an int and is concatenated without quotes.
									LiabarCarApplication.gAppContext
											.getmDBHelper()
											.execSql("update user_info set token='"
													+ escapeSql(resultJson.getString("token"))
													+ "',balance='"
													+ escapeSql(resultJson.getString("freeCount"))
													+ "',tokenTime='"
													+ escapeSql(LiabarCarApplication.gAppContext.tokenTime)
													+ "',status="
													+ LiabarCarApplication.gAppContext.status
													+ " where username='"
													+ escapeSql(LiabarCarApplication.gAppContext.username)
													+ "'");
									instance.mFrag.SetUserInfo();
								} else {
									// Only a login the user started, shown by the dialog, logs out
									// on failure. The silent REQUEST renewal leaves the session as
									// it was.
									if (isDialog) {
										CancelAccount(true);
										Tools.showToast(
												MainActivity.this,
												re.getString(R.string.login_failure_title));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null) {
								dialog.cancel();
							}
							if (isDialog) {
								CancelAccount(true);
								Tools.showToast(MainActivity.this,
										re.getString(R.string.login_failure_title));
							}
						}
					});
		}
	}

	/** 转义 SQL 字符串中的单引号 */
	private static String escapeSql(String value) {
		// Doubles each single quote, so a'b becomes a''b inside a quoted literal. Null is returned
		// unchanged and appears in the concatenated SQL as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/** 列表适配器 */
	class MainListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;

		public MainListAdapter(Context context) {
			mContext = context;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listItems.length();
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
			// Rows are reused, so every field that differs between categories is set on each call.
			if (view == null) {
				view = inflater.inflate(R.layout.fault_list_item, null);
			}
			TextView item_msgTitle_tv = (TextView) view
					.findViewById(R.id.item_msgTitle_tv);
			TextView item_msgStatus_tv = (TextView) view
					.findViewById(R.id.item_msgStatus_tv);
			TextView item_msgTime_tv = (TextView) view
					.findViewById(R.id.item_msgTime_tv);
			TextView item_type_tv = (TextView) view
					.findViewById(R.id.item_type_tv);
			// Hidden by default and shown only for alarms, so a reused row from the alarm view
			// loses its type label in the other categories.
			item_type_tv.setVisibility(View.GONE);
			try {
				json = listItems.getJSONObject(position);
				item_msgTitle_tv.setText(json.getString("carName"));
				if (cType == 0) {
					item_msgTime_tv.setText("到期时间:"
							+ Tools.sdf.format(new Date(Long.parseLong(json
									.getString("endTime")))));
				} else {
					if (cType == 1) {
						item_type_tv.setVisibility(View.VISIBLE);
						item_msgTime_tv.setText("报警时间:"
								+ Tools.sdf.format(new Date(Long
										.parseLong(json.getString("addTime")))));
						// Only alarmType values 0, 1 and 2 set a label.
						if (json.getInt("alarmType") == 0) {
							item_type_tv.setText("低电告警");
						} else {
							if (json.getInt("alarmType") == 1) {
								item_type_tv.setText("断电告警");
							} else {
								if (json.getInt("alarmType") == 2) {
									item_type_tv.setText("震动告警");
								}
							}
						}
					} else {
						if (cType == 2) {
							item_msgTime_tv.setText("当前电量: %"
									+ json.getString("electic"));
						} else {
							if (cType == 3) {
								item_msgTime_tv.setText("故障时间:"
										+ Tools.sdf.format(new Date(Long
												.parseLong(json
														.getString("addTime")))));
							}
						}
					}
				}
				// userStatus 0 is shown as not rented in one colour, and any other value as rented
				// in another.
				if (json.getInt("userStatus") == 0) {
					item_msgStatus_tv.setText("未出租");
					item_msgStatus_tv.setTextColor(re
							.getColor(R.color.left_menu_name_color));
				} else {
					item_msgStatus_tv.setText("已出租");
					item_msgStatus_tv.setTextColor(re
							.getColor(R.color.login_register_color));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/** 获取定位 点 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		// A latitude of 0 is treated as no fix and ignored, so the client keeps running.
		if (location != null && location.getLatitude() != 0) {
			ll = new LatLng(location.getLatitude(), location.getLongitude());
			drawMyLocation();
			animateMap(ll,
					mainMap.getMapStatus().zoom);
			// The first fix always requests data. Later fixes request only after moving 200 m or
			// more from upLl; for example, 150 m does nothing, while 250 m requests and moves upLl
			// to the new fix.
			if (upLl == null) {
				upLl = ll;
				RequestDataList(!isSuccess);
			} else {
				if (DistanceUtil.getDistance(ll, upLl) >= 200) {
					upLl = ll;
					RequestDataList(!isSuccess);
				}
			}
			// Stopped after each valid fix, so the 10000 ms scan span does not produce a stream of
			// updates. A new fix needs a stop and start.
			locClient.stop();
		}
	}

	/** 在地图中画出自己 */
	public void drawMyLocation() {
		// Needs ll to be non-null, and callers check this first. The accuracy is always 50.
		locData = new MyLocationData.Builder().accuracy(50).latitude(ll.latitude)
				.longitude(ll.longitude).build();
		mainMap.setMyLocationData(locData);
	}

	/** 动画移动到指定地点 */
	private void animateMap(LatLng mLatlng, float zoom) {
		// Moves the centre and the zoom together in one animation.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(mLatlng, zoom);
		mainMap.animateMapStatus(u);
	}

	/** 初始化定位 */
	private void init_location() {
		option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setScanSpan(10000);// 设置发起定位请求的间隔时间为10000ms
		// The options must be in place before locClient.start in onCreate.
		locClient.setLocOption(option);
	}

	/** 正向地址编码结果，不处理 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	/** 反向地址码查找结果 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A missing result or address falls back to a string resource. REFRESH is sent either way,
		// and the handler ignores it unless a popup is open.
		if (result != null && result.getAddress() != null) {
			this.address = result.getAddress();
		} else {
			this.address = re.getString(R.string.position_gps_error_title);
		}
		this.mHandler.sendEmptyMessage(REFRESH);
	}

	/** 地图导航 */
	public void launchNavigator(double lng, double lat) {
		// Navigation runs from the current fix to the given point. Without a fix it only restarts
		// location, and the caller must try again.
		if (ll != null) {
			// The current fix and the target are both bd09ll degrees, so they are passed as BD09LL points.
			BNaviPoint startPoint = new BNaviPoint(instance.ll.longitude, instance.ll.latitude,
					"", BNaviPoint.CoordinateType.BD09LL);
			BNaviPoint endPoint = new BNaviPoint(lng, lat, "",
					BNaviPoint.CoordinateType.BD09LL);
			BaiduNaviManager.getInstance().launchNavigator(this, startPoint,
					endPoint, 2, true, 1,
					new BaiduNaviManager.OnStartNavigationListener() {
						@Override
						public void onJumpToNavigator(Bundle configParams) {
							// Opens the navigation screen with the configuration bundle supplied
							// by the navigator.
							Intent intent = new Intent(instance,
									BNavigatorActivity.class);
							intent.putExtras(configParams);
							startActivity(intent);
						}

						@Override
						public void onJumpToDownloader() {
						}
					});
		} else {
			if (ll == null) {
				locClient.stop();
				locClient.start();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = false;
		// Back opens the home screen instead of finishing, so this activity stays in its task.
		// Other keys return false.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates while paused; onResume does not restart them.
		locClient.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The update check runs only when isUpdate has been set.
		if (isUpdate) {
			updateManager.getInputStream();
		}
		if (LiabarCarApplication.gAppContext.isLogin) {
			// When comparisonDate returns true for now against the stored token time, a silent
			// re-login is queued through the handler.
			if (Tools.comparisonDate(new Date(),
					LiabarCarApplication.gAppContext.tokenTime)) {
				mHandler.sendEmptyMessage(REQUEST);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the location listener, geocoder and map view. It then clears the push alias and
		// stops push as CancelAccount does, and recycles the four marker icons.
		locClient.stop();
		locClient.unRegisterLocationListener(this);
		mSearch.destroy();
		mainMapView.onDestroy();
		super.onDestroy();
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, ""));
		JPushInterface.stopPush(getApplicationContext());
		repairBd.recycle();
		alarmBd.recycle();
		electricBd.recycle();
		faultBd.recycle();
		mMarkerList.clear();
		listItems = null;
		// Cleared so the static reference does not point at a destroyed activity.
		instance = null;
	}

	/** 极光推送设置别名回调 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Only code 6002 is handled, and every other code, success included, is ignored. The
			// retry posts the same alias after 60000 ms through MSG_SET_ALIAS, so it repeats while
			// the result stays 6002 and the device is connected.
			switch (code) {
			case 6002:
				// 设置超时，联网时一分钟后重试
				if (ExampleUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							1000 * 60);
				}
				break;
			}
		}
	};

	/** 百度导航引擎初始化回调 */
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		// All three callbacks are empty, so no action depends on the navigation engine's init
		// state.
		@Override
		public void engineInitSuccess() {
		}

		@Override
		public void engineInitStart() {
		}

		@Override
		public void engineInitFail() {
		}
	};

}
