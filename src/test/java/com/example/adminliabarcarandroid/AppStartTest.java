/*
 * Checks app start without the shared server setup: the launcher intent resolves to MainActivity,
 * which builds its sliding menu, a six-cell left grid and a visible signed-out label.
 */
package com.example.adminliabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsMainActivityWithItsSlidingMenuSignedOut() {
		Context app = RuntimeEnvironment.getApplication();
		// Resolved from the manifest's launcher entry, so this checks which activity the launcher
		// opens.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertNotNull(main.getSlidingMenu());
		GridView grid = main.findViewById(R.id.leftMenuGv);
		assertEquals(6, grid.getAdapter().getCount());
		TextView notLogin = main.findViewById(R.id.left_notLogin_tv);
		assertEquals(View.VISIBLE, notLogin.getVisibility());
		assertEquals(app.getString(R.string.main_left_notLogin_title), notLogin.getText().toString());
	}
}
