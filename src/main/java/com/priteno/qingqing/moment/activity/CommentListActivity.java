/*
 * Shows one talk together with its comments, and lets the user like it, comment on it, reply to a
 * comment, delete their own talk or comment, and report the talk. The talk id comes from the
 * launching intent. The talk is read from the local database, or fetched from the server when no
 * row is stored. It is kept in localData and placed at index 0 of commentDataList, and comment
 * pages from the server follow it. Every server reply is Base64-decoded and then parsed as JSON
 * carrying a boolean success. Local edits are written back through DbUtils and set dataChanged,
 * which decides whether RESULT_OK is returned when the screen is left.
 */
package com.priteno.qingqing.moment.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.widget.PasteEditText;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.ui.widget.smilePicker.SmileyPicker;
import com.priteno.core.ui.widget.smilePicker.utils.SmileyPickerUtility;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.moment.MomentListFragment;
import com.priteno.qingqing.moment.adapter.CommentItemAdapter;
import com.priteno.qingqing.moment.po.CommentItem;
import com.priteno.qingqing.moment.po.FreshNewsItem;
import com.priteno.qingqing.moment.po.MyAttitudeExtPojo;
import com.priteno.qingqing.moment.po.TalkAttitudeExtPojos;
import com.priteno.qingqing.moment.po.TalkExtPojo;
import com.priteno.qingqing.moment.po.TalkPicPojos;
import com.priteno.qingqing.pomeloClient.PomeloCmdManager;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.valtano.netease.pomelo.DataCallBack;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.SqlInfo;
import com.valtano.xutils.db.table.TableUtils;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 评论列表
 */
@ContentView(R.layout.activity_comment_list_layout)
public class CommentListActivity extends BaseActivity implements XListView.IXListViewListener {

    public static final String TAG = "CommentListActivity";

    /**
     * Created lazily by getHttpUtils and shared by every request here, so the cache expiry that
     * loadCommentHttpData sets on it stays in force for any request sent later.
     */
    private HttpUtils httpUtils;

    /**
     * Created lazily by getDbUtils on first use and reused for every table read and write in this
     * class.
     */
    private DbUtils dbUtils;

    @ViewInject(R.id.edittext_layout)
    private LinearLayout container;

    /**
     * Built in initAdapter over commentDataList and mHandler. Every change to the list must be
     * followed by notifyDataSetChanged for the rows to update.
     */
    private CommentItemAdapter commentListAdapter;

    /**
     * Holds mixed element types. Index 0 is the talk as a FreshNewsItem, and every later index is
     * a CommentItem, so the list is typed as Object. reLoadLocalContentData relies on this layout
     * when it swaps index 0.
     */
    private List<Object> commentDataList = new ArrayList<Object>();

    /**
     * The 1-based page last requested. onLoadMore moves it forward before a request and steps it
     * back on an empty or failed reply. A rebuild sets it to 1.
     */
    private int pageIndex = 1;

    // 表情输入
    @ViewInject(R.id.smiley_picker)
    private SmileyPicker smilePicker;

    // 回复按钮
    @ViewInject(R.id.send_response_btn)
    private ImageButton responseBtn;

    // 发表情按钮
    @ViewInject(R.id.emotion_btn)
    private ImageButton emotionBtn;


    // 回复前缀
    private String reponsePrefix = "";

    /**
     * Id of the commenter being replied to. It is set together with reponsePrefix when Reply is
     * chosen and cleared in updateResponseCount after a send.
     */
    private String responseUserId = "";


    // 回复输入框
    @ViewInject(R.id.response_edit_text)
    private PasteEditText resonpseEditText;


    /**
     * Passed to the smiley picker along with the reply input in onCreate.
     */
    @ViewInject(R.id.root_layout)
    private LinearLayout rootView;

    // 返回按钮
    @ViewInject(R.id.top_menu_back)
    private LinearLayout topBackBtn;

    //评论列表展示控件
    @ViewInject(R.id.comment_list)
    private XListView commentLayoutList;


    /**
     * The talk shown at index 0. getLocalFreshNewsItem can return an item whose TalkExtPojo is
     * null, so code that reads the author first checks for a loaded talk, as loadDatas and
     * onClickListner do.
     */
    private FreshNewsItem localData;

    /**
     * Read from the "talkId" intent extra. It keys every table query and every request made here.
     */
    private String talkId;

    /**
     * Set by each local write (like, unlike, count change, talk removal, sent comment). The back
     * paths read it to decide on RESULT_OK.
     */
    private boolean dataChanged = false;

    // 创建新评论的请求码
    public static final int REQUEST_CREATE_NEW_COMMENT = 1000;


