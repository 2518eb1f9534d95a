/*
 * Checks the moments feature against the test server: the all, followed and hot tabs with paging
 * and caching, publishing with a topic and a picture, likes and the likers screen, comments with
 * replies and deletion, and comment notices over the real-time connection. It also covers the row
 * menu for delete and report, the picture pager, a topic's moments and the user's own moments.
 * openMoments logs in, starts the Pomelo service and waits for the connection and the user's own
 * profile before opening the moments tab. It stores MainActivity in a static field that later
 * steps read. The other helpers find the shown XListView, unwrap header adapters, find rows by
 * content, hand child results back by hand and press dialog buttons. They idle the main looper so
 * the work this triggers runs before the next assertion.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.core.ui.widget.LinearListView.LinearListView;
import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.PomeloPeer;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.activity.ImagePagerActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.moment.activity.CommentListActivity;
import com.priteno.qingqing.moment.activity.CreateCommentActivity;
import com.priteno.qingqing.moment.activity.CreateNewMomentActivity;
import com.priteno.qingqing.moment.activity.FavourListActivity;
import com.priteno.qingqing.moment.activity.MsgListActivity;
import com.priteno.qingqing.moment.activity.TopicActivity;
import com.priteno.qingqing.moment.po.FreshNewsItem;
import com.priteno.qingqing.profile.ProfileListFragment;
import com.valtano.multiimageselector.MultiImageSelectorActivity;

import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.server.Moments;

@RunWith(ServerTestRunner.class)
public class MomentJobsTest {

	/**
	 * Set on each openMoments call and read later, for example to switch bottom tabs or to receive
	 * the editor's result.
	 */
	static MainActivity main;

	static MomentListFragment openMoments(String phone) {
		main = startLoggedIn(phone, "123456", MainActivity.class);
		// Notices and the current-user lookup need the Pomelo service running, so the feed is
		// opened only once both are ready.
		PomeloPeer.runPomeloService();
		waitFor("real-time connection", () -> server().pomelo().isOnline(uidOf(phone)));
		waitFor("own profile", () -> PomeloUtils.getInstance().getCurrentUser(main) != null);
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_bottom_menu);
		// The second bottom-menu item opens the moments tab.
		click(menu.getChildAt(1));
		return (MomentListFragment) main.getActiveFragment();
	}

	/**
	 * Depth-first search for the first XListView that is visible and shown. Subtrees that are not
	 * VISIBLE are skipped, so lists of hidden tabs are ignored.
	 */
	static XListView shownList(View root) {
		if (root instanceof XListView && root.getVisibility() == View.VISIBLE && root.isShown()) {
			return (XListView) root;
		}
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				XListView found = shownList(g.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Strips the header/footer wrapper, so indexes count data items only.
	 */
	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/**
	 * Returns the data index of the first FreshNewsItem with exactly this content, or -1. Other
	 * items, such as the banner's List, are skipped.
	 */
	static int indexOf(ListView list, String content) {
		ListAdapter a = rows(list);
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof FreshNewsItem && content.equals(((FreshNewsItem) item).getTalkExtPojo().getContent())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a new row view from the adapter instead of finding an on-screen child, so it works
	 * for rows that are not laid out.
	 */
	static View row(ListView list, String content) {
		int i = indexOf(list, content);
		assertTrue("row " + content, i >= 0);
		return rows(list).getView(i, null, list);
	}

	static void waitForRow(View root, String content) {
		waitFor(content, () -> shownList(root) != null && indexOf(shownList(root), content) >= 0);
	}

	/**
	 * The last position of the wrapped adapter is the footer. Clicking its content asks for the
	 * next page.
	 */
	static void loadMore(ListView list) {
		ListAdapter a = list.getAdapter();
		click(a.getView(a.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content));
	}

	/**
	 * Hands the child's result code and intent to the parent, then drains the main looper so the
	 * work in onActivityResult runs.
	 */
	static void receiveResult(Activity parent, Intent started, Activity child) {
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickDialogButton(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String newUid(String nickName) {
		return uidOf(newUser(nickName, "123456"));
	}

	@Test
	public void feedLoadsFromServerThenCacheRefreshesOnPullLoadsMoreAndShowsTopicBanner() {
		String author = newUid("阿花");
		// 21 posts fill more than one page. The assertions below show that 翻页动态1 is missing from
		// the first page and arrives with the second.
		for (int i = 1; i <= 21; i++) {
			Moments.postTalk(server(), author, "翻页动态" + i);
		}
		String phone = newUser("小青", "123456");
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "翻页动态21");
		XListView all = shownList(f.getView());
		assertEquals(-1, indexOf(all, "翻页动态1"));
		// The topic banner is a List at data index 2. The click uses position 3 because of the
		// header row.
		waitFor("banner", () -> rows(all).getCount() > 2 && rows(all).getItem(2) instanceof List);
		all.performItemClick(null, 3, 3);

		loadMore(all);
		waitFor("second page", () -> indexOf(all, "翻页动态1") >= 0);
		// Following the author on the server gives the followed tab the same posts.
		server().store().follow(uidOf(phone), author);
		click(f.getView().findViewById(R.id.focus_news_info_tag));
		waitForRow(f.getView(), "翻页动态21");
		click(f.getView().findViewById(R.id.all_news_info_tag));
		// Switching back reloads the all tab to a single page, so there are fewer than 22 rows.
		waitFor("all tab reloaded", () -> rows(all).getCount() < 22);
		assertTrue(indexOf(all, "翻页动态21") >= 0);
		loadMore(all);
		waitFor("its second page", () -> indexOf(all, "翻页动态1") >= 0);
		// A RESULT_OK from the detail screen reloads the feed from page one, and the second page
		// is already gone when the assertion runs.
		f.onActivityResult(MomentListFragment.REQUEST_VIEW_DETAIL, Activity.RESULT_OK, null);
		assertEquals(-1, indexOf(all, "翻页动态1"));
		loadMore(all);
		waitFor("second page after the reload", () -> indexOf(all, "翻页动态1") >= 0);

		String later = "新来的动态";
		Moments.postTalk(server(), author, later);
		// A new MainActivity first shows the cached feed, so the newer post is absent until a
		// refresh.
		MomentListFragment again = openMoments(phone);
		waitForRow(again.getView(), "翻页动态21");
		assertEquals(-1, indexOf(shownList(again.getView()), later));
		shownList(again.getView()).startRefresh();
		waitForRow(again.getView(), later);
		assertEquals(0, indexOf(shownList(again.getView()), later));

		String liked = "大家都赞的动态";
		// One like from another user is enough for the hot tab to list this post.
		String hotId = Moments.postTalk(server(), author, liked);
		Moments.likeTalk(server(), newUid("路人"), hotId);
		click(again.getView().findViewById(R.id.hot_news_info_tag));
		waitForRow(again.getView(), liked);
	}

	/**
	 * Writes a 40×30 JPEG into the public pictures folder so the image picker can list it, and
	 * returns the file's absolute path.
	 */
	static String picture(String name) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	@Test
	public void publishWithEmojiTopicAndPictureAppearsOnTopOfTheFeed() throws Exception {
		String path = picture("moment_pic.jpg");
		String phone = newUser("发布者", "123456");
		MomentListFragment f = openMoments(phone);
		click(f.getView().findViewById(R.id.to_create_new_moment));
		Intent editorIntent = nextStarted(CreateNewMomentActivity.class);
		CreateNewMomentActivity editor = open(CreateNewMomentActivity.class, editorIntent);
		// Empty content is refused with 内容不能为空, and the button stays clickable.
		click(editor.findViewById(R.id.publish_dongtai_btn));
		assertEquals("内容不能为空", lastToast());
		assertTrue(editor.findViewById(R.id.publish_dongtai_btn).isClickable());

		click(editor.findViewById(R.id.menu_topic));
		Intent topicIntent = nextStarted(TopicActivity.class);
		TopicActivity topics = open(TopicActivity.class, topicIntent);
		LinearListView hot = (LinearListView) topics.findViewById(R.id.hot_topic_list);
		waitFor("hot topics", () -> visibleTexts(hot).contains("周末去哪儿"));
		for (int i = 0; i < hot.getChildCount(); i++) {
			if (visibleTexts(hot.getChildAt(i)).contains("周末去哪儿")) {
				click(hot.getChildAt(i));
			}
		}
		// Choosing a topic finishes TopicActivity; its result is then handed to the editor.
		assertTrue(topics.isFinishing());
		receiveResult(editor, topicIntent, topics);

		click(editor.findViewById(R.id.menu_add_pic));
		Intent pickIntent = nextStarted(MultiImageSelectorActivity.class);
		MultiImageSelectorActivity picker = open(MultiImageSelectorActivity.class, pickIntent);
		// In the picker's first content view, child 0 is clicked after the selection and child 1
		// is the image list.
		ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView choices = (ListView) pickerRoot.getChildAt(1);
		for (int i = 0; i < choices.getCount(); i++) {
			// Selects the entry whose item equals the path of the file written above.
			if (path.equals(choices.getItemAtPosition(i))) {
				choices.performItemClick(null, i, i);
			}
		}
		click(pickerRoot.getChildAt(0));
		receiveResult(editor, pickIntent, picker);

		EditText text = (EditText) editor.findViewById(R.id.status_new_content);
		text.getText().insert(0, "好天气😊 ");
		click(editor.findViewById(R.id.publish_dongtai_btn));
		waitFor("published", () -> editor.isFinishing());
		assertEquals("保存成功", lastToast());
		receiveResult(main, editorIntent, editor);
		// The stored content is the typed text followed by the chosen topic in # marks, and it
		// comes first in the feed.
		waitForRow(f.getView(), "好天气😊 #周末去哪儿#");
		assertEquals(0, indexOf(shownList(f.getView()), "好天气😊 #周末去哪儿#"));
		assertEquals(1, ((FreshNewsItem) rows(shownList(f.getView())).getItem(0)).getTalkPicPojosList().size());
	}

	@Test
	public void likeAndUnlikeFromTheFeedAndSeeAllLikers() {
		String author = newUid("被赞的人");
		String content = "求点赞的动态";
		String talkId = Moments.postTalk(server(), author, content);
		for (int i = 0; i < 7; i++) {
			// Seven other users like the post first, so its counter starts at 7.
			Moments.likeTalk(server(), newUid("点赞者" + i), talkId);
		}
		String phone = newUser("我来赞", "123456");
		String me = uidOf(phone);
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), content);
		XListView list = shownList(f.getView());
		View row = row(list, content);
		assertEquals("7", ((TextView) row.findViewById(R.id.favour_btn)).getText().toString());
		click(row.findViewById(R.id.favour_btn));
		// Waits on the server's likers. The row is then rebuilt from the adapter to read the new
		// count.
		waitFor("liked on server", () -> Moments.likers(server(), talkId).contains(me));
		row = row(list, content);
		assertEquals("8", ((TextView) row.findViewById(R.id.favour_btn)).getText().toString());
		click(row.findViewById(R.id.favour_btn));
		waitFor("unliked on server", () -> !Moments.likers(server(), talkId).contains(me));
		row = row(list, content);
		assertEquals("7", ((TextView) row.findViewById(R.id.favour_btn)).getText().toString());

		// The first open of the likers screen gets a 500. It must show the failure toast and leave
		// no loading dialog showing.
		server().failNext("/talk-attitude/query-list-all", 500);
		click(row.findViewById(R.id.more_attitude_btn));
		follow(FavourListActivity.class);
		waitFor("likers refused", () -> "数据加载失败，请返回重新加载".equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(row.findViewById(R.id.more_attitude_btn));
		FavourListActivity likers = follow(FavourListActivity.class);
		GridView grid = (GridView) likers.findViewById(R.id.favorgridview);
		waitFor("likers", () -> grid.getAdapter().getCount() == 7);
		// The first cell holds 点赞者6, the last of the seven to like.
		assertTrue(visibleTexts(grid.getAdapter().getView(0, null, grid)).contains("点赞者6"));
	}

	/**
	 * Clicks at i + 1 because of the list header, idles the looper and follows the
	 * CommentListActivity that was started.
	 */
	static CommentListActivity openDetail(MomentListFragment f, String content) {
		waitForRow(f.getView(), content);
		XListView list = shownList(f.getView());
		int i = indexOf(list, content);
		list.performItemClick(rows(list).getView(i, null, list), i + 1, i + 1);
		shadowOf(Looper.getMainLooper()).idle();
		return follow(CommentListActivity.class);
	}

	static int commentIndex(CommentListActivity detail, String content) {
		ListAdapter a = rows((ListView) detail.findViewById(R.id.comment_list));
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof com.priteno.qingqing.moment.po.CommentItem
					&& content.equals(((com.priteno.qingqing.moment.po.CommentItem) a.getItem(i)).getContent())) {
				return i;
			}
		}
		return -1;
	}

	static void tapComment(CommentListActivity detail, String content) {
		ListView list = (ListView) detail.findViewById(R.id.comment_list);
		int i = commentIndex(detail, content);
		// Uses the same one-row header offset as openDetail.
		list.performItemClick(null, i + 1, i + 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailShowsCommentsAndTakesCommentReplyAndDeletion() {
		String author = newUid("楼主");
		String talkId = Moments.postTalk(server(), author, "来评论吧");
		String other = newUid("路过的");
		Moments.commentTalk(server(), other, talkId, "沙发", null);
		String phone = newUser("评论者", "123456");
		String me = uidOf(phone);
		CommentListActivity detail = openDetail(openMoments(phone), "来评论吧");
		waitFor("comments", () -> commentIndex(detail, "沙发") >= 0);

		EditText input = (EditText) detail.findViewById(R.id.response_edit_text);
		input.setText("写得好");
		click(detail.findViewById(R.id.send_response_btn));
		waitFor("comment listed", () -> commentIndex(detail, "写得好") >= 0);
		// The test server's comment entries read author|addressee|content, and a plain comment has
		// an empty middle part.
		assertTrue(Moments.comments(server(), talkId).contains(me + "||写得好"));

		tapComment(detail, "沙发");
		// Item 0 of another user's comment menu starts a reply and fills the input with 回复 @name
		// :.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("回复 @路过的 :", input.getText().toString());
		input.append("谢谢");
		click(detail.findViewById(R.id.send_response_btn));
		waitFor("reply listed", () -> commentIndex(detail, "谢谢") >= 0);
		assertTrue(Moments.comments(server(), talkId).contains(me + "|" + other + "|谢谢"));

		tapComment(detail, "写得好");
		// For the user's own comment, item 0 leads to a confirm dialog; accepting it deletes the
		// comment here and on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("comment deleted", () -> commentIndex(detail, "写得好") < 0);
		assertFalse(Moments.comments(server(), talkId).contains(me + "||写得好"));

		// The comment button opens CreateCommentActivity, whose send posts a plain comment as
		// well.
		click(detail.findViewById(R.id.comment_btn));
		CreateCommentActivity writer = follow(CreateCommentActivity.class);
		((EditText) writer.findViewById(R.id.comment_content)).setText("另开一页写评论");
		click(writer.findViewById(R.id.menu_send));
		waitFor("sent", () -> writer.isFinishing());
		assertTrue(Moments.comments(server(), talkId).contains(me + "||另开一页写评论"));
	}

	@Test
	public void authorGetsTheCommentNoticeTipThatOpensTheMessageList() {
		String phone = newUser("作者", "123456");
		String me = uidOf(phone);
		String talkId = Moments.postTalk(server(), me, "等评论");
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "等评论");
		String fan = newUid("粉丝");
		Moments.commentTalk(server(), fan, talkId, "来了", null);
		// The notice is sent only once the author is online, so it reaches the open feed.
		waitFor("pomelo online", () -> server().pomelo().isOnline(me));
		Moments.sendCommentNotice(server(), fan, me);
		TextView tip = (TextView) f.getView().findViewById(R.id.un_read_msg_txt);
		// The unread tip must be shown with a count of one.
		waitFor("tip", () -> tip.isShown() && "1条新消息".equals(tip.getText().toString()));
		click(tip);
		MsgListActivity messages = follow(MsgListActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.comment_list);
		waitFor("received comment", () -> rows(list).getCount() == 1);
		assertTrue(visibleTexts(rows(list).getView(0, null, list)).contains("来了"));
		// Position 1 skips the header. Tapping the message opens the detail of its talk.
		list.performItemClick(null, 1, 1);
		assertEquals(talkId, nextStarted(CommentListActivity.class).getStringExtra("talkId"));
	}

	@Test
	public void rowMenuDeletesOwnMomentAndReportsAnothers() {
		String phone = newUser("删举", "123456");
		String me = uidOf(phone);
		String mine = Moments.postTalk(server(), me, "我要删掉的");
		String other = newUid("被举报的");
		String theirs = Moments.postTalk(server(), other, "不当的动态");
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "我要删掉的");
		XListView list = shownList(f.getView());

		click(row(list, "不当的动态").findViewById(R.id.more_operate_btn));
		Dialog menu = ShadowDialog.getLatestDialog();
		// On another user's post the menu offers report but not delete; on the user's own post it
		// is the other way round.
		assertFalse(menu.findViewById(R.id.remove_info_btn).isShown());
		click(menu.findViewById(R.id.report_info_btn));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("reported", () -> "举报成功".equals(lastToast()));
		// The report is recorded exactly once for this user and post.
		assertEquals(1, Moments.tipoffCount(server(), me, theirs));

		click(row(list, "我要删掉的").findViewById(R.id.more_operate_btn));
		menu = ShadowDialog.getLatestDialog();
		assertFalse(menu.findViewById(R.id.report_info_btn).isShown());
		click(menu.findViewById(R.id.remove_info_btn));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("deleted", () -> "删除动态成功".equals(lastToast()));
		assertFalse(Moments.talkExists(server(), mine));
		// By the time the success toast shows, the deleted post is already gone from the list.
		assertEquals(-1, indexOf(list, "我要删掉的"));
	}

	@Test
	public void picturePagerAndMomentsOfATopicAndOfMe() throws Exception {
		String phone = newUser("看话题", "123456");
		String me = uidOf(phone);
		Moments.postTalk(server(), me, "我自己的动态");
		String other = newUid("话题党");
		Moments.postTalk(server(), other, "一起去爬山 #周末去哪儿#");
		Moments.postPictureTalk(server(), other, "三张风景", 3);
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "三张风景");
		ViewGroup grid = (ViewGroup) row(shownList(f.getView()), "三张风景").findViewById(R.id.gallery_grid_layout);
		// Tapping the second thumbnail opens the pager on page 1 of 3.
		click(grid.getChildAt(1));
		ImagePagerActivity pager = follow(ImagePagerActivity.class);
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) pager.findViewById(R.id.pager);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		waitForRow(f.getView(), "一起去爬山 #周末去哪儿#");
		TextView content = (TextView) row(shownList(f.getView()), "一起去爬山 #周末去哪儿#").findViewById(R.id.fresh_news_content);
		// The #topic# text carries a ClickableSpan that opens that topic's moments. The post
		// without the topic must not appear there.
		android.text.style.ClickableSpan[] spans = ((android.text.Spanned) content.getText()).getSpans(0, content.length(), android.text.style.ClickableSpan.class);
		spans[0].onClick(content);
		AllMomenByTopicActivity topic = follow(AllMomenByTopicActivity.class);
		waitForRow(topic.getWindow().getDecorView(), "一起去爬山 #周末去哪儿#");
		assertEquals(-1, indexOf(shownList(topic.getWindow().getDecorView()), "我自己的动态"));

		LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_bottom_menu);
		// The fourth bottom-menu item opens the profile tab on the activity set by the last
		// openMoments.
		click(menu.getChildAt(3));
		ProfileListFragment profile = (ProfileListFragment) main.getActiveFragment();
		click(profile.getView().findViewById(R.id.my_info_moment_linea));
		AllMomenByTopicActivity mine = follow(AllMomenByTopicActivity.class);
		waitForRow(mine.getWindow().getDecorView(), "我自己的动态");
		// The user's own moments hold exactly the one post made for this user.
		assertEquals(1, rows(shownList(mine.getWindow().getDecorView())).getCount());
	}
}
