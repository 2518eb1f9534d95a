/*
 * Shows two swipeable pages inside one fragment: recent chat conversations with a search box, and
 * a friends page with follow counts and a paged friend list. The chat page is built from the chat
 * manager's stored conversations plus up to two in-memory entries for apply and system notices,
 * sorted newest first. The plugin given to the constructor supplies the HTTP and database helpers,
 * and it posts to mHandler to make the list reload. The friends page requests counts and list
 * pages over HTTP, Base64-decodes each response, caches totals in shared preferences and saves
 * user rows to the database. Tab clicks and page swipes both go through toggleTabBar, which keeps
 * currentIndex in step with the pager and loads the friend list the first time page 1 is shown.
 */
package com.priteno.qingqing.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.easemob.adapter.ChatAllHistoryAdapter;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.widget.IndexViewPager;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.ui.widget.XListView.IXListViewListener;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.ChatActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.NotifyActivity;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.app.po.BaseNotifyInfo;
import com.priteno.qingqing.pomeloClient.PomeloMsgManager;
import com.priteno.qingqing.record.activity.SystemNotifyActivity;
import com.priteno.qingqing.record.activity.UserListActivity;
import com.priteno.qingqing.record.adapter.UserItemAdapter;
import com.priteno.qingqing.record.adapter.ViewPagerAdapter;
import com.priteno.qingqing.record.po.ApplyNotify;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.util.LogUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * 微聊列表
 * 
 */
@ContentView(R.layout.record_list_layout)
@SuppressLint("NewApi")
public class RecordListFragment extends Fragment implements IXListViewListener {
    /**
     * Preference key for the last pull-to-refresh time, kept as "yyyy-MM-dd HH:mm:ss" text;
     * setRefreshTime both reads and writes it.
     */
    private static final String FRIENDS_LIST_REFRESH_TIME = "friend_list_refresh_time";
    /**
     * Keys for cached counts, written after successful count or list responses and read by
     * initFriendsNum so numbers show before the network answers. Changing a key string makes
     * values stored under the old key unreachable.
     */
    public static final String MY_FANS_NUM = "my_fans_num";
    public static final String MY_FOLLOWER_NUM = "my_follwer_num";
    public static final String MY_FRIENDS_NUM = "my_friends_num";
    /**
     * Source of the shared HTTP and database utilities, of refreshUI, and the receiver of the
     * reload handler; it must be set before onCreateView runs.
     */
    private RecordPluginI recordPlugin;

    /**
     * Adapter over conversationList; refresh changes that list in place rather than replacing it,
     * then notifies this adapter.
     */
    private ChatAllHistoryAdapter historyAdapter;
    @ViewInject(R.id.record_page_viewer)
    private IndexViewPager recordPageViewer;
    @ViewInject(R.id.chat_tab)
    private LinearLayout chatTab;
    @ViewInject(R.id.msg_tab)
    private LinearLayout msgTab;

    private ViewPagerAdapter pagerAdapter;
    private EditText queryEdit;
    private ListView historyListView;
    private InputMethodManager inputMethodManager;
    private ImageButton clearSearch;
    /**
     * Page shown: 0 is chat history, 1 is friends. Set only by toggleTabBar, and read by onResume
     * and onHiddenChanged to decide whether counts are redrawn.
     */
    private int currentIndex = 0;
    /**
     * Guards against overlapping friend-list requests; set true in the request's onStart callback
     * and cleared in both onSuccess and onFailure.
     */
    private boolean isLoading = false;
    /**
     * Makes the first visit to the friends page load list page 1; later visits keep whatever the
     * list holds.
     */
    private boolean friendListIsInitd = false;
    private UserItemAdapter userAdapter;
    private View followingListLinear,followedListLinear;
    private XListView firendsListView;
    /**
     * Backing list of userAdapter; loads replace its contents in place so the adapter keeps seeing
     * the same list object.
     */
    private List<BaseUserInfo> userListData = new ArrayList<BaseUserInfo>();
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();
    private SharedPreferences mShare;
    /**
     * Page number for load-more, starting at 1: onRefresh resets it, onLoadMore increments it
     * before sending, and a failed load-more decrements it again.
     */
    private int pageIndex = 1;
    private TextView follwersNum, fansNum, friendsNum;
    private View noFriendsTipArea, firendsArea;
    /**
     * Last value passed to onHiddenChanged; onResume skips its reloads while this is true.
     */
    private boolean hidden;