    /**
     * Order matters here. Views are injected before any is used, and loadDatas only starts work.
     * The replies to that work use commentListAdapter, which initAdapter creates right after.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the @ViewInject fields and binds the @OnClick method. Any injected field is null
        // before this call.
        ViewUtils.inject(this);

        talkId = getIntent().getStringExtra("talkId");

        // Either adds the stored talk and starts loading comments, or starts fetching the talk
        // from the server.
        loadDatas();

        initAdapter();

        // The picker starts hidden. The emotion button toggles it later through showSmileyPicker
        // and hideSmileyPicker.
        smilePicker.setVisibility(View.GONE);

        // 初始化表情设置; 设置回复输入框视图
        smilePicker.setEditText(CommentListActivity.this, rootView, resonpseEditText);
    }

    /**
     * Given to CommentItemAdapter at construction. The message's what code picks the action:
     * delete the talk, report it, or toggle the like.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {


                // The ownership check runs when the user confirms, not when the dialog opens. Only
                // the talk's author reaches deleteTalk; anyone else gets a toast.
                case MomentListFragment.REMOVE_INFO_TAG: {
                    // 删除动态
                    showAlertDialog("提示", "确认要删除该动态吗", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (EMChatManager.getInstance().getCurrentUser().equals(localData.getTalkExtPojo().getUserId())) {
                                deleteTalk(localData.getTalkExtPojo().getId());
                            } else {
                                showShortToast("无权做此操作");
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            hideAlertDialog();
                        }
                    }, null);

                    break;
                }
                case MomentListFragment.REPORT_INFO_TAG: {//举报非法的动态信息
                    // Only the report case reads msg.obj. The delete and like cases act on
                    // localData.
                    final FreshNewsItem reportitem = (FreshNewsItem) msg.obj;
                    new AlertDialog.Builder(CommentListActivity.this).setTitle("提示").setMessage("确认举报该动态吗")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reportIllegalTalk(reportitem);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();

                    break;
                }
                // A stored MyAttitudeExtPojo with type 1 marks that the current user already likes
                // the talk, so the same message either removes or adds the like.
                case CommentItemAdapter.MSG_FAVOUR_TAG:

                    if (localData.getMyAttitudeExtPojo() != null && localData.getMyAttitudeExtPojo().getType() == 1) {
                        // 取消赞
                        removeFavourType();
                    } else {
                        // 点赞
                        addFavourType();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Prefers the local database. When no talk row is stored, getMomentDetail fetches it and then
     * loads the comments itself. In both paths the talk is added before any comment, so it lands
     * at index 0.
     */
    private void loadDatas() {
        localData = getLocalFreshNewsItem();
        if (localData == null || localData.getTalkExtPojo() == null) {
            getMomentDetail();
        } else {
            commentDataList.add(localData);
            loadCommentHttpData(0);
        }
    }

    /**
     * 根据id获取动态详情
     */
    private void getMomentDetail() {
        // GET request with the talk id as the "id" query parameter.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("id", talkId);

        getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getMomentDetail(), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A blank decoded body skips all handling, so the list stays empty and the screen
                // stays open.
                String result = EncryptUtil.decryptBASE64(responseInfo.result);

                boolean success = StringUtils.isNotBlank(result);

                try {
                    if (success) {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {
                            JSONObject dataObj = jsonObj.getJSONObject("data");

                            // delFlag true makes the save helpers clear each cached table before
                            // writing this talk's rows. The list is still empty on this path, so
                            // the add puts the talk at index 0.
                            localData = paraseJsonToFreshNewsItemBean(dataObj, true);
                            commentDataList.add(localData);
                            loadCommentHttpData(0);
                        } else {

                            showShortToast("数据加载错误");
                            Log.e(TAG, jsonObj.getString("msg"));

                            // The screen closes because nothing can be shown without the talk.
                            CommentListActivity.this.setResult(RESULT_OK);
                            CommentListActivity.this.finish();
                        }
                    }
                } catch (JSONException e) {

                }

            }

