/*
 * An Activity base that puts both the content view and the menu view into one SlidingMenu, which
 * becomes the window content. The setContentView and setBehindContentView overloads funnel into
 * the two three-argument forms, and each of those calls attach to install the SlidingMenu once.
 * The menu commands pass straight through to the SlidingMenu. A ForceOfflineReceiver is registered
 * in onResume and unregistered in onPause.
 */
package com.obsario.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.obsario.common.base.ForceOfflineReceiver;

/**
 * 带侧拉菜单的 FragmentActivity：setContentView 放内容，setBehindContentView 放菜单，
 * 两者都装进同一个 SlidingMenu 作为窗口内容。在前台时接收强制下线广播。
 */
public class BaseSlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {

	/**
	 * Created in onCreate, so a subclass must call super.onCreate before any setContentView or
	 * setBehindContentView.
	 */
	private SlidingMenu mSlidingMenu;
	/**
	 * Ensures super.setContentView runs once, whichever of content or menu is set first.
	 */
	private boolean mAttached = false;
	/**
	 * Non-null only between onResume and onPause.
	 */
	private ForceOfflineReceiver mOfflineReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	/** 第一次放入内容或菜单时把 SlidingMenu 设为窗口内容，菜单里的 Fragment 容器由此可以找到 */
	private void attach() {
		if (!mAttached) {
			mAttached = true;
			// Calls the Activity version directly; calling the overridden setContentView here
			// would put the SlidingMenu inside itself.
			super.setContentView(mSlidingMenu);
		}
	}

	@Override
	public void setContentView(int id) {
		// Inflated with no parent, so the root's layout params are dropped and SlidingMenu falls
		// back to MATCH_PARENT.
		setContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, null);
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		mSlidingMenu.setContent(v, params);
		attach();
	}

	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		mSlidingMenu.setMenu(v, params);
		attach();
	}

	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, null);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/** 只有一个菜单，第二菜单即同一个菜单 */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/** 内容不含标题栏，标题栏总是不随内容滑动，这里无事可做 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Kept so onPause can unregister the same instance.
		mOfflineReceiver = ForceOfflineReceiver.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check avoids unregistering twice if onPause runs without a matching
		// registration.
		if (mOfflineReceiver != null) {
			unregisterReceiver(mOfflineReceiver);
			mOfflineReceiver = null;
		}
	}
}
