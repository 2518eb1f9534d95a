/*
 * Robolectric tests, run against the stub server, of the screens reached from the me tab: orders,
 * the appraisal form, the appraisal result and the appraisal list. Each test seeds users and
 * orders through Me and UserPage, opens the tab via openMeTab, taps into a screen and checks rows,
 * toasts and started activities. server().failNext makes the next request to one path fail with
 * status 500, which drives the error and retry cases. The @After method closes MainActivity so
 * each test relaunches from scratch.
 */
package com.priteno.qingqing.profile;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.failPageThenLoadAgain;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.open;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.profile.MeScreens.clickRow;
import static com.priteno.qingqing.profile.MeScreens.lists;
import static com.priteno.qingqing.profile.MeScreens.loadMore;
import static com.priteno.qingqing.profile.MeScreens.openMeTab;
import static com.priteno.qingqing.profile.MeScreens.row;
import static com.priteno.qingqing.profile.MeScreens.rowTexts;
import static com.priteno.qingqing.profile.MeScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.profile.activity.AppraisalCreateActivity;
import com.priteno.qingqing.profile.activity.AppraiseListActivity;
import com.priteno.qingqing.profile.activity.AppraiseResultActivity;
import com.priteno.qingqing.profile.activity.UserOrderListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubs.server.Me;
import stubs.server.UserPage;

@RunWith(ServerTestRunner.class)
public class OrdersTest {

	@After
	public void closeApp() {
		MyTab.close();
	}

	private static UserOrderListActivity openOrders(String phone) {
		click(openMeTab(phone).findViewById(R.id.my_info_order_linear));
		return follow(UserOrderListActivity.class);
	}

	@Test
	public void paidOrderOnTheTalkerTabOpensTheAppraisalFormWhichSavesScoreAndText() {
		String talker = newUser("小青", "123456");
		String listener = newUser("阿听", "123456");
		// The row's 倾币：60 equals the 12 minutes times the last argument, 5.
		String orderNo = Me.paidOrder(server(), uidOf(talker), uidOf(listener), 12, 5);
		UserOrderListActivity orders = openOrders(talker);
		XListView talkerList = lists(orders.findViewById(android.R.id.content)).get(0);
		waitFor("talker orders", () -> rows(talkerList) == 1);
		// containsAll ignores the order of the row's texts and any extra texts.
		assertTrue(rowTexts(talkerList, 0).containsAll(Arrays.asList("阿听", "时长：12分钟", orderNo, "倾币：60", "未评价")));
		clickRow(talkerList, 0);
		AppraisalCreateActivity form = follow(AppraisalCreateActivity.class);
		((RatingBar) form.findViewById(R.id.apprasie_score_bar)).setRating(3.5f);
		assertEquals("3.5分", ((TextView) form.findViewById(R.id.appraise_score_result)).getText().toString());
		((EditText) form.findViewById(R.id.appraisal_create_description_et)).setText("声音很好听");
		// Only the next request to this path fails. The first submit therefore shows the network
		// error and leaves the form open, and the second submit succeeds.
		server().failNext("/appraise/create", 500);
		click(form.findViewById(R.id.appraisal_create_btn));
		waitFor("network error", () -> "网络连接错误，请稍后重试".equals(lastToast()));
		assertFalse(form.isFinishing());
		click(form.findViewById(R.id.appraisal_create_btn));
		waitFor("appraisal saved", () -> "评论成功".equals(lastToast()));
		assertTrue(form.isFinishing());
		// Success finishes the form with result code 2 and CREATE_SUCCESS under the
		// CREATE_APPRAISE extra.
		assertEquals(2, shadowOf(form).getResultCode());
		assertEquals("CREATE_SUCCESS", shadowOf(form).getResultIntent().getStringExtra("CREATE_APPRAISE"));
	}