            // Only logs the error. Nothing is shown and the screen stays open with an empty list.
            @Override
            public void onFailure(HttpException error, String msg) {

                Log.e("erro", msg);
            }
        });

    }

    /**
     * Rereads the talk from the database, so counts and likes just saved are shown. When the list
     * is non-empty it replaces index 0 and refreshes. When the list is empty, as after the clear
     * in loadCommentHttpData, it only adds the talk and leaves the refresh to the caller.
     */
    private void reLoadLocalContentData() {
        localData = getLocalFreshNewsItem();

        if (commentDataList.size() > 0) {
            commentDataList.remove(0);
            commentDataList.add(0, localData);
            commentListAdapter.notifyDataSetChanged();
        } else {
            commentDataList.add(localData);
        }
    }

    /**
     * Assembles the talk from four tables, each filtered by talkId. A missing talk row leaves the
     * TalkExtPojo null rather than failing. Only a DbException makes the whole result null.
     */
    private FreshNewsItem getLocalFreshNewsItem() {
        FreshNewsItem fni = null;
        try {
            fni = new FreshNewsItem();

            TalkExtPojo tep = getDbUtils().findFirst(Selector.from(TalkExtPojo.class).where("id", "=", talkId));

            List<TalkPicPojos> tppList = getDbUtils().findAll(Selector.from(TalkPicPojos.class)
                    .where("talkId", "=", talkId));


            List<TalkAttitudeExtPojos> taepList = getDbUtils().findAll(Selector.from(TalkAttitudeExtPojos.class)
                    .where("talkId", "=", talkId));

            MyAttitudeExtPojo maep = getDbUtils().findFirst(Selector.from(MyAttitudeExtPojo.class)
                    .where("talkId", "=", talkId));


            fni.setTalkExtPojo(tep);
            fni.setTalkPicPojosList(tppList);
            fni.setTalkAttitudeList(taepList);
            fni.setMyAttitudeExtPojo(maep);


        } catch (DbException e) {

            e.printStackTrace();
            fni = null;
        }
        return fni;

    }


    /**
     * 初始化adapter
     */
    private void initAdapter() {
        // The adapter shares commentDataList by reference and gets mHandler to post its delete,
        // report and like messages.
        commentListAdapter = new CommentItemAdapter(this, commentDataList, mHandler);
        commentLayoutList.setAdapter(commentListAdapter);

        // This activity is the refresh and load-more listener, so pulls land in onRefresh and
        // onLoadMore.
        commentLayoutList.setXListViewListener(this);
        commentLayoutList.setItemsCanFocus(false);
        commentLayoutList.setRefreshTimeInVisible(true);
        commentLayoutList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        commentLayoutList.setPullRefreshEnable(true);
        commentLayoutList.setPullLoadEnable(true);

        commentLayoutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is shifted down by one before the adapter is asked, so
                // position 1 maps to adapter item 0, the talk. View type 2 is checked so that only
                // comment rows open a menu.
                if (commentListAdapter.getItemViewType(i - 1) == 2) {//点击评论列表，不包括动态信息一项
                    final CommentItem item = (CommentItem) commentListAdapter.getItem(i - 1);
                    // Other users' comments offer Reply (option 0) and profile (option 1). The
                    // user's own comments offer Delete (option 0) and profile (option 1).
                    if (!EMChatManager.getInstance().getCurrentUser().equals(item.getUserId())) {
                        int optionsArrayId = R.array.comment_item_opts;

                        new AlertDialog.Builder(CommentListActivity.this).setItems(optionsArrayId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {//回复
                                    // For a commenter nicknamed Ann, the prefix is "回复 @Ann :".
                                    // The send button later checks that the input still starts
                                    // with it to decide between a reply and a plain comment.
                                    reponsePrefix = "回复 @" + item.getNickName() + " :";
                                    responseUserId = item.getUserId();
                                    resonpseEditText.setText(reponsePrefix);

                                    resonpseEditText.requestFocus();
                                    resonpseEditText.findFocus();
                                    // 回复到更新到最后一个字符后面
                                    resonpseEditText.setSelection(reponsePrefix.length());
                                    ((InputMethodManager) resonpseEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                } else if (which == 1) {//个人信息
                                    Intent i = new Intent(CommentListActivity.this, UserInfoActivity.class);
                                    i.putExtra("userId", item.getUserId());
                                    startActivity(i);
                                }
                            }
                        }).show();

                    } else {
                        // The current user's own comment gets a different option list, whose first
                        // entry deletes.
                        int optionsArrayId = R.array.comment_item_opts01;

                        new AlertDialog.Builder(CommentListActivity.this).setItems(optionsArrayId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {//删除本人的评论
                                    showAlertDialog("提示", "确认删除该评论吗", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // On success deleteComment rebuilds the list from page
                                            // 1, which also refreshes the talk's comment count.
                                            deleteComment(item.getId());
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            hideAlertDialog();
                                        }
                                    }, null);
                                } else if (which == 1) {//个人信息
                                    Intent i = new Intent(CommentListActivity.this, UserInfoActivity.class);
                                    i.putExtra("userId", item.getUserId());
                                    startActivity(i);
                                }
                            }
                        }).show();
                    }
                }
            }

        });
    }

    /**
     * 点击事件
     */
    @OnClick({2131558421, 2131558510, 2131558523, 2131558524, 2131558522})
    private void onClickListner(View v) {
        // One handler serves every bound view, and each branch is picked by comparing the clicked
        // view's id.
        int vId = v.getId();

        // Commenting needs the talk's author, which is unknown until the talk has loaded.
        if ((vId == R.id.comment_btn || vId == R.id.send_response_btn) && (localData == null || localData.getTalkExtPojo() == null)) {
            return;
        }

        // 返回
        if (vId == R.id.top_menu_back) {
            // RESULT_OK is set only when something was changed here, so the caller can tell
            // whether to refresh.
            if (dataChanged) {
                CommentListActivity.this.setResult(RESULT_OK);
            }
            CommentListActivity.this.finish();
        }

        // 创建新的评论
        if (vId == R.id.comment_btn) {
            // The author id is passed along with the talk id. The reason for the early return
            // above is that localData is read here.
            Intent i = new Intent(CommentListActivity.this, CreateCommentActivity.class);
            i.putExtra("talkId", talkId);
            i.putExtra("talkUserId", localData.getTalkExtPojo().getUserId());
            startActivityForResult(i, REQUEST_CREATE_NEW_COMMENT);
        }

        // 查看用户信息
        if (vId == R.id.user_avatar) {
            Intent i = new Intent(CommentListActivity.this, UserInfoActivity.class);
            i.putExtra("userId", localData.getTalkExtPojo().getUserId());
            startActivity(i);
        }

        // 显示表情
        if (vId == R.id.emotion_btn) {
            // Toggles the picker. When opening, it passes whether the soft keyboard is currently
            // showing.
            if (smilePicker.isShown()) {
                hideSmileyPicker(true);
            } else {
                showSmileyPicker(SmileyPickerUtility.isKeyBoardShow(CommentListActivity.this));
            }
        }

        // 发布评论或回复
        if (vId == R.id.send_response_btn) {
            // Hides the picker without bringing the keyboard back, since the text is being sent.
            if (smilePicker.isShown()) {
                hideSmileyPicker(false);
            }

            // A reply is sent only while a prefix is set and the trimmed input still starts with
            // it. If the user erased the prefix, the text goes out as a plain comment.
            if (reponsePrefix != "" && resonpseEditText.getText() != null && resonpseEditText.getText().toString().trim().indexOf(reponsePrefix) == 0) {
                // 回复
                sendComment(localData.getTalkExtPojo().getUserId(), responseUserId);
            } else {
                // 评论
                sendComment(localData.getTalkExtPojo().getUserId(), null);
            }
        }

        // Tapping the input closes an open picker and brings the keyboard back.
        if (vId == R.id.response_edit_text) {
            if (smilePicker.isShown()) {
                hideSmileyPicker(true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Follows the same rule as the top back button: RESULT_OK only when something was changed,
        // then finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dataChanged) {
                CommentListActivity.this.setResult(RESULT_OK);
            }
            CommentListActivity.this.finish();
        }
        // The key event is still passed to the superclass after finish has been called.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 添加点赞
     */
    private void addFavourType() {

        // POST with the talk id, type "1" and the author id. removeFavourType sends only the talk
        // id.
        RequestParams params = new RequestParams();
        params.addBodyParameter("talkId", talkId);
        params.addBodyParameter("type", "1");
        params.addBodyParameter("talkUserId", localData.getTalkExtPojo().getUserId());

        getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().addTalkFavourAttitude(), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {
                            //发送通知
                            if (!CommonUtils.isNullOrEmpty(localData.getTalkExtPojo().getUserId()) && !EMChatManager.getInstance().getCurrentUser().equals(localData.getTalkExtPojo().getUserId())) {
                                PomeloCmdManager.getInstance().createNewComment4Dongtai(CommentListActivity.this, localData.getTalkExtPojo().getUserId(), new DataCallBack() {
                                    @Override
                                    public void responseData(org.json.JSONObject message) {

                                    }
                                });
                            }

                            //更新数据库
                            addMyFavourToLocal();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });

    }

    /**
     * Mirrors a confirmed like in memory and in the database. For example, a count of 4 becomes 5.
     * A MyAttitudeExtPojo of type 1 and an attitude row with the user's avatar are created, each
     * with a random UUID-based id, and all three rows are saved. The talk row at index 0 is then
     * reloaded.
     */
    private void addMyFavourToLocal() {

        int likeCount = localData.getTalkExtPojo().getAttitudeCount();
        likeCount++;

        TalkExtPojo tep = localData.getTalkExtPojo();
        tep.setAttitudeCount(likeCount);

        MyAttitudeExtPojo maep = new MyAttitudeExtPojo();
        maep.setType(1);
        maep.setTalkId(localData.getTalkExtPojo().getId());
        maep.setId("my_attitude_id_" + UUID.randomUUID());


        localData.setMyAttitudeExtPojo(maep);

        TalkAttitudeExtPojos tae = new TalkAttitudeExtPojos();
        tae.setId("user_attitude_id_" + UUID.randomUUID());
        tae.setTalkId(localData.getTalkExtPojo().getId());
        tae.setPreviewPath(PomeloUtils.getInstance().getCurrentUser(this).getUserAvatar());
        tae.setUserId(EMChatManager.getInstance().getCurrentUser());
        tae.setType(1);

        List<TalkAttitudeExtPojos> taeList = localData.getTalkAttitudeList();

        // A list created here is not set back on localData. That is harmless, because
        // reLoadLocalContentData rereads the attitude rows from the database.
        if (taeList == null) {
            taeList = new ArrayList<TalkAttitudeExtPojos>();
        }

        // Inserting at index 0 puts the current user first among the likers in memory.
        taeList.add(0, tae);

        try {
            getDbUtils().saveOrUpdate(tae);
            getDbUtils().saveOrUpdate(maep);
            getDbUtils().saveOrUpdate(tep);
        } catch (DbException e) {
            e.printStackTrace();
        }

        dataChanged = true;
        reLoadLocalContentData();
    }

    /**
     * Replaces the stored comment count with the server's total and marks the data as changed. The
     * caller must reload index 0 to show the new count.
     */
    private void updateCommentCount(int count) {
        TalkExtPojo tep = localData.getTalkExtPojo();
        tep.setResponseCount(count);

        try {
            getDbUtils().saveOrUpdate(tep);
        } catch (DbException e) {
            e.printStackTrace();
        }

        dataChanged = true;
    }

    /**
     * Removes every cached row tied to this talk: the likes, the talk itself (matched by id), its
     * pictures and the user's own attitude (all matched by talkId). deleteTalk calls it only after
     * the server confirms.
     */
    private void removeTalkFromLocal() {
        try {
            String removeTalkAttitudesSql = "delete from " + TableUtils.getTableName(TalkAttitudeExtPojos.class) + " where talkId=?";
            String removeTalkSql = "delete from " + TableUtils.getTableName(TalkExtPojo.class) + " where id=?";
            String removeTalkPicsSql = "delete from " + TableUtils.getTableName(TalkPicPojos.class) + " where talkId=?";
            String removeMyAttitudeExtSql = "delete from " + TableUtils.getTableName(MyAttitudeExtPojo.class) + " where talkId=?";

            getDbUtils().execNonQuery(new SqlInfo(removeTalkAttitudesSql, talkId));
            getDbUtils().execNonQuery(new SqlInfo(removeTalkSql, talkId));
            getDbUtils().execNonQuery(new SqlInfo(removeTalkPicsSql, talkId));
            getDbUtils().execNonQuery(new SqlInfo(removeMyAttitudeExtSql, talkId));
        } catch (DbException e) {
            e.printStackTrace();
        }

        dataChanged = true;
    }

    /**
     * Reverses addMyFavourToLocal. The count drops by one (for example 5 to 4), the stored
     * MyAttitudeExtPojo is deleted, every attitude row for this talk and current user is deleted,
     * and the new count is saved before index 0 is reloaded.
     */
    private void removeMyFavourFromLocal() {

        int likeCount = localData.getTalkExtPojo().getAttitudeCount();
        likeCount--;

        MyAttitudeExtPojo maep = localData.getMyAttitudeExtPojo();

        try {
            getDbUtils().delete(maep);
        } catch (DbException e) {
            e.printStackTrace();
        }


        try {
            String sql = "delete from " + TableUtils.getTableName(TalkAttitudeExtPojos.class) + " where talkId=? and userId=?";
            getDbUtils().execNonQuery(new SqlInfo(sql, localData.getTalkExtPojo().getId(),
                    EMChatManager.getInstance().getCurrentUser()));

            TalkExtPojo tep = localData.getTalkExtPojo();
            tep.setAttitudeCount(likeCount);

            getDbUtils().saveOrUpdate(tep);
        } catch (DbException e) {
            e.printStackTrace();
        }

        dataChanged = true;
        reLoadLocalContentData();
    }


    /**
     * 取消点赞
     */
    private void removeFavourType() {

        // POST with only the talk id. On success removeMyFavourFromLocal updates the local copy.
        RequestParams params = new RequestParams();
        params.addBodyParameter("talkId", talkId);

        getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().removeTalkFavourAttitude(), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {
                            removeMyFavourFromLocal();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    /**
     * Builds the shared client once, with cookies from CookieUtil attached to every request and a
     * 3-second response cache expiry. The expiry is later changed to 10 ms on this same instance
     * by loadCommentHttpData.
     */
    @Override
    protected HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(CommentListActivity.this));
            httpUtils.configCurrentHttpCacheExpiry(3 * 1000);//缓存3秒
        }

        return httpUtils;
    }

    @Override
    protected DbUtils getDbUtils() {
        // Opens the database on first use and reuses it for every later call.
        if (dbUtils == null) {
            dbUtils = DbUtils.create(this);
        }

        return dbUtils;
    }

    // 数据处理

    /***
     * 加载评论列表数据
     */
    private void loadCommentHttpData(final int queryType) {
        // queryType 1 sends the current pageIndex. Any other value sends index 1. For example,
        // after two load-more pulls the request carries pageSize 20 and index 3.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("talkId", talkId);
        // Pages hold 20 comments. index starts at 1 and is kept in pageIndex; a load that
        // rebuilds the list asks for page 1.
        if (queryType != 1) {
            pageIndex = 1;
        }
        params.addQueryStringParameter("pageSize", "20");
        params.addQueryStringParameter("index", "" + pageIndex);

        // 评论数据缓存10毫秒
        getHttpUtils().configCurrentHttpCacheExpiry(10);

        getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getCommentList(), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                hideAlertDialog();

                // Both indicators are stopped whatever started the request, so a refresh, a
                // load-more or a programmatic reload each end the spinner.
                commentLayoutList.stopLoadMore();
                commentLayoutList.stopRefresh();

                String result = EncryptUtil.decryptBASE64(responseInfo.result);

                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {
                            Log.i(TAG, jsonObj.toString());

                            JSONObject jsonData = jsonObj.getJSONObject("data");

                            JSONArray dataRows = jsonData.getJSONArray("rows");

                            // queryType 1 appends the next page to the current list. Any other
                            // value rebuilds the whole list from page 1.
                            if (queryType == 1) {

                                if (dataRows.size() > 0) {
                                    commentDataList.addAll(JsonPluginsUtil.jsonToBeanList(dataRows.toString(), CommentItem.class));
                                    commentListAdapter.notifyDataSetChanged();
                                } else {

                                    // An empty page undoes the increment from onLoadMore. For
                                    // example, an empty page 3 sets pageIndex back to 2, so the
                                    // next pull asks for page 3 again.
                                    pageIndex--;
                                    Toast.makeText(CommentListActivity.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // The order matters. Clear, then save the server total, then
                                // reload the talk from the database so it returns at index 0 with
                                // the new count, then append the comments behind it and refresh
                                // once.
                                commentDataList.clear();
                                //更新评论数量，刷新本地数据
                                int totalCount = jsonData.getInteger("total");

                                updateCommentCount(totalCount);

                                reLoadLocalContentData();

                                commentDataList.addAll(JsonPluginsUtil.jsonToBeanList(dataRows.toString(), CommentItem.class));
                                commentListAdapter.notifyDataSetChanged();
                            }

                        } else {
                            showShortToast("获取评论失败");
                            Log.e(TAG, jsonObj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                commentLayoutList.stopLoadMore();
                commentLayoutList.stopRefresh();
                // Only a load-more steps the page back. A failed rebuild leaves the current list
                // on screen unchanged.
                if (queryType == 1) {
                    pageIndex--;
                }
            }
        });

    }

    /**
     * 动态的举报非法信息
     *
     * @param item 举报的非法信息
     */
    private void reportIllegalTalk(FreshNewsItem item) {

        // POST with the current user as reporter, the talk's author as the reported user, and the
        // talk id, all taken from the item in the message.
        RequestParams params = new RequestParams();
        params.addBodyParameter("reporterId", EMChatManager.getInstance().getCurrentUser());  //举报人Id
        params.addBodyParameter("wrongdoerId", item.getTalkExtPojo().getUserId());  // 被举报人Id
        params.addBodyParameter("talkId", item.getTalkExtPojo().getId());             //动态的Id

        getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().reportIllegalTalk(), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                boolean success = StringUtils.isNotBlank(result);

                try {
                    if (success) {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {
                            Toast.makeText(CommentListActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CommentListActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, jsonObj.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e("erro", msg);
            }
        });
    }

    /***
     *  删除当前登入用户的动态数据
     * @param id 被删除动态的Id
     */
    private void deleteTalk(String id) {
        // POST with the talk id. On success the local rows go first, then RESULT_OK is set
        // whatever dataChanged holds, and the screen closes.
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id);

        getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().deleteTalk(), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                String result = EncryptUtil.decryptBASE64(responseInfo.result);

                boolean success = StringUtils.isNotBlank(result);

                try {
                    if (success) {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {
                            removeTalkFromLocal();

                            showShortToast("删除动态成功");
                            CommentListActivity.this.setResult(RESULT_OK);
                            CommentListActivity.this.finish();
                        } else {
                            showShortToast("删除动态失败");
                            Log.e(TAG, jsonObj.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e("erro", msg);
            }
        });
    }

    /***
     *  删除当前登入用户的评论数据
     * @param id 被删除评论的Id
     */
    private void deleteComment(String id) {
        // POST with the comment id. Success rebuilds the list and count from page 1; a server-side
        // failure shows a toast.
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id);

        getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().deleteSingleComment(), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Stops any running pull indicators, as the comment loader does.
                hideAlertDialog();

                commentLayoutList.stopLoadMore();
                commentLayoutList.stopRefresh();

                String result = EncryptUtil.decryptBASE64(responseInfo.result);

                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {

                            // After deletion the list is rebuilt from the first page, and the
                            // comment count is refreshed with it.
                            loadCommentHttpData(0);
                        } else {
                            showShortToast("删除评论失败");
                            Log.e(TAG, jsonObj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                commentLayoutList.stopLoadMore();
                commentLayoutList.stopRefresh();
            }
        });
    }


    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {

        // loadCommentHttpData also resets the page for this query type.
        pageIndex = 1;

        loadCommentHttpData(0);
    }


    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        // The page is advanced before the request. An empty reply or a failed request steps it
        // back.
        pageIndex++;
        loadCommentHttpData(1);
    }


    /**
     * The flag comes from onClickListner and tells the picker whether to animate.
     */
    private void showSmileyPicker(boolean showAnimation) {
        smilePicker.show(CommentListActivity.this, showAnimation);
    }

    /**
     * Does nothing when the picker is hidden. With showKeyBoard true, the soft keyboard is shown
     * again on the reply input after the picker closes.
     */
    public void hideSmileyPicker(boolean showKeyBoard) {
        if (smilePicker.isShown()) {
            if (showKeyBoard) {
                smilePicker.hide(CommentListActivity.this);
                SmileyPickerUtility.showKeyBoard(resonpseEditText);
            } else {
                smilePicker.hide(CommentListActivity.this);
            }
        }
    }

    /**
     * 发送评论
     * @param talkUserId      动态创建者的Id
     * @param responseUserId  若处于回复状态，该值表示被回复者的Id
     */
    private void sendComment(final String talkUserId, final String responseUserId) {
        // In reply mode the content is the trimmed input after the prefix. Since the caller
        // checked that the prefix sits at index 0, startIndex equals the prefix length, so "回复
        // @Ann :hi" sends "hi". Empty content returns with a toast before any request is sent or
        // any dialog is shown.
        RequestParams params = new RequestParams();
        params.addBodyParameter("talkId", talkId);

        if (!CommonUtils.isNullOrEmpty(responseUserId)) {
            int startIndex = resonpseEditText.getText().toString().trim().indexOf(reponsePrefix) + reponsePrefix.length();

            params.addBodyParameter("respondUserId", responseUserId);
            params.addBodyParameter("content", resonpseEditText.getText().toString().trim().substring(startIndex));

            if (CommonUtils.isNullOrEmpty(resonpseEditText.getText().toString().trim().substring(startIndex))) {
                showShortToast("回复内容不能为空");
                return;
            }
        } else {
            // A plain comment sends the whole trimmed input, with no respondUserId parameter.
            params.addBodyParameter("content", resonpseEditText.getText().toString().trim());

            if (CommonUtils.isNullOrEmpty(resonpseEditText.getText().toString().trim())) {
                showShortToast("评论内容不能为空");
                return;
            }
        }

        params.addBodyParameter("talkUserId", talkUserId);
        // Both the success and the failure callback hide this dialog.
        showProgressDialog("提示", "信息保存中，请稍后...", null);

        getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().saveComment(), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                hideAlertDialog();

                String result = EncryptUtil.decryptBASE64(responseInfo.result);

                boolean success = StringUtils.isNotBlank(result);

                try {
                    if (success) {
                        JSONObject jsonObj = JSON.parseObject(result);

                        if (jsonObj.getBoolean("success")) {
                            showShortToast("保存成功");

                            // 给当前动态的持有者发送一个提醒信息 start ---------------
                            if (!talkUserId.equals(EMChatManager.getInstance().getCurrentUser())) {

                                // Chooses who to notify. If the author is someone else, the target
                                // is the author, or "author||repliedUser" when replying to a third
                                // person. For example, author A, reply to B, sender C gives
                                // "A||B". If the sender is the author, only a replied user is
                                // notified.
                                String target = talkUserId;

                                if (!CommonUtils.isNullOrEmpty(responseUserId) && !responseUserId.equals(talkUserId)) {
                                    target = talkUserId + "||" + responseUserId;
                                }

                                PomeloCmdManager.getInstance().createNewComment4Dongtai(CommentListActivity.this, target, new DataCallBack() {
                                    @Override
                                    public void responseData(org.json.JSONObject message) {

                                    }
                                });
                            } else {
                                if (!CommonUtils.isNullOrEmpty(responseUserId)) {
                                    PomeloCmdManager.getInstance().createNewComment4Dongtai(CommentListActivity.this, responseUserId, new DataCallBack() {
                                        @Override
                                        public void responseData(org.json.JSONObject message) {

                                        }
                                    });
                                }
                            }
                            // 给当前动态的持有者发送一个提醒信息 end ---------------

                            updateResponseCount();
                        } else {
                            showShortToast("保存失败");
                            Log.e(TAG, jsonObj.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                hideAlertDialog();
                showShortToast("保存失败");
            }
        });
    }

    /***
     * 重置回复状态，隐藏软键盘和表情，更新评论数并刷新评论数据
     */
    private void updateResponseCount() {
        // Runs after a confirmed send. The reply state and input are cleared so the next send is a
        // plain comment, and the picker and keyboard are hidden.
        dataChanged = true;

        responseUserId = "";
        reponsePrefix = "";
        resonpseEditText.setText("");

        hideSmileyPicker(false);
        hideKeyboard(resonpseEditText);

        TalkExtPojo tep = localData.getTalkExtPojo();

        int count = tep.getResponseCount();

        // The count goes up locally at once. The loadCommentHttpData(0) call below then rebuilds
        // the list from the first page and replaces the count with the server's total.
        count++;

        tep.setResponseCount(count);

        try {
            getDbUtils().saveOrUpdate(tep);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Rebuilding from page 1 also moves the talk back to index 0, where it is reread from the
        // database with the count just saved.
        loadCommentHttpData(0);
    }


    // 动态数据单元Json 转 实体

    /**
     * 解析动态的数据
     *
     * @param data    动态数据对应的一个json串
     * @param delFlag 标记在更新前需要删除数据表中的所有数据
     * @return
     */
    private FreshNewsItem paraseJsonToFreshNewsItemBean(JSONObject data, boolean delFlag) {
        // Reads the keys talkExtPojo, talkPicPojos, talkAttitudeExtPojos and, when present and
        // non-empty, myAttitudeExtPojo, and builds a FreshNewsItem from them. Each part is also
        // queued for its table. With null data the lists stay empty, so nothing is saved and an
        // empty item is returned.
        FreshNewsItem fni = new FreshNewsItem();

        List<TalkPicPojos> allLocalTalkPicPojosDatas = new ArrayList<TalkPicPojos>();
        List<TalkAttitudeExtPojos> allLocalTalkAttitudeExtPojosDatas = new ArrayList<TalkAttitudeExtPojos>();
        List<TalkExtPojo> allLocalTalkExtPojoDatas = new ArrayList<TalkExtPojo>();
        List<MyAttitudeExtPojo> allLocalMyAttitudeExtPojoDatas = new ArrayList<MyAttitudeExtPojo>();

        if (data != null) {
            TalkExtPojo tep = new TalkExtPojo();

            List<TalkPicPojos> tppList = new ArrayList<TalkPicPojos>();

            List<TalkAttitudeExtPojos> taepList = new ArrayList<TalkAttitudeExtPojos>();

            tep = JsonPluginsUtil.jsonToBean(data.getJSONObject("talkExtPojo").toString(), TalkExtPojo.class);

            // The user's own attitude is optional in the reply, so the item keeps a null
            // MyAttitudeExtPojo when the key is absent or empty.
            if (data.containsKey("myAttitudeExtPojo") && !CommonUtils.isNullOrEmpty(data.getJSONObject("myAttitudeExtPojo"))) {
                MyAttitudeExtPojo maep = JsonPluginsUtil.jsonToBean(data.getJSONObject("myAttitudeExtPojo").toString(), MyAttitudeExtPojo.class);
                fni.setMyAttitudeExtPojo(maep);

                allLocalMyAttitudeExtPojoDatas.add(maep);
            }

            tppList = JsonPluginsUtil.jsonToBeanList(data.getJSONArray("talkPicPojos").toString(), TalkPicPojos.class);

            taepList = JsonPluginsUtil
                    .jsonToBeanList(data.getJSONArray("talkAttitudeExtPojos").toString(), TalkAttitudeExtPojos.class);


            allLocalTalkPicPojosDatas.addAll(tppList);
            allLocalTalkAttitudeExtPojosDatas.addAll(taepList);
            allLocalTalkExtPojoDatas.add(tep);
            // The talk is already in allLocalTalkExtPojoDatas, but the list holds the same object,
            // and saving happens after this line, so the stored row includes the current user id.
            tep.setCurrentUserId(EMChatManager.getInstance().getCurrentUser());
            fni.setTalkExtPojo(tep);
            fni.setTalkPicPojosList(tppList);
            fni.setTalkAttitudeList(taepList);
        }

        // Each helper skips an empty list. A talk with no pictures therefore leaves the picture
        // table untouched, even with delFlag true.
        saveDataToLocal4TalkPics(allLocalTalkPicPojosDatas, delFlag);

        saveDataToLocal4TalkAttitude(allLocalTalkAttitudeExtPojosDatas, delFlag);
        saveDataToLocal4TalkInfos(allLocalTalkExtPojoDatas, delFlag);

        saveDataToLocal4MyAttitudeExtPojo(allLocalMyAttitudeExtPojoDatas, delFlag);
        return fni;
    }

    /**
     * With delFlag true, every row of the picture table is deleted before these rows are written,
     * whichever talk the deleted rows belonged to. saveOrUpdateAll then inserts rows or updates
     * existing ones.
     */
    private void saveDataToLocal4TalkPics(List<TalkPicPojos> tppList, boolean delFlag) {
        if (tppList != null && tppList.size() > 0) {
            try {
                if (delFlag) {
                    getDbUtils().deleteAll(TalkPicPojos.class);
                }

                getDbUtils().saveOrUpdateAll(tppList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for attitude rows: with delFlag true the whole table is cleared first, and only
     * when the list is non-empty.
     */
    private void saveDataToLocal4TalkAttitude(List<TalkAttitudeExtPojos> taepList, boolean delFlag) {
        if (taepList != null && taepList.size() > 0) {

            try {
                if (delFlag) {
                    getDbUtils().deleteAll(TalkAttitudeExtPojos.class);
                }

                getDbUtils().saveOrUpdateAll(taepList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for the talk table. With delFlag true this talk becomes the only stored talk
     * row.
     */
    private void saveDataToLocal4TalkInfos(List<TalkExtPojo> tepList, boolean delFlag) {
        if (tepList != null && tepList.size() > 0) {
            try {
                if (delFlag) {
                    getDbUtils().deleteAll(TalkExtPojo.class);
                }

                getDbUtils().saveOrUpdateAll(tepList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for the user's own attitude. It is written only when the reply carried one, so
     * an absent attitude leaves earlier rows in place.
     */
    private void saveDataToLocal4MyAttitudeExtPojo(List<MyAttitudeExtPojo> myaepList, boolean delFlag) {
        if (myaepList != null && myaepList.size() > 0) {
            try {
                if (delFlag) {
                    getDbUtils().deleteAll(MyAttitudeExtPojo.class);
                }

                getDbUtils().saveOrUpdateAll(myaepList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }
}
