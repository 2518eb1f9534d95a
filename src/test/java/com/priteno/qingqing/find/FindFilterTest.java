/*
 * Checks the discover list filter. The first test drives FindChooseActivity by hand to choose
 * male, an age band, a constellation and same city. It hands the result back to MainActivity and
 * expects only the matching user among four candidates, then reopens the filter and expects the
 * same choices shown again. The second test skips the UI and feeds result intents directly, to
 * check where the server puts birthdays into age bands and constellations. People are created
 * through FindListTest.otherUser and given sex, birthday and location on the test server.
 */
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
import android.view.View;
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

	/**
	 * The one city string fills all three location fields.
	 */
	static String person(String nickName, int sex, String birthday, String city) {
		String uid = FindListTest.otherUser(nickName);
		Discover.giveSexAndBirthday(server(), uid, sex, birthday);
		Discover.giveLocation(server(), uid, city, city, city);
		return uid;
	}

	@Test
	public void filterBySexAgeConstellationAndSameCityReloadsTheListAndIsShownAgain() {
		// Each of the other three differs from this user in one respect only: sex, city or birth
		// year. That way each criterion has to exclude someone.
		String match = person("金牛哥", 1, "1992-05-01", "上海市");
		String girl = person("金牛妹", 0, "1992-05-01", "上海市");
		String hangzhou = person("杭州金牛", 1, "1992-05-01", "杭州市");
		String older = person("八零金牛", 1, "1985-05-01", "上海市");
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		final XListView list = FindListTest.list(main);
		waitFor("first page", () -> FindListTest.listedIds(list).contains(match));
		// Two extra pages are loaded first, so the filtered reload has to replace a list that
		// already holds more than one page.
		for (int more = 0; more < 2; more++) {
			click(list.findViewById(R.id.xlistview_footer_content));
			waitFor("more loaded", () -> list.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		}

		click(main.findViewById(R.id.top_menu_choose));
		Intent request = nextStarted(FindChooseActivity.class);
		FindChooseActivity choose = open(FindChooseActivity.class, request);
		click(choose.findViewById(R.id.choose_male_btn));
		click(choose.findViewById(R.id.age_range_linea));
		// The third age option; the summary asserted below shows it as 90后.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.age_dialog_message3));
		click(choose.findViewById(R.id.constellation_linea));
		AlertDialog stars = (AlertDialog) ShadowDialog.getLatestDialog();
		ConstellationPicker picker = (ConstellationPicker) stars.findViewById(R.id.constellation_picker);
		// Picker value 2 is shown as 金牛座 in the summary checked below.
		picker.setValue(2);
		click(stars.getButton(DialogInterface.BUTTON_POSITIVE));
		click(choose.findViewById(R.id.city_linea));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.city_dialog_message1));
		assertEquals("[90后, 金牛座, 同城]", Arrays.asList(text(choose, R.id.choose_age_range_text),
				text(choose, R.id.choose_constellation_text), text(choose, R.id.choose_city_text)).toString());
		click(choose.findViewById(R.id.tosubmitBtn));
		assertTrue(choose.isFinishing());
		// Robolectric does not pass results between activities by itself, so the chooser's result
		// code and intent are handed to MainActivity here.
		shadowOf(main).receiveResult(request, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		waitFor("filtered list", () -> {
			List<String> shown = new ArrayList<String>(FindListTest.listedIds(list));
			// Only the four users made here are compared, because the list may show others. Among
			// them, the match must be the only one left.
			shown.retainAll(Arrays.asList(match, girl, hangzhou, older));
			return shown.equals(Collections.singletonList(match));
		});

		click(main.findViewById(R.id.top_menu_choose));
		FindChooseActivity again = open(FindChooseActivity.class, nextStarted(FindChooseActivity.class));
		assertEquals("90后", text(again, R.id.choose_age_range_text));
		assertEquals("金牛座", text(again, R.id.choose_constellation_text));
		assertEquals("同城", text(again, R.id.choose_city_text));
		click(again.findViewById(R.id.tosubmitBtn));
		// Submitting the restored choices unchanged must give the same SELECTED_CITY extra as the
		// first submit.
		assertEquals(shadowOf(choose).getResultIntent().getStringExtra("SELECTED_CITY"),
				shadowOf(again).getResultIntent().getStringExtra("SELECTED_CITY"));
		TextView male = (TextView) again.findViewById(R.id.choose_male_btn).findViewWithTag("text");
		// The male button's text keeps the highlight colour, which shows the sex choice was
		// restored too.
		assertEquals(again.getResources().getColor(R.color.default_orange_color), male.getCurrentTextColor());
	}

	/**
	 * Skips the chooser UI and builds its result intent directly. It uses sex "0", the given age
	 * code and constellation, and an empty city, so the city does not narrow the list.
	 */
	static void onlyListed(String expected, MainActivity main, String age, String constellation, List<String> among) {
		click(main.findViewById(R.id.top_menu_choose));
		Intent result = new Intent().putExtra("SELECTED_SEX", "0").putExtra("SELECTED_AGE", age)
				.putExtra("SELECTED_CONSTELLATION", constellation).putExtra("SELECTED_CITY", "");
		shadowOf(main).receiveResult(nextStarted(FindChooseActivity.class), Activity.RESULT_OK, result);
		final XListView list = FindListTest.list(main);
		// Waits until, among the users in among, expected is the only one listed.
		waitFor(age + " " + constellation + " lists " + expected + " alone", () -> {
			List<String> shown = new ArrayList<String>(FindListTest.listedIds(list));
			shown.retainAll(among);
			return shown.equals(Collections.singletonList(expected));
		});
	}

	@Test
	public void serverPlacesBirthdaysInAgeBandsAndConstellationsAtTheirEdges() {
		List<String> born = new ArrayList<String>();
		// Birthdays on each side of 1980-01-01 and of 2000-01-01, plus 1995-03-20 and 1995-03-21
		// for the 双鱼座/白羊座 edge.
		for (String birthday : Arrays.asList("1979-12-31", "1980-01-01", "1999-12-31", "2000-01-01", "1995-03-20", "1995-03-21")) {
			born.add(person("生于" + birthday, 0, birthday, "北京市"));
		}
		// A user with no birthday shows on the unfiltered list, but the assertions below require
		// that no filter lists it.
		String unknown = person("无生日", 0, null, "北京市");
		List<String> all = new ArrayList<String>(born);
		all.add(unknown);
		MainActivity main = startLoggedIn(newUser("看客", "123456"), "123456", MainActivity.class);
		waitFor("first page", () -> FindListTest.listedIds(FindListTest.list(main)).contains(unknown));
		// Age codes 1 to 4 are successive bands: 1979-12-31 is listed only under 1, 1980-01-01
		// under 2, 1999-12-31 under 3 and 2000-01-01 under 4, all as 摩羯座.
		onlyListed(born.get(0), main, "1", "摩羯座", all);
		onlyListed(born.get(1), main, "2", "摩羯座", all);
		onlyListed(born.get(2), main, "3", "摩羯座", all);
		onlyListed(born.get(3), main, "4", "摩羯座", all);
		// Both 1995 birthdays fall in band 3, so only the constellation tells them apart.
		onlyListed(born.get(4), main, "3", "双鱼座", all);
		onlyListed(born.get(5), main, "3", "白羊座", all);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
