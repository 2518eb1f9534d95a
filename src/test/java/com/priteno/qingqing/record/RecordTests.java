package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.priteno.qingqing.R;
import com.priteno.qingqing.TestSupport;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.PomeloClientService;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Brings a user to the main screen of a freshly started app with the real-time service running, as a
 * device would after start-up, and to its messages tab.
 */
final class RecordTests {
	private RecordTests() {
	}

	static MainActivity main(String phone) throws Exception {
		Field utils = PomeloUtils.class.getDeclaredField("instance");
		utils.setAccessible(true);
		utils.set(null, null);
		if (PomeloClientService.pomeloHelper != null) {
			PomeloClientService.pomeloHelper.disconnect();
			PomeloClientService.pomeloHelper = null;
		}
		MainActivity main = startLoggedIn(phone, "123456", MainActivity.class);
		Application app = RuntimeEnvironment.getApplication();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (PomeloClientService.class.getName().equals(service.getComponent().getClassName())) {
				Robolectric.buildService(PomeloClientService.class, service).create().startCommand(0, 1);
			}
		}
		waitFor("real-time connection", () -> OcApplicationContext.getInstance().getPomeloHelper().isConnected()
				&& TestSupport.server().pomelo().isOnline(TestSupport.uidOf(phone)));
		return main;
	}

	static RecordListFragment messagesTab(MainActivity main) {
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_bottom_menu);
		TestSupport.click(menu.getChildAt(2));
		return (RecordListFragment) main.getActiveFragment();
	}
}
