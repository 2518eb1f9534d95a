/*
 * Robolectric tests, run with ServerTestRunner, that drive the moments screens through their real
 * views and check what the server-backed feed, detail, topic, report and message screens show or
 * refuse. Each test creates a fresh user, seeds talks, comments, follows or blocks straight into
 * the server through Moments and the store, opens a screen, clicks views and then waits on toasts,
 * list rows or server state. Failures are injected with server().failNext just before the action
 * whose request they target, so that call's position matters. The progress and
 * failLoadMoreThenLoadItAgain helpers here share one check: a failed page load must stop its
 * spinner, and a second try must fetch the same page.
 */
package com.priteno.qingqing.moment;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.open;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.startLoggedIn;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.moment.MomentJobsTest.clickDialogButton;
import static com.priteno.qingqing.moment.MomentJobsTest.commentIndex;
import static com.priteno.qingqing.moment.MomentJobsTest.indexOf;
import static com.priteno.qingqing.moment.MomentJobsTest.newUid;
import static com.priteno.qingqing.moment.MomentJobsTest.openDetail;
import static com.priteno.qingqing.moment.MomentJobsTest.openMoments;
import static com.priteno.qingqing.moment.MomentJobsTest.receiveResult;
import static com.priteno.qingqing.moment.MomentJobsTest.row;
import static com.priteno.qingqing.moment.MomentJobsTest.shownList;
import static com.priteno.qingqing.moment.MomentJobsTest.tapComment;
import static com.priteno.qingqing.moment.MomentJobsTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.core.ui.widget.LinearListView.LinearListView;
import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.moment.activity.CommentListActivity;
import com.priteno.qingqing.moment.activity.CreateCommentActivity;
import com.priteno.qingqing.moment.activity.CreateNewMomentActivity;
import com.priteno.qingqing.moment.activity.MsgListActivity;
import com.priteno.qingqing.moment.activity.TopicActivity;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.valtano.multiimageselector.MultiImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.server.Moments;

@RunWith(ServerTestRunner.class)
public class MomentRulesTest {

	/**
	 * The followed author's talk is the only one with a like and a comment. The focus tab must
	 * drop the stranger's talk, and the hot tab must rank the liked talk above it.
	 */
	@Test
	public void focusTabHoldsFollowedAuthorsAndHotTabPutsLikedTalksFirst() {
		String phone = newUser("看关注", "123456");
		String me = uidOf(phone);
		String followed = newUid("我关注的");
		String stranger = newUid("陌生人");
		String popular = Moments.postTalk(server(), followed, "关注的人发的");
		Moments.postTalk(server(), stranger, "陌生人发的");
		// The like and the comment both come from the stranger, so the followed author's talk has
		// more activity than the stranger's own talk, which has none.
		Moments.likeTalk(server(), stranger, popular);
		Moments.commentTalk(server(), stranger, popular, "顶", null);
		// The follow is written to the server before the feed opens, so the focus tab's first
		// query already includes it.
		server().store().follow(me, followed);
		MomentListFragment f = openMoments(phone);
		// Waiting for the stranger's row confirms that the default tab has loaded every talk
		// before the tab switches.
		waitForRow(f.getView(), "陌生人发的");

		click(f.getView().findViewById(R.id.focus_news_info_tag));
		waitForRow(f.getView(), "关注的人发的");
		// indexOf returns -1 when no row shows the text.
		assertEquals(-1, indexOf(shownList(f.getView()), "陌生人发的"));

		click(f.getView().findViewById(R.id.hot_news_info_tag));
		waitForRow(f.getView(), "陌生人发的");
		XListView hot = shownList(f.getView());
		assertTrue(indexOf(hot, "关注的人发的") < indexOf(hot, "陌生人发的"));
	}

	/**
	 * A blocked viewer must not see the blocker's talk in the feed, and opening its detail
	 * directly by id must close the screen with an error toast.
	 */
	@Test
	public void talksOfWhoBlockedMeStayHiddenAndTheirDetailIsRefused() {
		String phone = newUser("被拉黑", "123456");
		String me = uidOf(phone);
		String blocker = newUid("拉黑者");
		String hidden = Moments.postTalk(server(), blocker, "你看不到我");
		Moments.postTalk(server(), newUid("普通人"), "大家都能看");
		// The block entry is a single string of the blocker's uid, '>', then the viewer's uid; the
		// test relies on this direction hiding the blocker from the viewer.
		server().store().blocks.add(blocker + ">" + me);
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "大家都能看");
		assertEquals(-1, indexOf(shownList(f.getView()), "你看不到我"));

