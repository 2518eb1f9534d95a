package com.priteno.qingqing.find;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.open;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.find.activity.FindChooseActivity;
import com.priteno.qingqing.find.widget.ConstellationPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.Discover;

@RunWith(ServerTestRunner.class)
public class FindFilterTest {

	static String person(String nickName, int sex, String birthday, String city) {
		String uid = FindListTest.otherUser(nickName);
		Discover.giveSexAndBirthday(server(), uid, sex, birthday);
		Discover.giveLocation(server(), uid, city, city, city);
		return uid;
	}

	static void onlyListed(String expected, MainActivity main, String age, String constellation, List<String> among) {
		click(main.findViewById(R.id.top_menu_choose));
		Intent result = new Intent().putExtra("SELECTED_SEX", "0").putExtra("SELECTED_AGE", age)
				.putExtra("SELECTED_CONSTELLATION", constellation).putExtra("SELECTED_CITY", "");
		shadowOf(main).receiveResult(nextStarted(FindChooseActivity.class), Activity.RESULT_OK, result);
		final XListView list = FindListTest.list(main);
		waitFor(age + " " + constellation + " lists " + expected + " alone", () -> {
			List<String> shown = new ArrayList<String>(FindListTest.listedIds(list));
			shown.retainAll(among);
			return shown.equals(Collections.singletonList(expected));
		});
	}

	@Test
	public void serverPlacesBirthdaysInAgeBandsAndConstellationsAtTheirEdges() {
		List<String> born = new ArrayList<String>();
		for (String birthday : Arrays.asList("1979-12-31", "1980-01-01", "1999-12-31", "2000-01-01", "1995-03-20", "1995-03-21")) {
			born.add(person("生于" + birthday, 0, birthday, "北京市"));
		}
		String unknown = person("无生日", 0, null, "北京市");
		List<String> all = new ArrayList<String>(born);
		all.add(unknown);
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		waitFor("first page", () -> FindListTest.listedIds(FindListTest.list(main)).contains(unknown));
		onlyListed(born.get(0), main, "1", "摩羯座", all);
		onlyListed(born.get(1), main, "2", "摩羯座", all);
		onlyListed(born.get(2), main, "3", "摩羯座", all);
		onlyListed(born.get(3), main, "4", "摩羯座", all);
		onlyListed(born.get(4), main, "3", "双鱼座", all);
		onlyListed(born.get(5), main, "3", "白羊座", all);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
