package com.priteno.qingqing.record;

import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.waitFor;

import android.widget.LinearLayout;

import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.TestSupport;
import com.priteno.qingqing.activity.MainActivity;

/**
 * Brings a user to the main screen of a freshly started app with the real-time service running, as a
 * device would after start-up, and to its messages tab.
 */
final class RecordTests {
	private RecordTests() {
	}

	static MainActivity main(String phone) throws Exception {
		MainActivity main = startLoggedIn(phone, "123456", MainActivity.class);
		PomeloPeer.runPomeloService();
		waitFor("real-time connection", () -> TestSupport.server().pomelo().isOnline(TestSupport.uidOf(phone)));
		return main;
	}

	static RecordListFragment messagesTab(MainActivity main) {
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_bottom_menu);
		TestSupport.click(menu.getChildAt(2));
		return (RecordListFragment) main.getActiveFragment();
	}
}
