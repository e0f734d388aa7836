/*
 * Starts the main screen after a location fix, signs in with the test account, and checks the
 * login flag, that the login screen finishes, and the staff name shown in the side panel.
 */
package com.example.adminliabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obsario.common.base.LiabarCarApplication;

import org.junit.Test;

import java.util.concurrent.Callable;

public class LoginServerTest extends JobTestBase {

	@Test
	public void loginScreenSignsInAgainstTheServerAndTheMainScreenShowsNearbyRecords() throws Exception {
		giveFix(LAT, LNG);
		final MainActivity main = startMain();
		LoginActivity login = signIn(main, MOBILE, PWD);
		assertTrue(LiabarCarApplication.gAppContext.isLogin);
		assertTrue(login.isFinishing());
		assertEquals("张师傅", ((TextView) main.findViewById(R.id.left_name_tv)).getText().toString());

		click(main, R.id.main_change_btn);
		// The list fills only after the fetch answers, so the condition needs both a shown list
		// and a non-zero row count.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.mainList).isShown()
						&& ((android.widget.ListView) main.findViewById(R.id.mainList)).getCount() > 0;
			}
		});
	}
}