	@Test
	public void appraisedOrderOpensItsAppraisalResult() {
		String talker = newUser("小青", "123456");
		String listener = newUser("阿听", "123456");
		Me.appraisedOrder(server(), uidOf(talker), uidOf(listener), 30, "3.5", "声音很好听");
		UserOrderListActivity listenerOrders = openOrders(listener);
		// This switches to the listener tab, whose list is the second XListView in the content
		// view.
		click(listenerOrders.findViewById(R.id.listener_order_btn));
		XListView listenerList = lists(listenerOrders.findViewById(android.R.id.content)).get(1);
		waitFor("listener orders", () -> rows(listenerList) == 1);
		// The first argument prints the row's texts if the assertion fails.
		assertTrue(rowTexts(listenerList, 0).toString(), rowTexts(listenerList, 0).containsAll(Arrays.asList("小青", "已评价")));
		clickRow(listenerList, 0);
		AppraiseResultActivity result = follow(AppraiseResultActivity.class);
		waitFor("appraisal result", () -> visibleTexts(result.findViewById(android.R.id.content)).contains("3.5分"));
		assertTrue(visibleTexts(result.findViewById(android.R.id.content)).contains("声音很好听"));
	}

	@Test
	public void ordersArePagedAFailedPageIsAskedAgainAndLoadMoreStopsAtTheEnd() {
		String talker = newUser("小青", "123456");
		String listener = newUser("阿听", "123456");
		// Durations run from 1 to 21 minutes. The newest order, at 21 minutes, is row 0, and the
		// oldest lands at row 20 on the second page.
		for (int i = 0; i < 21; i++) {
			Me.paidOrder(server(), uidOf(talker), uidOf(listener), i + 1, 2);
		}
		UserOrderListActivity orders = openOrders(talker);
		XListView list = lists(orders.findViewById(android.R.id.content)).get(0);
		waitFor("first page", () -> rows(list) == 20);
		assertTrue(rowTexts(list, 0).contains("时长：21分钟"));
		server().failNext("/order/query", 500);
		loadMore(list);
		// A failed page hides the footer progress bar without adding rows, and the next loadMore
		// still brings in row 21.
		waitFor("failed page", () -> list.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		loadMore(list);
		waitFor("second page", () -> rows(list) == 21);
		assertTrue(rowTexts(list, 20).contains("时长：1分钟"));
		// With all 21 rows loaded, a further loadMore only shows the end-of-list toast and the
		// count stays at 21.
		loadMore(list);
		waitFor("end of list", () -> "无法加载到更多数据".equals(lastToast()));
		assertEquals(21, rows(list));
		clickRow(list, 0);
		// Returning RESULT_CANCELED from the screen the row started makes the list reload,
		// dropping it back to the first page of 20.
		shadowOf(orders).receiveResult(shadowOf(orders).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		waitFor("first page again", () -> rows(list) == 20);
	}

	@Test
	public void aRowReusedForAnOrderWithoutAvatarShowsTheDefaultAvatar() throws Exception {
		String talker = newUser("小青", "123456");
		String pictured = newUser("阿听", "123456");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4×4 PNG is stored in the thumb bucket and set as this listener's previewPath, so only
		// this user has a picture.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		server().storage().put("qingqing-thumb", "order-avatar.png", png.toByteArray());
		UserPage.editProfile(server(), uidOf(pictured), "previewPath", "order-avatar.png");
		Me.paidOrder(server(), uidOf(talker), uidOf(pictured), 12, 5);
		// The later 15-minute order, with the user who has no picture, sits at row 0, so row 1 is
		// the pictured order.
		Me.paidOrder(server(), uidOf(talker), uidOf(newUser("无图", "123456")), 15, 5);
		XListView list = lists(openOrders(talker).findViewById(android.R.id.content)).get(0);
		waitFor("talker orders", () -> rows(list) == 2);
		View row = row(list, 1);
		ImageView avatar = (ImageView) row.findViewById(R.id.user_avatar);
		// Waits until the picture has replaced the default drawable in row 1.
		waitFor("avatar", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.default_avatar);
		// Rebinding row 1's view to position 0 reuses it for the order without a picture; the
		// avatar must then fall back to the default drawable.
		list.getAdapter().getView(list.getHeaderViewsCount(), row, list);
		assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void appraisalsLoadMoreAfterAFailedPageShowsTheNextPage() {
		String me = newUser("小青", "123456");
		String other = uidOf(newUser("阿听", "123456"));
		// Twenty-one appraisals of this user fill one 20-row page and leave one row for the
		// retried load.
		for (int i = 0; i < 21; i++) {
			Me.appraisedOrder(server(), other, uidOf(me), 15, "4.5", "第" + i + "次");
		}
		click(openMeTab(me).findViewById(R.id.my_info_appraisal_linear));
		XListView list = lists(follow(AppraiseListActivity.class).findViewById(android.R.id.content)).get(0);
		waitFor("first page", () -> rows(list) == 20);
		failPageThenLoadAgain(list, "/appraise/query-list", "网络连接错误，请稍后重试", () -> rows(list) == 21);
	}

	@Test
	public void myAppraisalsListReceivedAndSent() {
		String me = newUser("小青", "123456");
		String other = newUser("阿听", "123456");
		String received = Me.appraisedOrder(server(), uidOf(other), uidOf(me), 15, "4.5", "很耐心");
		String sent = Me.appraisedOrder(server(), uidOf(me), uidOf(other), 20, "2.0", "迟到了");
		click(openMeTab(me).findViewById(R.id.my_info_appraisal_linear));
		AppraiseListActivity appraisals = follow(AppraiseListActivity.class);
		View content = appraisals.findViewById(android.R.id.content);
		XListView receivedList = lists(content).get(0);
		waitFor("received", () -> rows(receivedList) == 1);
		// The received list shows the order number, the text, the score and the other user's name.
		assertTrue(rowTexts(receivedList, 0).containsAll(Arrays.asList("订单号：" + received, "很耐心", "评分：4.5分", "阿听")));
		click(appraisals.findViewById(R.id.appraise_sent));
		// The sent tab's list is the second XListView under the same content view.
		XListView sentList = lists(content).get(1);
		waitFor("sent", () -> rows(sentList) == 1);
		assertTrue(rowTexts(sentList, 0).containsAll(Arrays.asList("订单号：" + sent, "迟到了", "评分：2.0分", "阿听")));
	}

	@Test
	public void shortOrdersAndPaidOrdersOnTheListenerTabOpenNothing() {
		String talker = newUser("小青", "123456");
		String listener = newUser("阿听", "123456");
		// This creates a 9-minute order with this user as talker, and a 15-minute order in which
		// this user is the listener.
		Me.paidOrder(server(), uidOf(talker), uidOf(listener), 9, 5);
		Me.paidOrder(server(), uidOf(listener), uidOf(talker), 15, 5);
		UserOrderListActivity orders = openOrders(talker);
		View content = orders.findViewById(android.R.id.content);
		XListView talkerList = lists(content).get(0);
		waitFor("talker orders", () -> rows(talkerList) == 1);
		// The 9-minute order shows no unappraised label.
		assertFalse(rowTexts(talkerList, 0).contains("未评价"));
		clickRow(talkerList, 0);
		click(orders.findViewById(R.id.listener_order_btn));
		XListView listenerList = lists(content).get(1);
		waitFor("listener orders", () -> rows(listenerList) == 1);
		assertTrue(rowTexts(listenerList, 0).contains("未评价"));
		clickRow(listenerList, 0);
		// Runs the work posted by both taps before checking that neither tap started an activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void appraisalFormRefusesLongTextAndAnOrderAppraisedBefore() {
		String talker = newUser("小青", "123456");
		String listener = newUser("阿听", "123456");
		String orderNo = Me.appraisedOrder(server(), uidOf(talker), uidOf(listener), 12, "5.0", "好");
		// Opening the tab first sets up the saved login and MainActivity; the form is then started
		// directly with the order number.
		openMeTab(talker);
		AppraisalCreateActivity form = open(AppraisalCreateActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AppraisalCreateActivity.class).putExtra("orderNo", orderNo));
		EditText text = (EditText) form.findViewById(R.id.appraisal_create_description_et);
		// The text is 145 characters, one over the 144 limit, and the toast is read without
		// waiting, so the length check runs during the click.
		text.setText(new String(new char[145]).replace('\0', '好'));
		click(form.findViewById(R.id.appraisal_create_btn));
		assertEquals("字数超过了144", lastToast());
		assertFalse(form.isFinishing());
		text.setText("再评一次");
		click(form.findViewById(R.id.appraisal_create_btn));
		// With text inside the limit, the server refuses because the order already has an
		// appraisal.
		waitFor("refusal", () -> "评论失败：该订单已评价".equals(lastToast()));
	}
}