    /**
     * Any message, whatever its what or data, reloads the conversation list; the plugin receives
     * this handler in onCreateView and in onHiddenChanged when the fragment becomes visible.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            refresh();
        }
    };

    /**
     * 构造方法，用来初始化RecordPlugin
     * @param rp
     */
    public RecordListFragment(RecordPluginI rp) {
        // The plugin is used in onCreateView, so it must be non-null there or setHandler fails.
        this.recordPlugin = rp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.record_list_layout, null);

        // Fills the @ViewInject fields and binds the @OnClick method from the inflated view; this
        // has to run before initPageViewers, which uses recordPageViewer.
        ViewUtils.inject(this, mView);
        mShare = getActivity().getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE);

        // Page views are built first because initChatHistory uses historyListView and queryEdit,
        // which are looked up on the first page.
        initPageViewers();

        initChatHistory();

        // The handler is registered after the adapter exists, so a reload message arriving later
        // finds historyAdapter set.
        recordPlugin.setHandler(mHandler);

        return mView;
    }

    /**
     * Inflates the chat-history page (list, search box, clear button) and the friends page
     * (counts, empty tip, pull-to-refresh list), wires their listeners and hands both to the
     * pager.
     */
    private void initPageViewers() {
        List<View> viewList = new ArrayList<View>();

        LayoutInflater mInflater = getActivity().getLayoutInflater();
        View v1 = mInflater.inflate(R.layout.conversation_history_list, null);
        View v2 = mInflater.inflate(R.layout.friends_layout, null);

        queryEdit = (EditText) v1.findViewById(R.id.query);
        historyListView = (ListView) v1.findViewById(R.id.list);
        clearSearch = (ImageButton) v1.findViewById(R.id.search_clear);
        followingListLinear = v2.findViewById(R.id.following_list);
        followedListLinear = v2.findViewById(R.id.follow_me_list);
        follwersNum = (TextView) v2.findViewById(R.id.follower_num);
        fansNum = (TextView) v2.findViewById(R.id.fans_num);
        friendsNum = (TextView) v2.findViewById(R.id.friends_num);
        noFriendsTipArea = v2.findViewById(R.id.friends_area_tip);
        firendsArea = v2.findViewById(R.id.friends_list_area);
        firendsListView = (XListView) v2.findViewById(R.id.friends_list_view);
        
        userAdapter = new UserItemAdapter(getActivity(), userListData);
        firendsListView.setAdapter(userAdapter);
        // This fragment receives the list's pull-refresh (onRefresh) and load-more (onLoadMore)
        // calls.
        firendsListView.setXListViewListener(this);
        firendsListView.setItemsCanFocus(false);
        firendsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        firendsListView.setPullRefreshEnable(true);
        firendsListView.setPullLoadEnable(true);
        firendsListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one before indexing userAdapter, so a
                // click reported at position 1 opens the user at index 0.
                BaseUserInfo user = (BaseUserInfo) userAdapter.getItem(position - 1);
                Intent i = new Intent(getActivity(), UserInfoActivity.class);
                i.putExtra("userId", user.getId());
                startActivity(i);
            }
        });
        followingListLinear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), UserListActivity.class);
                // followType 0 comes from the following_list row and 1 from the follow_me_list
                // row; UserListActivity reads this extra.
                i.putExtra("followType", 0);
                startActivity(i);
            }
        });
        followedListLinear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), UserListActivity.class);
                i.putExtra("followType", 1);
                startActivity(i);
            }
        });
        // Page order fixes the indexes used everywhere else: 0 is chat history, 1 is friends.
        viewList.add(v1);
        viewList.add(v2);
        pagerAdapter = new ViewPagerAdapter(viewList);
        recordPageViewer.setAdapter(pagerAdapter);
        recordPageViewer.setCurrentItem(0);
        recordPageViewer.setScanScroll(true);
        recordPageViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // Swipes reach toggleTabBar as well, so tab highlighting, currentIndex and the
                // friend-list first load follow the page the same way as tab clicks.
                toggleTabBar(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    /**
     * Shows the cached follower, fan and friend counts at once; with flag true it also requests
     * fresh counts from the server and overwrites both the cache and the labels. toggleTabBar
     * passes true, onResume and onHiddenChanged pass false for a cache-only redraw.
     */
    private void initFriendsNum(boolean flag) {
        int myFollwerNum = mShare.getInt(MY_FOLLOWER_NUM, 0);
        int myFansNum = mShare.getInt(MY_FANS_NUM, 0);
        int myFriendsNum = mShare.getInt(MY_FRIENDS_NUM, 0);
        follwersNum.setText(String.valueOf(myFollwerNum) + "人");
        fansNum.setText(String.valueOf(myFansNum) + "人");
        friendsNum.setText("好友(" + String.valueOf(myFriendsNum) + "人)");
        // A friend count of zero (the default when nothing is cached) shows the tip area and hides
        // the list area; any positive count does the reverse.
        if (myFriendsNum > 0) {
            noFriendsTipArea.setVisibility(View.GONE);
            firendsArea.setVisibility(View.VISIBLE);
        } else {
            firendsArea.setVisibility(View.GONE);
            noFriendsTipArea.setVisibility(View.VISIBLE);
        }
        RequestParams params = new RequestParams();
        // The server is asked for the counts of the user currently logged in to the chat manager.
        params.addQueryStringParameter("user", EMChatManager.getInstance().getCurrentUser());
        if (flag) {
            
            recordPlugin.getHttpUtils().configCurrentHttpCacheExpiry(1L);
            recordPlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getFriendsNum(), params, new RequestCallBack<String>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // The body arrives Base64-encoded; a blank decoded result is ignored without
                    // any message, leaving the cached numbers on screen.
                    String result = EncryptUtil.decryptBASE64(responseInfo.result);
                    if (StringUtils.isNotBlank(result)) {
                        com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                        if (jsonObj.getBoolean("success")) {
                            // Caching the three counts lets the next cache-only redraw show them;
                            // for example friendCount 3 gives the label with 3 and makes the list
                            // area visible, while 0 shows the tip area.
                            SharedPreferences.Editor edit = mShare.edit();
                            edit.putInt(MY_FOLLOWER_NUM, jsonObj.getJSONObject("data").getIntValue("followCount"));
                            edit.putInt(MY_FANS_NUM, jsonObj.getJSONObject("data").getIntValue("fanCount"));
                            edit.putInt(MY_FRIENDS_NUM, jsonObj.getJSONObject("data").getIntValue("friendCount"));
                            edit.commit();
                            follwersNum.setText(String.valueOf(jsonObj.getJSONObject("data").getIntValue("followCount")) + "人");
                            fansNum.setText(String.valueOf(jsonObj.getJSONObject("data").getIntValue("fanCount")) + "人");
                            friendsNum.setText("好友(" + String.valueOf(jsonObj.getJSONObject("data").getIntValue("friendCount")) + "人)");
                            if (jsonObj.getJSONObject("data").getIntValue("friendCount") > 0) {
                                noFriendsTipArea.setVisibility(View.GONE);
                                firendsArea.setVisibility(View.VISIBLE);
                            } else {
                                firendsArea.setVisibility(View.GONE);
                                noFriendsTipArea.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(getActivity(), "获取用户数错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A failed request is only logged, so the cached counts stay displayed.
                    LogUtils.e(msg);
                }
            });
        }
    }

    /**
     * Bound by ViewUtils.inject; the chat tab maps to page 0 and the message tab to page 1.
     */
    @OnClick({ R.id.chat_tab, R.id.msg_tab })
    private void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.chat_tab) {
            toggleTabBar(0);
        }
        if (vId == R.id.msg_tab) {
            toggleTabBar(1);
        }
    }

    /**
     * Swaps tab backgrounds and text colours, shows the list for the chosen page and moves the
     * pager. For page 1 it refetches counts on every call and loads the first friend page only on
     * the first call.
     */
    private void toggleTabBar(int index) {
        currentIndex = index;
        if (index == 0) {
            msgTab.setBackgroundResource(R.drawable.tab_right_bg);
            TextView twRight = (TextView) msgTab.getChildAt(0);
            twRight.setTextColor(getActivity().getResources().getColor(R.color.white));
            chatTab.setBackgroundResource(R.drawable.tab_selected_left_bg);
            TextView twLeft = (TextView) chatTab.getChildAt(0);
            twLeft.setTextColor(getActivity().getResources().getColor(R.color.color_ff6666));
            historyListView.setVisibility(View.VISIBLE);
            firendsListView.setVisibility(View.GONE);
        } else {
            chatTab.setBackgroundResource(R.drawable.tab_left_bg);
            TextView twLeft = (TextView) chatTab.getChildAt(0);
            twLeft.setTextColor(getActivity().getResources().getColor(R.color.white));
            msgTab.setBackgroundResource(R.drawable.tab_selected_right_bg);
            TextView twRight = (TextView) msgTab.getChildAt(0);
            twRight.setTextColor(getActivity().getResources().getColor(R.color.color_ff6666));
            historyListView.setVisibility(View.GONE);
            firendsListView.setVisibility(View.VISIBLE);
            // Each switch to the friends page requests fresh counts, not only the first one.
            initFriendsNum(true);
            if (!friendListIsInitd) {
                friendListIsInitd = true;
                // Shows the refresh label from the stored time without saving a new one, since
                // this load is not a user pull.
                setRefreshTime(false);
                // Null params make loadUserList build a page-1 request; type 0 replaces the list
                // contents.
                loadUserList(null, 0);
            }
        }
        // When called from onPageSelected the pager is already on this index, so this only matters
        // for tab clicks.
        recordPageViewer.setCurrentItem(index);
    }

    private void initChatHistory() {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Initial fill of the list the adapter is built on; later reloads go through refresh.
        conversationList.addAll(loadConversationsWithRecentChat());
        // 获取item数据
        historyAdapter = new ChatAllHistoryAdapter(getActivity(), 1, conversationList,recordPlugin.getHttpUtils(), recordPlugin.getDbUtils());
        historyListView.setAdapter(historyAdapter);
        final String cantChatWithSelf = getResources().getString(R.string.Cant_chat_with_yourself);
        historyListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The conversation is read from the adapter, the same source the list view draws
                // its rows from.
                EMConversation conversation = historyAdapter.getItem(position);
                final String username = conversation.getUserName();
                // The names "item_apply" and "item_notify" belong to the in-memory entries built
                // by getApplyMsgConversation and getNotifyMsgConversation; they open notice
                // screens instead of a chat.
                if (username.equals(OcApplicationContext.getInstance().getUserName())) {
                    Toast.makeText(getActivity(), cantChatWithSelf, Toast.LENGTH_SHORT).show();
                } else if ("item_apply".equals(username)) {
                    Intent intent = new Intent(getActivity(), NotifyActivity.class);
                    startActivity(intent);// 申请与通知
                } else if ("item_notify".equals(username)) {
                    Intent intent = new Intent(getActivity(), SystemNotifyActivity.class);
                    startActivity(intent);// 系统通知
                } else {
                    // 进入聊天页面，判断是单聊还是群聊
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // ChatActivity receives chatType 3 plus groupId for a chat room, chatType 2
                    // plus groupId for a group, and only userId for a one-to-one chat.
                    if (conversation.isGroup()) {
                        if (conversation.getType() == EMConversationType.ChatRoom) {
                            // it's chat room
                            intent.putExtra("chatType", 3);
                            intent.putExtra("groupId", username);
                        } else {
                            // it's group chat
                            intent.putExtra("chatType", 2);
                            intent.putExtra("groupId", username);
                        }

                    } else {
                        // it's single chat
                        intent.putExtra("userId", username);
                    }
                    startActivity(intent);
                }
            }
        });
        // Long-pressing a row opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(historyListView);

        // Any touch on the list hides the keyboard; returning false lets the list still scroll and
        // receive clicks.
        historyListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });
        String strSearch = getResources().getString(R.string.search);
        queryEdit.setHint(strSearch);
        queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Filtering runs on the keyboard's search action or on a key press. Returning false
                // leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // event is null when the action comes from the soft keyboard; for a hardware
                    // key only the down event filters, so one press runs the filter once rather
                    // than on both down and up.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        historyAdapter.getFilter().filter(v.getText().toString());
                        hideSoftKeyboard();
                    }
                }
                return false;
            }
        });
        queryEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button appears only while the box has text; INVISIBLE keeps its space
                // in the layout so the field does not shift.
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The conversation list is reloaded from the chat manager before the search text
                // is cleared and the keyboard hidden.
                refresh();
                queryEdit.getText().clear();
                hideSoftKeyboard();
            }
        });

    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        // The whole softInputMode value is compared with STATE_HIDDEN, so a mode that combines it
        // with adjust flags does not match and the hide call still runs.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // The window token comes from the focused view; with no focused view nothing is
            // hidden.
            if (getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 获取所有会话
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        // Returns conversations that have at least one message, plus the apply and notify entries
        // when their unread counts are above zero, ordered newest last-message time first.
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // Hashtable methods lock on the table itself, so holding that lock keeps other threads
        // from changing it during this iteration.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // Empty conversations are skipped because they have no last message to take a time
                // from.
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
            // Each pair's key is the entry's last message time, which
            // sortConversationByLastChatTime orders by.
            if (PomeloMsgManager.getInstance().getApplyMsgCount(getActivity()) > 0) {
                sortList.add(new Pair<Long, EMConversation>(getApplyMsgConversation().getLastMessage().getMsgTime(), getApplyMsgConversation()));
            }

            if (PomeloMsgManager.getInstance().getNotifyMsgCount(getActivity()) > 0) {
                sortList.add(new Pair<Long, EMConversation>(getNotifyMsgConversation().getLastMessage().getMsgTime(), getNotifyMsgConversation()));
            }
        }
        // If sorting throws, the trace is printed and the list is returned in the order it was
        // collected.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * Builds an in-memory conversation named "item_apply" holding one text message that describes
     * the newest apply notice, timed by its unixAddTime; with no notice it holds a placeholder
     * text timed now. Query type "0" names the sender, any other value names the receiver.
     */
    private EMConversation getApplyMsgConversation() {
        EMConversation conversation = new EMConversation("item_apply");

        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setReceipt(EMChatManager.getInstance().getCurrentUser());

        // The newest notice is chosen by the unixAddTime column; the same lookup runs again on the
        // next line to get the object.
        if (null != PomeloMsgManager.getInstance().getLatestMsg(getActivity(), ApplyNotify.class, "unixAddTime")) {
            ApplyNotify an = (ApplyNotify) PomeloMsgManager.getInstance().getLatestMsg(getActivity(), ApplyNotify.class, "unixAddTime");
            if ("0".equals(an.getQueryType())) {
                TextMessageBody body = new TextMessageBody(an.getSenderNick() + "发送了一个聊天申请");
                message.addBody(body);
                message.setMsgTime(an.getUnixAddTime());
            } else {
                TextMessageBody body = new TextMessageBody("给" + an.getReceiverNick() + "发送了一个聊天申请");
                message.addBody(body);
                message.setMsgTime(an.getUnixAddTime());
            }
        } else {
            TextMessageBody body = new TextMessageBody("暂无消息");
            message.addBody(body);
            message.setMsgTime(System.currentTimeMillis());
        }
        conversation.addMessage(message);
        // Both in-memory conversations carry the same ext field value.
        conversation.setExtField("sysApplyMsg");
        return conversation;
    }

    /**
     * Builds an in-memory conversation named "item_notify" from the newest system notice by
     * addTime. Follow notices read userNickName, gift notices read userNickName and amount from
     * the notice's JSON attributes, and any other content gets fixed unread text; with no notice a
     * placeholder timed now is used.
     */
    private EMConversation getNotifyMsgConversation() {
        EMConversation conversation = new EMConversation("item_notify");

        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setReceipt(EMChatManager.getInstance().getCurrentUser());

        if (null != PomeloMsgManager.getInstance().getLatestMsg(getActivity(), BaseNotifyInfo.class, "addTime")) {

            BaseNotifyInfo an = (BaseNotifyInfo) PomeloMsgManager.getInstance().getLatestMsg(getActivity(), BaseNotifyInfo.class, "addTime");
            if ("send_follow_msg".equals(an.getMsgContent())) {
                // If the attribute JSON fails to parse, the trace is printed and the message is
                // added with no body and no time set here.
                try {
                    org.json.JSONObject attr = new org.json.JSONObject(an.getMsgAttr());
                    TextMessageBody body = new TextMessageBody(attr.getString("userNickName") + "关注了你");
                    message.addBody(body);
                    message.setMsgTime(an.getUnixTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("send_gift_msg".equals(an.getMsgContent())) {
                try {
                    org.json.JSONObject attr = new org.json.JSONObject(an.getMsgAttr());
                    TextMessageBody body = new TextMessageBody(attr.getString("userNickName") + "赠送给您" + attr.getString("amount") + "倾币");
                    message.addBody(body);
                    message.setMsgTime(an.getUnixTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                TextMessageBody body = new TextMessageBody("未读消息");
                message.addBody(body);
                message.setMsgTime(an.getUnixTime());
            }

        } else {
            TextMessageBody body = new TextMessageBody("暂无消息");
            message.addBody(body);
            message.setMsgTime(System.currentTimeMillis());
        }

        conversation.addMessage(message);
        conversation.setExtField("sysApplyMsg");
        return conversation;
    }

    /**
     * 根据消息的时间排序
     * 
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        // Sorts in descending time order: comparing times 100 and 200 returns 1, so the pair with
        // 200 comes first. Comparing with == and > instead of subtracting avoids long overflow.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                if (con1.first.longValue() == con2.first.longValue()) {
                    return 0;
                } else if (con2.first.longValue() > con1.first.longValue()) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while hidden or while the host's isConflict flag is set; the cast means this
        // fragment expects to live in MainActivity.
        if (!hidden && !((MainActivity) getActivity()).isConflict) {
            if (currentIndex == 1) {
                // Counts are redrawn from the cache only, with no server request, and only when
                // the friends page is current.
                initFriendsNum(false);
            }
             recordPlugin.refreshUI();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu resource supplies the delete_message and delete_conversation items handled
        // below.
        getActivity().getMenuInflater().inflate(R.menu.delete_message, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handled only decides the return value; the deletion below runs for whichever item was
        // picked.
        boolean handled = false;
        boolean deleteMessage = false;
        if (item.getItemId() == R.id.delete_message) {
            // deleteMessage is passed as the third argument of deleteConversation: true for the
            // delete_message item, false for delete_conversation.
            deleteMessage = true;
            handled = true;
        } else if (item.getItemId() == R.id.delete_conversation) {
            deleteMessage = false;
            handled = true;
        }
        // The long-pressed row's position is looked up through the adapter, the same source that
        // produced the row.
        EMConversation tobeDeleteCons = historyAdapter.getItem(((AdapterContextMenuInfo) item.getMenuInfo()).position);

        // The two in-memory entries have no chat conversation behind them, so their stored notices
        // are deleted instead.
        if ("item_apply".equals(tobeDeleteCons.getUserName())) {
            PomeloMsgManager.getInstance().deleteApplyMsgs(getActivity());
        } else if ("item_notify".equals(tobeDeleteCons.getUserName())) {
            PomeloMsgManager.getInstance().deleteAllNoitfyMsgs(getActivity());
        } else {
            // 删除此会话
            EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup(), deleteMessage);

        }
        // The entry is removed from the adapter directly rather than by reloading, then the plugin
        // is told to update its UI.
        historyAdapter.remove(tobeDeleteCons);
        historyAdapter.notifyDataSetChanged();
         recordPlugin.refreshUI();
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * 刷新ui
     */
    private void refresh() {
        // Clears and refills conversationList in place; the null check covers a reload that
        // arrives before initChatHistory has built the adapter.
        conversationList.clear();
        conversationList.addAll(loadConversationsWithRecentChat());
        if (historyAdapter != null)
            historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // The label shows the time since the previous refresh, and then the current time is stored
        // for the next pull.
        setRefreshTime(true);
        pageIndex = 1;
        // Null params load page 1 with type 0, which replaces the whole list.
        loadUserList(null, 0);
    }

    @Override
    public void onLoadMore() {
        // Nothing is sent while a load is running, so pageIndex is not advanced for a request that
        // never goes out. For example after page 1, a load-more sends index 2, and if it fails
        // pageIndex returns to 1.
        if (!isLoading) {
            pageIndex++;
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("pageSize", "20");
            params.addQueryStringParameter("index", "" + pageIndex);
            // A non-empty search box narrows the list by userName, matching the default request in
            // loadUserList.
            if (!CommonUtils.isNullOrEmpty(queryEdit.getText().toString())) {
                params.addQueryStringParameter("userName", queryEdit.getText().toString());
            }
            params.addQueryStringParameter("user", EMChatManager.getInstance().getCurrentUser());
            loadUserList(params, 1);
        }
    }

    /**
     * 加载用户列表
     * @param params
     * @param type
     */
    private void loadUserList(RequestParams params, final int type) {
        // type 0 replaces userListData with the returned page and type 1 appends it. Null params
        // build a page-1 request of 20 for the current user; isLoading is set in onStart, not
        // here.
        if (!isLoading) {
            if (null == params) {
                params = new RequestParams();
                params.addQueryStringParameter("pageSize", "20");
                params.addQueryStringParameter("index", "1");
                if (!CommonUtils.isNullOrEmpty(queryEdit.getText().toString())) {
                    // 如果搜索框有内容，查询关键字
                    params.addQueryStringParameter("userName", queryEdit.getText().toString());
                }
                params.addQueryStringParameter("user", EMChatManager.getInstance().getCurrentUser());
            }
            // The sort order is added to every request, whether the params were built here or
            // passed in by onLoadMore.
            params.addQueryStringParameter("orderString", "addTime.desc");
            recordPlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getFriendList(), params, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    isLoading = true;
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    isLoading = false;
                    // Both indicators are stopped because this response may answer either a
                    // pull-refresh or a load-more.
                    firendsListView.stopRefresh();
                    firendsListView.stopLoadMore();
                    String result = EncryptUtil.decryptBASE64(responseInfo.result);
                    if (StringUtils.isNotBlank(result)) {
                        com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                        if (jsonObj.getBoolean("success")) {
                            com.alibaba.fastjson.JSONObject data = jsonObj.getJSONObject("data");
                            com.alibaba.fastjson.JSONArray dataRows = data.getJSONArray("rows");
                            SharedPreferences.Editor edit = mShare.edit();
                            // The list response's total replaces the cached friend count and its
                            // label, keeping them in step with the list.
                            edit.putInt(MY_FRIENDS_NUM, data.getIntValue("total"));
                            edit.commit();
                            friendsNum.setText("好友(" + data.getIntValue("total") + "人)");
                            // An empty page on load-more shows a last-page toast and leaves the
                            // list unchanged.
                            if (type == 1) {
                                if (dataRows.size() > 0) {
                                    // The new rows go after the existing ones: with 20 users shown
                                    // and 20 rows returned, listSize is 20 and the list becomes
                                    // 40.
                                    List<BaseUserInfo> tempList = new ArrayList<BaseUserInfo>();
                                    tempList.addAll(userListData);
                                    int listSize = 0;
                                    if (tempList.size() > 0) {
                                        listSize = tempList.size();
                                    }
                                    tempList.addAll(listSize, saveUserListToLocal(dataRows));
                                    userListData.clear();
                                    userListData.addAll(tempList);
                                    userAdapter.notifyDataSetChanged();
                                    tempList.clear();
                                } else {
                                    Toast.makeText(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // A type-0 load replaces every entry, so rows from earlier pages
                                // are dropped.
                                List<BaseUserInfo> dataList = saveUserListToLocal(dataRows);
                                userListData.clear();
                                userListData.addAll(dataList);
                                userAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // On failure the busy flag is cleared, a load-more gives its page number back,
                    // and both indicators stop.
                    LogUtils.e(error.toString());
                    LogUtils.e(msg);
                    isLoading = false;
                    if (type == 1) {
                        pageIndex--;
                    }
                    firendsListView.stopRefresh();
                    firendsListView.stopLoadMore();
                    Toast.makeText(getActivity(), "网络连接错误", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Maps each row to a BaseUserInfo, taking addTime.time, the peer age, avatar, nick, sex and
     * description, and the id from "follow", then saves them all to the database. A null or empty
     * array returns an empty list with no database write; a database failure is printed and the
     * list is still returned.
     */
    private List<BaseUserInfo> saveUserListToLocal(com.alibaba.fastjson.JSONArray dataArray) {
        List<BaseUserInfo> userList = new ArrayList<BaseUserInfo>();
        if (dataArray != null && dataArray.size() > 0) {
            for (int i = 0; i < dataArray.size(); i++) {
                BaseUserInfo userInfo = new BaseUserInfo();
                userInfo.setAddTime(dataArray.getJSONObject(i).getJSONObject("addTime").getString("time"));
                userInfo.setAge(dataArray.getJSONObject(i).getString("peerAge"));
                userInfo.setUserAvatar(dataArray.getJSONObject(i).getString("peerAvatar"));
                userInfo.setNick(dataArray.getJSONObject(i).getString("peerNick"));
                userInfo.setSex(dataArray.getJSONObject(i).getString("peerSex"));
                userInfo.setDesc(dataArray.getJSONObject(i).getString("peerDesp"));
                userInfo.setId(dataArray.getJSONObject(i).getString("follow"));
                userList.add(userInfo);
            }
            try {
                DbUtils.create(getActivity()).saveOrUpdateAll(userList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return userList;
    }

    /**
     * Shows the label for the stored refresh time, or fixed text when none is stored; with flag
     * true it then stores the current time. Because display comes first, the label always reflects
     * the previous refresh.
     */
    private void setRefreshTime(boolean flag) {
        String refreshTime = mShare.getString(FRIENDS_LIST_REFRESH_TIME, "");
        if (StringUtils.isNotEmpty(refreshTime) && StringUtils.isNotBlank(refreshTime)) {
            firendsListView.setRefreshTime(IntervalUtil.getInterval(refreshTime, true));
        } else {
            firendsListView.setRefreshTime("刚刚");
        }
        if (flag) {
            // Stored as "yyyy-MM-dd HH:mm:ss" text, which is what getInterval receives on the next
            // call.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Editor editor = mShare.edit();
            editor.putString(FRIENDS_LIST_REFRESH_TIME, df.format(new Date()));
            editor.commit();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Kept so onResume can skip its reloads while the fragment is hidden.
        this.hidden = hidden;
        // Becoming visible reloads the chat list, redraws and re-registers the reload handler.
        // Becoming hidden unregisters it, so plugin messages stop reloading this list.
        if (!hidden) {
            refresh();
            // As in onResume, counts are redrawn from the cache only and only when the friends
            // page is current.
            if (currentIndex == 1) {
                initFriendsNum(false);
            }
             recordPlugin.refreshUI();
            recordPlugin.setHandler(mHandler);
        } else {
            recordPlugin.setHandler(null);
        }
    }
}
