/*
 * Starts a local back-end from a JSON data file, plants a GPS last-known location, then runs the
 * app's launcher activity under Robolectric. After the activity settles, it renders the window to
 * a PNG and prints all visible non-empty text. The server is started before anything else and
 * stopped in the finally block, so its port is freed even when launch or drawing throws. The
 * location is set before the activity is built, so it is already present when setup() drives the
 * activity through its lifecycle. printText walks the view tree depth first from the decor view.
 */
package com.example.adminliabarcarandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start (README): does the host's part only. Robolectric creates the Application and launches the
 * manifest's launcher activity, the back-end stand-in runs on this machine's default port, the phone's GPS
 * gives a fix; then the screen is written to target/start-screen.png and its visible text printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Port 8080 matches the default in Tools.serverUrl, so URLs built by Tools.getURL reach
		// this server unless the liabar.server property points elsewhere.
		BackendServer server = BackendServer.start(8080, "stubs/backend/data.json");
		try {
			Context app = RuntimeEnvironment.getApplication();
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.915);
			fix.setLongitude(116.404);
			fix.setTime(System.currentTimeMillis());
			Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

			// The intent comes from the package manager's launcher entry, so whichever activity
			// the manifest marks as launcher is started without being named here.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Twenty rounds of idling the main looper with 50 ms sleeps, about one second in all,
			// give callbacks posted to the main thread time to run before the screen is captured.
			for (int i = 0; i < 20; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; under the w360dp-h640dp-xhdpi
			// qualifier (density 2) that is normally 720 by 1280 pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The target directory must already exist, otherwise FileOutputStream throws
			// FileNotFoundException.
			File png = new File("target/start-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen written to " + png.getAbsolutePath());
			System.out.println("Visible text of " + launcher.getSimpleName() + ":");
			printText(root);
		} finally {
			server.stop();
		}
	}

	/**
	 * A view that is not shown (itself or an ancestor not visible) stops the walk for its whole
	 * subtree; TextView text is printed with two leading spaces, and children are visited in index
	 * order.
	 */
	private static void printText(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printText(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