		// The detail screen is opened by talkId because the feed has no row to tap for the hidden
		// talk.
		CommentListActivity detail = open(CommentListActivity.class,
				new Intent(f.getActivity(), CommentListActivity.class).putExtra("talkId", hidden));
		waitFor("refused", () -> detail.isFinishing());
		assertEquals("数据加载错误", lastToast());
	}

	/**
	 * The row is cached in the feed before the author deletes the talk. Opening it from the cache
	 * must then fail both the comment query and a new comment, and the server must still hold no
	 * comments.
	 */
	@Test
	public void talkDeletedByItsAuthorAfterCachingFailsItsCommentsAndRefusesNewOnes() {
		String phone = newUser("慢一步", "123456");
		String author = newUid("删得快");
		String talkId = Moments.postTalk(server(), author, "马上删除");
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "马上删除");
		Moments.deleteTalk(server(), author, talkId);
		CommentListActivity detail = openDetail(f, "马上删除");
		waitFor("comment list refused", () -> "获取评论失败".equals(lastToast()));
		((EditText) detail.findViewById(R.id.response_edit_text)).setText("还在吗");
		click(detail.findViewById(R.id.send_response_btn));
		waitFor("comment refused", () -> "保存失败".equals(lastToast()));
		assertTrue(Moments.comments(server(), talkId).isEmpty());
	}

	/**
	 * The input holds only spaces, so sending it must give the empty-comment toast. After the user
	 * picks the first dialog item on an existing comment, the same empty send gives the reply
	 * toast instead. The server still holds only the seeded comment.
	 */
	@Test
	public void blankCommentAndBlankReplyAreNotSent() {
		String phone = newUser("空评论", "123456");
		String author = newUid("等回复");
		String talkId = Moments.postTalk(server(), author, "说点什么");
		Moments.commentTalk(server(), author, talkId, "楼主自己先说", null);
		CommentListActivity detail = openDetail(openMoments(phone), "说点什么");
		waitFor("comments", () -> commentIndex(detail, "楼主自己先说") >= 0);
		EditText input = (EditText) detail.findViewById(R.id.response_edit_text);
		input.setText("   ");
		click(detail.findViewById(R.id.send_response_btn));
		assertEquals("评论内容不能为空", lastToast());
		tapComment(detail, "楼主自己先说");
		// Item 0 of the dialog on a tapped comment changes which validation message the next empty
		// send shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(detail.findViewById(R.id.send_response_btn));
		assertEquals("回复内容不能为空", lastToast());
		assertEquals(1, Moments.comments(server(), talkId).size());
	}

	/**
	 * In the topic picker, IME done on an empty search must keep the picker open, while a typed
	 * topic must close it and insert the topic wrapped in '#' into the editor. Reopening the
	 * picker must list that topic among the recent ones.
	 */
	@Test
	public void typedTopicIsReturnedAndKeptAmongRecentTopics() {
		String phone = newUser("自定话题", "123456");
		MomentListFragment f = openMoments(phone);
		click(f.getView().findViewById(R.id.to_create_new_moment));
		CreateNewMomentActivity editor = follow(CreateNewMomentActivity.class);
		click(editor.findViewById(R.id.menu_topic));
		// The started intent is kept so that receiveResult can route the picker's result back to
		// the editor that asked for it.
		Intent topicIntent = nextStarted(TopicActivity.class);
		TopicActivity topics = open(TopicActivity.class, topicIntent);
		EditText search = (EditText) topics.findViewById(R.id.search_bar);
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(!topics.isFinishing());
		search.setText("夜跑");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(topics.isFinishing());
		receiveResult(editor, topicIntent, topics);
		assertEquals("#夜跑#", ((EditText) editor.findViewById(R.id.status_new_content)).getText().toString());

		click(editor.findViewById(R.id.menu_topic));
		TopicActivity again = follow(TopicActivity.class);
		LinearListView recent = (LinearListView) again.findViewById(R.id.recent_topic_list);
		waitFor("recent topic", () -> visibleTexts(recent).contains("夜跑"));
	}

	/**
	 * Reporting the same talk twice through the row's menu must show success first and failure
	 * second, with exactly one report recorded on the server.
	 */
	@Test
	public void secondReportOfTheSameTalkFails() {
		String phone = newUser("较真的", "123456");
		String me = uidOf(phone);
		String talkId = Moments.postTalk(server(), newUid("被举两次"), "举报两次");
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "举报两次");
		// Each pass reopens the row's more-operations dialog and confirms the report, then waits
		// for that pass's expected toast.
		for (String expected : new String[] { "举报成功", "举报失败" }) {
			click(row(shownList(f.getView()), "举报两次").findViewById(R.id.more_operate_btn));
			Dialog menu = ShadowDialog.getLatestDialog();
			click(menu.findViewById(R.id.report_info_btn));
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			waitFor(expected, () -> expected.equals(lastToast()));
		}
		assertEquals(1, Moments.tipoffCount(server(), me, talkId));
	}

	/**
	 * Four comments are seeded. The message list must show only the other user's comment on my
	 * talk and their reply addressed to me. My comment on my own talk and their unaddressed
	 * comment on their own talk are left out.
	 */
	@Test
	public void messageListHoldsOthersCommentsOnMyTalksAndRepliesToMe() {
		String phone = newUser("收消息", "123456");
		String me = uidOf(phone);
		String other = newUid("回我的人");
		String mine = Moments.postTalk(server(), me, "我的动态");
		String theirs = Moments.postTalk(server(), other, "别人的动态");
		Moments.commentTalk(server(), me, mine, "自己评论自己", null);
		Moments.commentTalk(server(), other, mine, "评论你的动态", null);
		// The last argument names the uid being replied to; null makes a plain comment.
		Moments.commentTalk(server(), other, theirs, "回复你", me);
		Moments.commentTalk(server(), other, theirs, "自言自语", null);
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "我的动态");
		// The notice is sent after the feed has loaded, so the unread tip appears and can be
		// clicked to reach the message list.
		Moments.sendCommentNotice(server(), other, me);
		waitFor("tip", () -> f.getView().findViewById(R.id.un_read_msg_txt).isShown());
		click(f.getView().findViewById(R.id.un_read_msg_txt));
		MsgListActivity messages = follow(MsgListActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.comment_list);
		waitFor("messages", () -> MomentJobsTest.rows(list).getCount() == 2);
		// Row 0 holds the reply that was seeded later, and row 1 holds the earlier comment on my
		// talk.
		assertTrue(visibleTexts(MomentJobsTest.rows(list).getView(0, null, list)).contains("回复你"));
		assertTrue(visibleTexts(MomentJobsTest.rows(list).getView(1, null, list)).contains("评论你的动态"));
	}

	@Test
	public void commentNoticeGoesOutWhenMyProfileHasNotLoaded() throws Exception {
		String authorPhone = newUser("楼主", "123456");
		String talkId = Moments.postTalk(server(), uidOf(authorPhone), "资料没加载也能评论");
		String phone = newUser("没资料", "123456");
		// The failure is queued before login, so the profile request made at startup is the one
		// that fails, which leaves getCurrentUser null as asserted.
		server().failNext("/user/query-detail", 500);
		MainActivity main = startLoggedIn(phone, "123456", MainActivity.class);
		PomeloPeer.runPomeloService();
		waitFor("real-time connection", () -> server().pomelo().isOnline(uidOf(phone)));
		assertNull(PomeloUtils.getInstance().getCurrentUser(main));
		// The author's PomeloPeer is closed by try-with-resources even when an assertion fails.
		try (PomeloPeer author = new PomeloPeer(authorPhone)) {
			CommentListActivity detail = open(CommentListActivity.class,
					new Intent(main, CommentListActivity.class).putExtra("talkId", talkId));
			((EditText) detail.findViewById(R.id.response_edit_text)).setText("沙发");
			click(detail.findViewById(R.id.send_response_btn));
			JSONObject notice = author.awaitPush("onTransmitMsg", "createNewComment");
			assertEquals(uidOf(phone), notice.getJSONObject("attributes").getString("userId"));
		}
	}

	/**
	 * Returns the spinner in the header row (position 0) or the footer row (the last position) of
	 * the adapter. For example, one header view, 20 rows and a footer give a count of 22, so the
	 * footer is at position 21.
	 */
	static View progress(ListView list, boolean header) {
		ListAdapter a = list.getAdapter();
		View bar = a.getView(header ? 0 : a.getCount() - 1, null, list);
		return bar.findViewById(header ? R.id.xlistview_header_progressbar : R.id.xlistview_footer_progressbar);
	}

	/**
	 * Fails the next request to path, triggers load-more, and waits for the footer spinner to
	 * hide. It then loads more again and waits for nextPageShown, which proves the failed page was
	 * requested a second time.
	 */
	static void failLoadMoreThenLoadItAgain(ListView list, String path, BooleanSupplier nextPageShown) {
		server().failNext(path, 500);
		MomentJobsTest.loadMore(list);
		waitFor("load-more stopped", () -> progress(list, false).getVisibility() != View.VISIBLE);
		MomentJobsTest.loadMore(list);
		waitFor("the same page asked again", nextPageShown);
	}

	/**
	 * 21 talks, each with one comment, fill one page of 20 plus one more, so the oldest talk and
	 * the 21st message appear only after a load-more. The test covers the feed, my own talks and
	 * the message list in turn.
	 */
	@Test
	public void failedListLoadsStopTheirIndicatorsAndAskForTheSamePageAgain() {
		String phone = newUser("断网翻页", "123456");
		String me = uidOf(phone);
		String other = newUid("断网留言");
		for (int i = 1; i <= 21; i++) {
			Moments.commentTalk(server(), other, Moments.postTalk(server(), me, "断网动态" + i), "断网留言" + i, null);
		}
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "断网动态21");
		XListView feed = shownList(f.getView());
		// A refresh whose request fails must still hide the header spinner.
		server().failNext("/talk/query-list", 500);
		feed.startRefresh();
		waitFor("refresh stopped", () -> progress(feed, true).getVisibility() != View.VISIBLE);
		failLoadMoreThenLoadItAgain(feed, "/talk/query-list", () -> indexOf(feed, "断网动态1") >= 0);

		// The failure is queued before the screen opens, so its first load fails. The loading
		// dialog must close, and a manual refresh then recovers.
		server().failNext("/talk/query-list", 500);
		AllMomenByTopicActivity mine = open(AllMomenByTopicActivity.class, new Intent(f.getActivity(), AllMomenByTopicActivity.class)
				.putExtra("queryType", 1).putExtra("userId", me).putExtra("userName", "断网翻页"));
		waitFor("loading dialog hidden", () -> !ShadowDialog.getLatestDialog().isShowing());
		XListView talks = (XListView) mine.findViewById(R.id.info_list_view);
		talks.startRefresh();
		waitFor("my talks", () -> indexOf(talks, "断网动态21") >= 0);
		failLoadMoreThenLoadItAgain(talks, "/talk/query-list", () -> indexOf(talks, "断网动态1") >= 0);

		// A failed first load of the message list must show the error toast and close the dialog.
		// The refresh then shows 20 messages, and load-more shows the 21st.
		server().failNext("/talk/query-message-list", 500);
		MsgListActivity messages = open(MsgListActivity.class, new Intent(f.getActivity(), MsgListActivity.class));
		waitFor("messages refused", () -> "获取信息错误".equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		XListView inbox = (XListView) messages.findViewById(R.id.comment_list);
		inbox.startRefresh();
		waitFor("messages", () -> MomentJobsTest.rows(inbox).getCount() == 20);
		failLoadMoreThenLoadItAgain(inbox, "/talk/query-message-list", () -> MomentJobsTest.rows(inbox).getCount() == 21);
	}

	/**
	 * 21 comments span two pages. The test checks that an @ mention is not made clickable, that
	 * load-more retries after failing, that a failed send is reported and closes its dialog, that
	 * sending or deleting reloads only the first page, and that a failed send from the separate
	 * writer keeps the writer open.
	 */
	@Test
	public void commentListRestartsAtItsFirstPageAfterSendOrDeleteAndFailedSendsAreReported() {
		String phone = newUser("翻评论", "123456");
		String author = newUid("评论多");
		String talkId = Moments.postTalk(server(), author, "评论很多");
		for (int i = 1; i <= 20; i++) {
			Moments.commentTalk(server(), author, talkId, "第" + i + "条", null);
		}
		Moments.commentTalk(server(), author, talkId, "叫上@小明", null);
		CommentListActivity detail = openDetail(openMoments(phone), "评论很多");
		waitFor("comments", () -> commentIndex(detail, "叫上@小明") >= 0);
		ListView list = (ListView) detail.findViewById(R.id.comment_list);
		TextView text = (TextView) MomentJobsTest.rows(list).getView(commentIndex(detail, "叫上@小明"), null, list).findViewById(R.id.dongtai_content);
		// No ClickableSpan covers the mention text.
		assertEquals(0, ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class).length);
		failLoadMoreThenLoadItAgain(list, "/talk-response/query-list", () -> commentIndex(detail, "第1条") >= 0);

		((EditText) detail.findViewById(R.id.response_edit_text)).setText("断网时评论");
		server().failNext("/talk-response/insert", 500);
		click(detail.findViewById(R.id.send_response_btn));
		waitFor("send refused", () -> "保存失败".equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(detail.findViewById(R.id.send_response_btn));
		waitFor("first page after sending", () -> commentIndex(detail, "断网时评论") >= 0);
		// The oldest comment appears only after another load-more, which shows the send reloaded
		// the first page alone.
		MomentJobsTest.loadMore(list);
		waitFor("second page", () -> commentIndex(detail, "第1条") >= 0);
		tapComment(detail, "断网时评论");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 on my own comment followed by the positive button removes it.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The deleted comment must be gone while the newest seeded comment is back on the reloaded
		// first page.
		waitFor("first page after deleting", () -> commentIndex(detail, "断网时评论") < 0 && commentIndex(detail, "叫上@小明") >= 0);

		click(detail.findViewById(R.id.comment_btn));
		CreateCommentActivity writer = follow(CreateCommentActivity.class);
		((EditText) writer.findViewById(R.id.comment_content)).setText("另开一页断网");
		server().failNext("/talk-response/insert", 500);
		click(writer.findViewById(R.id.menu_send));
		waitFor("writer refused", () -> "保存失败".equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(writer.isFinishing());
	}

	/**
	 * A talk posted after the feed loaded is not cached, and its detail query fails. The send and
	 * comment buttons must then do nothing, so no comment reaches the server.
	 */
	@Test
	public void detailWhoseTalkFailedToLoadIgnoresSendAndComment() {
		String phone = newUser("没加载到", "123456");
		Moments.postTalk(server(), newUid("先发的"), "先发的一条");
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "先发的一条");
		String talkId = Moments.postTalk(server(), newUid("后发的"), "没缓存的一条");
		server().failNext("/talk/query-info", 500);
		CommentListActivity detail = open(CommentListActivity.class,
				new Intent(f.getActivity(), CommentListActivity.class).putExtra("talkId", talkId));
		// The failure is detected through the log tag, because no toast is checked here.
		waitFor("detail failed", () -> !ShadowLog.getLogsForTag("erro").isEmpty());
		((EditText) detail.findViewById(R.id.response_edit_text)).setText("看不到也评论");
		click(detail.findViewById(R.id.send_response_btn));
		click(detail.findViewById(R.id.comment_btn));
		assertTrue(Moments.comments(server(), talkId).isEmpty());
	}

	/**
	 * With a picture attached, a failed upload and then a failed post must each show a toast and
	 * leave publishing possible. The third attempt publishes the moment and closes the editor.
	 */
	@Test
	public void publishingAgainAfterAFailedUploadOrPostSendsTheMoment() throws Exception {
		String path = MomentJobsTest.picture("retry_pic.jpg");
		MomentListFragment f = openMoments(newUser("再发一次", "123456"));
		click(f.getView().findViewById(R.id.to_create_new_moment));
		CreateNewMomentActivity editor = follow(CreateNewMomentActivity.class);
		click(editor.findViewById(R.id.menu_add_pic));
		shadowOf(editor).receiveResult(nextStarted(MultiImageSelectorActivity.class), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(Arrays.asList(path))));
		((EditText) editor.findViewById(R.id.status_new_content)).setText("重发的动态");
		View send = editor.findViewById(R.id.publish_dongtai_btn);
		// A 400 on "/" causes the upload failure toast awaited next, and the send button stays
		// clickable afterwards.
		server().failNext("/", 400);
		click(send);
		waitFor("upload refused", () -> "图片上传失败".equals(lastToast()));
		assertTrue(send.isClickable());
		server().failNext("/talk/insert", 500);
		click(send);
		waitFor("post refused", () -> "保存失败".equals(lastToast()));
		// A failed post must also close its progress dialog, so the third click is not blocked.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(send);
		waitFor("published", () -> editor.isFinishing());
		assertEquals("保存成功", lastToast());
	}
}
