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

	static MainActivity main;

	static MomentListFragment openMoments(String phone) {
		main = startLoggedIn(phone, "123456", MainActivity.class);
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_bottom_menu);
		click(menu.getChildAt(1));
		return (MomentListFragment) main.getActiveFragment();
	}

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

	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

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

	static View row(ListView list, String content) {
		int i = indexOf(list, content);
		assertTrue("row " + content, i >= 0);
		return rows(list).getView(i, null, list);
	}

	static void waitForRow(View root, String content) {
		waitFor(content, () -> shownList(root) != null && indexOf(shownList(root), content) >= 0);
	}

	static void loadMore(ListView list) {
		ListAdapter a = list.getAdapter();
		click(a.getView(a.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content));
	}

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
		for (int i = 1; i <= 21; i++) {
			Moments.postTalk(server(), author, "翻页动态" + i);
		}
		String phone = newUser("小青", "123456");
		MomentListFragment f = openMoments(phone);
		waitForRow(f.getView(), "翻页动态21");
		XListView all = shownList(f.getView());
		assertEquals(-1, indexOf(all, "翻页动态1"));
		waitFor("banner", () -> rows(all).getCount() > 2 && rows(all).getItem(2) instanceof List);

		loadMore(all);
		waitFor("second page", () -> indexOf(all, "翻页动态1") >= 0);

		String later = "新来的动态";
		Moments.postTalk(server(), author, later);
		MomentListFragment again = openMoments(phone);
		waitForRow(again.getView(), "翻页动态21");
		assertEquals(-1, indexOf(shownList(again.getView()), later));
		shownList(again.getView()).startRefresh();
		waitForRow(again.getView(), later);
		assertEquals(0, indexOf(shownList(again.getView()), later));

		click(again.getView().findViewById(R.id.hot_news_info_tag));
		String liked = "大家都赞的动态";
		String hotId = Moments.postTalk(server(), author, liked);
		Moments.likeTalk(server(), newUid("路人"), hotId);
		shownList(again.getView()).startRefresh();
		waitForRow(again.getView(), liked);
	}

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
		click(editor.findViewById(R.id.publish_dongtai_btn));
		assertEquals("内容不能为空", lastToast());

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
		assertTrue(topics.isFinishing());
		receiveResult(editor, topicIntent, topics);

		click(editor.findViewById(R.id.menu_add_pic));
		Intent pickIntent = nextStarted(MultiImageSelectorActivity.class);
		MultiImageSelectorActivity picker = open(MultiImageSelectorActivity.class, pickIntent);
		ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView choices = (ListView) pickerRoot.getChildAt(1);
		for (int i = 0; i < choices.getCount(); i++) {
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
		waitForRow(f.getView(), "好天气😊 #周末去哪儿#");
		assertEquals(0, indexOf(shownList(f.getView()), "好天气😊 #周末去哪儿#"));
		assertEquals(1, ((FreshNewsItem) rows(shownList(f.getView())).getItem(0)).getTalkPicPojosList().size());
	}
}
