/*
 * Declares the sliding-menu operations an activity offers: setting the view behind, reaching the
 * SlidingMenu, and showing or toggling content and menus.
 */
package com.obsario.fragment;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {

	void setBehindContentView(int id);
	
	void setBehindContentView(View v, ViewGroup.LayoutParams params);
	
	void setBehindContentView(View v);

	SlidingMenu getSlidingMenu();

	void toggle();

	void showContent();

	void showMenu();

	void showSecondaryMenu();

	void setSlidingActionBarEnabled(boolean b);

}
