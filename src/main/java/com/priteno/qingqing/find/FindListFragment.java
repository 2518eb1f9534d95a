/*
 * Shows a pull-to-refresh list of other users with an image carousel above it, and caches what it
 * shows in a local database through DbUtils. onCreateView gets the database, the preferences and
 * the carousel request going. onViewCreated injects the views, builds the adapter over four
 * parallel lists (users, tags, media, locations), fills them from the cache or starts a refresh,
 * and then checks the city/province data version. Pull refresh and load more call getData with a
 * page index, and each server reply is Base64-decoded into JSON with a success flag. A refresh
 * replaces the lists and rewrites the cache, while load more appends a page. The carousel callback
 * uses userListAdapter, which is only assigned in onViewCreated.
 */
package com.priteno.qingqing.find;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.RadarSearchActivity;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.app.po.StatuItem;
import com.priteno.qingqing.find.activity.FindChooseActivity;
import com.priteno.qingqing.find.activity.RecommendActivity;
import com.priteno.qingqing.find.adapter.ChooseUserListAdapter;
import com.priteno.qingqing.find.po.AreaCityPojo;
import com.priteno.qingqing.find.po.AreaProvince;
import com.priteno.qingqing.find.po.AreaVersionPojo;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.profile.adapter.CycleViewAdapter;
import com.priteno.qingqing.profile.po.RecommendPojo;
import com.priteno.qingqing.profile.po.TagPojo;
import com.priteno.qingqing.profile.po.UserDetailPojo;
import com.priteno.qingqing.profile.po.UserLocationPojo;
import com.priteno.qingqing.profile.po.UserMediaPojo;
import com.priteno.qingqing.profile.widget.CycleView;
import com.squareup.picasso.Picasso;
import com.valtano.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the XListView refresh and load-more callbacks and row clicks. Every path that changes
 * the four list fields adds exactly one entry per user to each of them, so row i of the adapter
 * can read element i from all four.
 */
@ContentView(R.layout.find_layout)
@SuppressLint("ValidFragment")
public class FindListFragment extends Fragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    /**
     * Opened in onCreateView and read and written only by setRefreshTime, which keeps the last
     * refresh time here.
     */
    private SharedPreferences mShare;

    /**
     * The same list object is handed to the adapter in onViewCreated. Updates therefore use
     * clear/addAll instead of reassignment, followed by notifyDataSetChanged, so the adapter keeps
     * seeing the current list.
     */
    private List<UserDetailPojo> data = new ArrayList<UserDetailPojo>();
    /**
     * One tag array per user, at the same index as the user in data.
     */
    private List<JSONArray> tagData = new ArrayList<JSONArray>();
    /**
     * One media array per user, at the same index as the user in data.
     */
    private List<JSONArray> mediaData = new ArrayList<JSONArray>();
    /**
     * One location per user; a user without a location still gets an empty UserLocationPojo from
     * the server paths.
     */
    private List<UserLocationPojo> locData = new ArrayList<UserLocationPojo>();

    /**
     * Filter values stay empty strings until FindChooseActivity returns a result, and getData
     * sends them as query parameters on every request.
     */
    private String selectedSex = "";
    private String selectedAge = "";
    private String constellation = "";
    private String selectedCity = "";
    /**
     * A 1-based page number. onRefresh and a filter result reset it to 1, and onLoadMore
     * increments it before requesting. A failed load more decrements it again, so if page 3 fails
     * the index goes back to 2 and the next load more asks for 3 again.
     */
    private int index = 1;
    private String pageSize = "20";
    private List<StatuItem> statuDataList = new ArrayList<>();

    /**
     * Filled by ViewUtils.inject in onViewCreated and null before that call.
     */
    @ViewInject(R.id.choose_user_list)
    private XListView userList;
    /**
     * Created in onViewCreated. It also holds the carousel views, through setCycleListView, and
     * exposes the carousel pager, through getCycleItemView, which the image click handler uses.
     */
    private ChooseUserListAdapter userListAdapter;

    @ViewInject(R.id.top_menu_ok)
    private LinearLayout okBtn;

    @ViewInject(R.id.top_menu_choose)
    private LinearLayout chooseLinea;

    @ViewInject(R.id.top_menu_online_chat)
    private LinearLayout onlineChatBtn;

    /**
     * Hidden as soon as any getData response arrives, whether it succeeded or failed.
     */
    @ViewInject(R.id.page_progressbar)
    private ProgressBarCircularIndeterminate pagePrgoressBar;

    /**
     * Reassigned from the plugin at the start of each getData call.
     */
    private HttpUtils httpUtils;

    /**
     * Request code for FindChooseActivity, matched in onActivityResult.
     */
    public static final int TO_CHOOSE_REQUEST = 1;
    /**
     * Preference key whose value is written as "yyyy-MM-dd HH:mm:ss".
     */
    private static final String FIND_LIST_REFRESH_TIME = "find_list_refresh_time";

    /**
     * Taken from the plugin in onCreateView; every cache read and write goes through it, including
     * those in StoreAreaDataTask on a background thread.
     */
    private DbUtils db;

    /**
     * Supplies both the HttpUtils and the DbUtils instances used throughout this class.
     */
    private FindPluginI findPlugin;
    private View rootView;

    //轮播图片
    private CycleView cyclePage;
    /**
     * Holds the loop index only while the carousel is being built; the Picasso call reads it in
     * the same iteration.
     */
    private int cycleIndex;
    /**
     * Replaced on each successful carousel response. Its order matches listViews, so a pager
     * position indexes both.
     */
    List<RecommendPojo> recommendPojoList;

    /**
     * Cleared at the start of each carousel response and refilled with one ImageView per
     * recommendation.
     */
    private List<View> listViews = new ArrayList<>(); // 图片集合
    CycleViewAdapter adapter = new CycleViewAdapter(getActivity(),listViews);

    /**
     * Taking the plugin through a constructor is what the ValidFragment lint suppression on the
     * class covers, since lint expects fragments to have only a no-argument constructor.
     */
    public FindListFragment(FindPluginI findPlugin) {
        this.findPlugin = findPlugin;

    }

    /**
     * Inflates the layout and prepares the database and preferences, then starts the carousel
     * request. View injection happens later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.find_layout, null);
        // This must be set before onViewCreated runs, because loadLocalData queries it there.
        this.db = findPlugin.getDbUtils();

        // Needed by setRefreshTime, which onRefresh calls.
        mShare = getActivity().getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE);


        //获取轮播图数据
        initCyclePage();
        return mView;
    }

    /**
     * GETs the recommendation list, decodes it from Base64 and parses {success, data:[...]}. It
     * builds one clickable ImageView per item and hands the views to the adapter. It runs on
     * create and on every pull refresh, and any parse exception or request failure is silently
     * ignored.
     */
    private void initCyclePage() {
        findPlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryRecommend(),

                null,

                new RequestCallBack<String>() {
                    @Override

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        /*Decryption*/
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        Log.i("response", result);
                        // Each call rebuilds the carousel from scratch, so images from a previous
                        // refresh do not accumulate.
                        listViews.clear();
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                                // getBoolean returns a Boolean. If "success" is missing, unboxing
                                // it throws a NullPointerException, which the catch below absorbs.
                                if (jsonObj.getBoolean("success")) {

                                    com.alibaba.fastjson.JSONArray dataArray = jsonObj.getJSONArray("data");
                                    // The JSON array is turned back into a string so
                                    // JsonPluginsUtil can map each element to a RecommendPojo.
                                    recommendPojoList = JsonPluginsUtil.jsonToBeanList(dataArray.toJSONString(), RecommendPojo.class);
                                    for (int i = 0; i < recommendPojoList.size(); i++) {

                                        cycleIndex = i;

                                        ImageView imageView = new ImageView(getActivity());
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Every image shares this listener and reads the
                                                // pager's current position instead of capturing i.
                                                // The position indexes recommendPojoList because
                                                // listViews was built in the same order.
                                                RecommendPojo recommendPojo = recommendPojoList.get(userListAdapter.getCycleItemView().getCurrentItem());
                                                // The two keys are checked independently, so an item
                                                // carrying both "path" and "topicName" starts
                                                // RecommendActivity and then
                                                // AllMomenByTopicActivity.
                                                if (recommendPojo.getAttribute().containsKey("path")) {
                                                    String uri = recommendPojo.getAttribute().getString("path");
                                                    Intent intent = new Intent(getActivity(), RecommendActivity.class);
                                                    intent.putExtra("path", uri);
                                                    startActivity(intent);
                                                }
                                                if (recommendPojo.getAttribute().containsKey("topicName")) {
                                                    // The value under "topicName" is forwarded under the
                                                    // same extra name.
                                                    String topicId = recommendPojo.getAttribute().getString("topicName");
                                                    Intent intent = new Intent(getActivity(), AllMomenByTopicActivity.class);
                                                    intent.putExtra("topicName", topicId);
                                                    startActivity(intent);
                                                }


                                            }
                                        });
                                        // Picasso loads the image asynchronously and shows
                                        // default_avatar until it arrives. RGB_565 uses 2 bytes
                                        // per pixel instead of 4 for ARGB_8888.
                                        Picasso.with(getActivity())
                                                .load(recommendPojoList.get(cycleIndex).getPath())
                                                .placeholder(R.drawable.default_avatar)
                                                .config(Bitmap.Config.RGB_565)
                                                .into(imageView);

                                        // CENTER_CROP fills the page and crops whatever overflows,
                                        // so images of any aspect ratio look uniform.
                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


                                        listViews.add(imageView);
                                    }
                                    // The adapter gets the views only after the loop, once every
                                    // image has been created.
                                    userListAdapter.setCycleListView(listViews);
                                }
                            } catch (Exception ex) {
                            }
                        }

                    }

                    // A failed request leaves the carousel as it was.
                    @Override

                    public void onFailure(HttpException error, String msg) {
                    }

                });
    }

    /**
     * Injection comes first because every following line uses userList. The adapter wraps the four
     * parallel lists, and both pull directions are enabled. The cache is shown before the area
     * data is checked.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without this call userList stays null and the next lines throw.
        ViewUtils.inject(this);
        userListAdapter = new ChooseUserListAdapter(getActivity(), data, tagData, mediaData, locData);
        userList.setAdapter(userListAdapter);
        userList.setXListViewListener(this);
        // Keeps row children from taking focus, so taps on a row reach onItemClick.
        userList.setItemsCanFocus(false);
        userList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        userList.setPullRefreshEnable(true);
        userList.setPullLoadEnable(true);
        userList.setOnItemClickListener(this);
        // Cached users appear immediately, and an empty cache starts a refresh instead.
        loadLocalData();
        // Checks whether the stored city/province data matches the server's version.
        loadAreaData();
    }

    /**
     * 加载城市地区数据
     */
    private void loadAreaData() {
        // The first of two requests. Only the version is fetched here, and the full area list is
        // downloaded only when that version differs from the stored one.
        findPlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAreaVersion(),

                null,

                new RequestCallBack<String>() {
                    @Override

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        /*Decryption*/
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        Log.i("response", result);
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {

                                    // Reads data.version. A missing "data" object throws inside
                                    // the try, and the exception is swallowed.
                                    String version = jsonObj.getJSONObject("data").getString("version");
                                    loadHttpAreaData(version);
                                }
                            } catch (Exception ex) {
                            }
                        }

                    }

                    @Override

                    public void onFailure(HttpException error, String msg) {
                        // A failed version check only logs, and the stored area data stays as it
                        // is.
                        Log.e("start", "err");
                    }

                });
    }

    /**
     * 加载最新地区数据
     *
     * @param version
     */
    protected void loadHttpAreaData(String version) {
        // Only one AreaVersionPojo row exists, because loadAreaDetailData deletes all rows before
        // saving, so findFirst reads that row. For example, with "3" stored and "3" from the
        // server nothing is fetched, while "4" from the server triggers a download. An empty table
        // also triggers a download.
        try {
            AreaVersionPojo areaVersion = db.findFirst(AreaVersionPojo.class);
            if (areaVersion == null || !areaVersion.getVersion().equals(version)) {
                loadAreaDetailData(version);
            }


        } catch (DbException e) {
            e.printStackTrace();
        }


    }

    /**
     * 加载网络地区数据
     */
    private void loadAreaDetailData(final String version) {
        // Downloads data.cityList and data.provinceList, maps them to pojos and stores them
        // through StoreAreaDataTask. It then replaces the stored version with the one passed in.
        findPlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAreaList(),

                null,

                new RequestCallBack<String>() {
                    @Override

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        /*Decryption*/
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        Log.i("response", result);
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    com.alibaba.fastjson.JSONObject data = jsonObj.getJSONObject("data");
                                    com.alibaba.fastjson.JSONArray cityArray = data.getJSONArray("cityList");
                                    com.alibaba.fastjson.JSONArray provinceArray = data.getJSONArray("provinceList");

                                    List<AreaCityPojo> cityList = JsonPluginsUtil.jsonToBeanList(cityArray.toJSONString(), AreaCityPojo.class);
                                    List<AreaProvince> provinceList = JsonPluginsUtil.jsonToBeanList(provinceArray.toJSONString(), AreaProvince.class);

                                    // The task runs off the UI thread and handles its own
                                    // DbException, so the catch here does not see failures inside
                                    // the task.
                                    StoreAreaDataTask st = new StoreAreaDataTask(cityList, provinceList);
                                    st.execute();
                                    Log.i("存储网络地址信息", "ok");

                                    AreaVersionPojo versionPo = new AreaVersionPojo();
                                    versionPo.setVersion(version);

                                    // Deleting before saving keeps exactly one version row for
                                    // loadHttpAreaData to compare against.
                                    db.deleteAll(AreaVersionPojo.class);
                                    db.save(versionPo);
                                }
                            } catch (Exception ex) {
                            }
                        }

                    }

                    @Override

                    public void onFailure(HttpException error, String msg) {

                    }

                });
    }

    /**
     * Reads cached users other than the signed-in one, taken from the "userId" cookie, ordered by
     * lastLoginTime with the descending flag set. It then queries tags, media and location per
     * user and appends all four in the same order.
     */
    private void loadLocalData() {
        // Excludes the signed-in user by the "userId" cookie value.
        Selector selector = Selector.from(UserDetailPojo.class).orderBy("lastLoginTime", true).where("userId", "!=", CookieUtil.getCookieValue(getActivity(), "userId"));
        List<UserDetailPojo> userLocalList = new ArrayList<UserDetailPojo>();
        try {
            // If findAll throws, userLocalList keeps the empty list from the line above, so the
            // refresh branch is taken.
            userLocalList = db.findAll(selector);
        } catch (DbException e1) {
            e1.printStackTrace();
        }

        // A null or empty result means nothing is cached, so a network refresh is started.
        if (userLocalList == null || userLocalList.size() == 0) {
            //刷新
            this.userList.startRefresh();
        } else {
            List<JSONArray> tagArray = new ArrayList<JSONArray>();
            for (int i = 0; i < userLocalList.size(); i++) {
                // If the query fails, this empty array is still added, which keeps tagArray
                // aligned with userLocalList.
                JSONArray tagList = new JSONArray();
                try {
                    Selector tagSelector = Selector.from(TagPojo.class).where(WhereBuilder.b("userId", "=", userLocalList.get(i).getUserId()));
                    List<TagPojo> tag = db.findAll(tagSelector);
                    // Serializing the TagPojo list and parsing it back yields a JSONArray, the
                    // same type the server path stores in tagData, so the adapter gets one type
                    // from both sources.
                    tagList = JSONArray.parseArray(JSONArray.toJSONString(tag));
                } catch (DbException e) {
                    e.printStackTrace();
                }
                tagArray.add(tagList);
            }

            List<JSONArray> mediaArray = new ArrayList<JSONArray>();
            for (int i = 0; i < userLocalList.size(); i++) {
                // The same alignment rule as for tags applies: an empty array is added when the
                // query fails.
                JSONArray mediaList = new JSONArray();
                try {
                    Selector mediaSelector = Selector.from(UserMediaPojo.class).where(WhereBuilder.b("userId", "=", userLocalList.get(i).getUserId()));
                    List<UserMediaPojo> media = db.findAll(mediaSelector);
                    mediaList = JSONArray.parseArray(JSONArray.toJSONString(media));
                } catch (DbException e) {
                    e.printStackTrace();
                }
                mediaArray.add(mediaList);
            }

            List<UserLocationPojo> locList = new ArrayList<>();
            for (int i = 0; i < userLocalList.size(); i++) {
                UserLocationPojo locObj = new UserLocationPojo();
                try {
                    Selector locSelector = Selector.from(UserLocationPojo.class).where(WhereBuilder.b("userId", "=", userLocalList.get(i).getUserId()));
                    // Replaces the placeholder with this user's cached location row.
                    locObj = db.findFirst(locSelector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                locList.add(locObj);
            }

            // All four lists are appended in the same order and the adapter is notified once at
            // the end.
            this.data.addAll(userLocalList);
            this.tagData.addAll(tagArray);
            this.mediaData.addAll(mediaArray);
            this.locData.addAll(locList);
            userListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests one page of users with the current filters. queryType 0 replaces the list and
     * rewrites the cache, and queryType 1 appends the page. The returned list is created empty and
     * never filled, so results reach the screen only through the four fields inside the callback.
     */
    private List<UserDetailPojo> getData(int queryType) {
        final List<UserDetailPojo> list = new ArrayList<UserDetailPojo>();
        RequestParams params = new RequestParams();
        // Empty filter values are sent as empty strings.
        params.addQueryStringParameter("sex", selectedSex);
        params.addQueryStringParameter("age", selectedAge);
        params.addQueryStringParameter("constellation", constellation);
        params.addQueryStringParameter("cityId", selectedCity);
        // For example, index 3 is sent as "3".
        params.addQueryStringParameter("index", "" + index);
        params.addQueryStringParameter("pageSize", "" + pageSize);

        httpUtils = findPlugin.getHttpUtils();
        // A zero expiry keeps a cached GET response from being reused, so every page and refresh
        // goes to the server.
        httpUtils.configCurrentHttpCacheExpiry(0);

        httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryUserList(),

                params,

                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {

                    }

                    @Override

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The spinner and the list's pull headers are stopped before parsing, so
                        // they end even when the response cannot be used.
                        pagePrgoressBar.setVisibility(View.INVISIBLE);
                        userList.stopLoadMore();
                        userList.stopRefresh();
                        /*Decryption*/
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        Log.i("response", result);
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    Log.i("user list", "ok");
                                    com.alibaba.fastjson.JSONObject dataObj = jsonObj.getJSONObject("data");
                                    // User rows are read from data.rows.
                                    com.alibaba.fastjson.JSONArray dataRows = dataObj.getJSONArray("rows");

                                    // Load more: the new page is appended after the users already
                                    // shown.
                                    if (queryType == 1) { //加载从下一页,追加数据
                                        // An empty page means there are no more users, and only a
                                        // toast is shown.
                                        if (dataRows.size() > 0) {
                                            List<UserDetailPojo> tempList = new ArrayList<UserDetailPojo>();
                                            List<JSONArray> tempTagList = new ArrayList<JSONArray>();
                                            List<JSONArray> tempMediaList = new ArrayList<JSONArray>();
                                            List<UserLocationPojo> tempLocList = new ArrayList<UserLocationPojo>();

                                            tempList.clear();
                                            tempTagList.clear();
                                            tempLocList.clear();

                                            // Starts from copies of the current lists, so 20 shown
                                            // users plus 20 rows give 40 entries in each list.
                                            tempList.addAll(data);
                                            tempTagList.addAll(tagData);
                                            tempMediaList.addAll(mediaData);
                                            tempLocList.addAll(locData);

                                            for (int rowIndex = 0; rowIndex < dataRows.size(); rowIndex++) {
                                                com.alibaba.fastjson.JSONObject rowObj = (com.alibaba.fastjson.JSONObject) dataRows.get(rowIndex);
                                                String picUrl = rowObj.get("headPic").toString();
                                                String status = rowObj.get("status").toString();
                                                com.alibaba.fastjson.JSONArray media = rowObj.getJSONArray("userMedias");

                                                // Maps the nested userDetail object, then copies
                                                // headPic, status and userMedias onto it from the
                                                // row, where they sit beside userDetail.
                                                UserDetailPojo user = com.alibaba.fastjson.JSONObject.toJavaObject((com.alibaba.fastjson.JSONObject) rowObj.get("userDetail"), UserDetailPojo.class);
                                                user.setHeadPic(picUrl);
                                                user.setStatus(status);
                                                user.setUsrMedias(media);
                                                tempList.add(user);

                                                try {
                                                    // The user's cached tag, media and location rows are
                                                    // deleted in this branch, but nothing is written
                                                    // back, so appended pages are not cached.
                                                    db.delete(TagPojo.class, WhereBuilder.b("userId", "=", user.getUserId()));
                                                } catch (DbException e) {
                                                    e.printStackTrace();
                                                }
                                                JSONArray tag = (JSONArray) rowObj.get("tagList");
                                                tempTagList.add(tag);

                                                try {
                                                    db.delete(UserMediaPojo.class, WhereBuilder.b("userId", "=", user.getUserId()));
                                                } catch (DbException e) {
                                                    e.printStackTrace();
                                                }
                                                JSONArray mediaArray = (JSONArray) rowObj.get("userMedias");
                                                tempMediaList.add(mediaArray);

                                                try {
                                                    db.delete(UserLocationPojo.class, WhereBuilder.b("userId", "=", user.getUserId()));
                                                } catch (DbException e) {
                                                    e.printStackTrace();
                                                }
                                                com.alibaba.fastjson.JSONObject locObj = (com.alibaba.fastjson.JSONObject) rowObj.get("userLoc");
                                                // A row without userLoc still gets an empty object,
                                                // which keeps the four lists the same length.
                                                UserLocationPojo location = new UserLocationPojo();
                                                if (locObj != null)
                                                    location = JsonPluginsUtil.jsonToBean(locObj.toJSONString(), UserLocationPojo.class);
                                                tempLocList.add(location);
                                            } //end for.....

                                            // Each field is cleared and refilled instead of
                                            // reassigned, so the adapter keeps the same list
                                            // objects.
                                            data.clear();
                                            data.addAll(tempList);

                                            tagData.clear();
                                            tagData.addAll(tempTagList);

                                            mediaData.clear();
                                            mediaData.addAll(tempMediaList);

                                            locData.clear();
                                            locData.addAll(tempLocList);

                                            userListAdapter.notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {  //刷新
                                        // Refresh: the lists are built only from this response,
                                        // and the cache is rewritten row by row.
                                        List<UserDetailPojo> tempList = new ArrayList<UserDetailPojo>();
                                        List<JSONArray> tempTagList = new ArrayList<JSONArray>();
                                        List<JSONArray> tempMediaList = new ArrayList<JSONArray>();
                                        List<UserLocationPojo> tempLocList = new ArrayList<UserLocationPojo>();

                                        tempList.clear();
                                        tempTagList.clear();
                                        tempMediaList.clear();
                                        tempLocList.clear();

                                        for (int rowIndex = 0; rowIndex < dataRows.size(); rowIndex++) {
                                            com.alibaba.fastjson.JSONObject rowObj = (com.alibaba.fastjson.JSONObject) dataRows.get(rowIndex);
                                            String picUrl = rowObj.get("headPic").toString();
                                            String status = rowObj.get("status").toString();
                                            com.alibaba.fastjson.JSONArray media = (com.alibaba.fastjson.JSONArray) rowObj.get("userMedias");

                                            UserDetailPojo user = com.alibaba.fastjson.JSONObject.toJavaObject((com.alibaba.fastjson.JSONObject) rowObj.get("userDetail"), UserDetailPojo.class);
                                            user.setHeadPic(picUrl);
                                            user.setStatus(status);
                                            user.setUsrMedias(media);
                                            tempList.add(user);

                                            try {
                                                // Deleting before storeTag replaces the user's
                                                // cached tags instead of merging old and new.
                                                db.delete(TagPojo.class, WhereBuilder.b("userId", "=", user.getUserId()));
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                            JSONArray tag = (JSONArray) rowObj.get("tagList");
                                            tempTagList.add(tag);
                                            storeTag(tag);

                                            try {
                                                // The user's cached media rows are replaced in the
                                                // same way as the tags.
                                                db.delete(UserMediaPojo.class, WhereBuilder.b("userId", "=", user.getUserId()));
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                            JSONArray mediaArray = (JSONArray) rowObj.get("userMedias");
                                            tempMediaList.add(mediaArray);
                                            storeMedia(mediaArray);

                                            try {
                                                db.delete(UserLocationPojo.class, WhereBuilder.b("userId", "=", user.getUserId()));
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                            // A row without userLoc keeps this empty object in the
                                            // list, and the check below keeps it out of the
                                            // database.
                                            UserLocationPojo location = new UserLocationPojo();
                                            com.alibaba.fastjson.JSONObject locObj = rowObj.getJSONObject("userLoc");
                                            if (locObj != null) {
                                                location = JsonPluginsUtil.jsonToBean(locObj.toJSONString(), UserLocationPojo.class);
                                            }
                                            tempLocList.add(location);

                                            // Only locations that carry a userId are saved, so the
                                            // empty default object is never stored.
                                            if (location.getUserId() != null)
                                                storeLoc(location);

                                        }  //end for.....

                                        // Replaces the cached users with this page before the
                                        // in-memory lists are swapped.
                                        storeUser(tempList);

                                        tagData.clear();
                                        tagData.addAll(tempTagList);

                                        mediaData.clear();
                                        mediaData.addAll(tempMediaList);

                                        locData.clear();
                                        locData.addAll(tempLocList);

                                        data.clear();
                                        data.addAll(tempList);
                                        userListAdapter.notifyDataSetChanged();
                                    }
                                } else {  //数据错误
                                    Log.e("find user list", "data error");
                                }

                            } catch (com.alibaba.fastjson.JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override

                    public void onFailure(HttpException error, String msg) {
                        // On failure the loading UI is stopped in the same way as on success.
                        pagePrgoressBar.setVisibility(View.INVISIBLE);
                        userList.stopLoadMore();
                        userList.stopRefresh();
                        // A failed load more rolls the page index back, so the next attempt
                        // requests the same page.
                        if (queryType == 1) {
                            index--;
                        }
                    }

                });

        return list;
    }

    private List<JSONArray> paraseJsonToTagItemBean(com.alibaba.fastjson.JSONArray dataRows, boolean deleteFlag) {
        com.alibaba.fastjson.JSONObject rowObj = null;
        UserDetailPojo pojo = null;
        List<JSONArray> tempTagList = new ArrayList<JSONArray>();

        for (int i = 0; i < dataRows.size(); i++) {
            rowObj = (com.alibaba.fastjson.JSONObject) dataRows.get(i);


            pojo = com.alibaba.fastjson.JSONObject.toJavaObject((com.alibaba.fastjson.JSONObject) rowObj.get("userDetail"), UserDetailPojo.class);
            JSONArray tag = (JSONArray) rowObj.get("tagList");
            tempTagList.add(tag);
        }
        StoreDataTask storeDataTask = new StoreDataTask();
        storeDataTask.setDeleteFlag(deleteFlag);
        storeDataTask.setTagData(tempTagList);
        storeDataTask.execute();

        return tempTagList;
    }

    /**
     * Saves or updates one location, then trims the table. The row count is read once, and
     * findFirst rows are deleted until that count drops below 50. For example, with 52 rows, three
     * are deleted and 49 remain.
     */
    private void storeLoc(UserLocationPojo location) {

        if (location != null) {
            try {
                db.saveOrUpdate(location);
                List<UserLocationPojo> dataList = db.findAll(UserLocationPojo.class);

                if (dataList != null) {
                    // 保留不超过50条,删除最早的记录
                    int size = dataList.size();
                    while (size >= 50) {
                        db.delete(db.findFirst(UserLocationPojo.class));
                        size--;
                    }
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every cached user except the signed-in one and saves the new list. While more than
     * 50 rows remain, it keeps the 49 others with the latest lastLoginTime and rewrites the table
     * with them. For example, 60 rows become 49. deleteAll also removes the signed-in user's row.
     */
    protected void storeUser(List<UserDetailPojo> tempList) {
        if (tempList != null) {
            try {
                db.delete(UserDetailPojo.class, WhereBuilder.b("userId", "!=", CookieUtil.getCookieValue(getActivity(), "userId")));
                db.saveOrUpdateAll(tempList);
                while (db.findAll(UserDetailPojo.class).size() > 50) {
                    List<UserDetailPojo> userLocalList = new ArrayList<UserDetailPojo>();
                    Selector selector = Selector.from(UserDetailPojo.class).orderBy("lastLoginTime", true).where("userId", "!=", CookieUtil.getCookieValue(getActivity(), "userId")).limit(49);
                    userLocalList = db.findAll(selector);
                    db.deleteAll(UserDetailPojo.class);
                    db.saveOrUpdateAll(userLocalList);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each tag object to a TagPojo and saves them in one batch. It then trims the table the
     * same way as storeLoc: with 47 rows plus 5 new ones, 3 rows are deleted and 49 remain. A null
     * array is skipped.
     */
    protected void storeTag(JSONArray tag) {
        if (tag != null) {
            List<TagPojo> tagList = new ArrayList<>();
            for (int m = 0; m < tag.size(); m++) {
                com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) tag.get(m);
                TagPojo pojo = com.alibaba.fastjson.JSONObject.toJavaObject(obj, TagPojo.class);
                tagList.add(pojo);
            }

            try {
                db.saveOrUpdateAll(tagList);

                List<TagPojo> dataList = db.findAll(TagPojo.class);

                if (dataList != null) {
                    // 保留不超过50条,删除最早的记录
                    int size = dataList.size();
                    while (size >= 50) {
                        db.delete(db.findFirst(TagPojo.class));
                        size--;
                    }
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves media rows and trims the table in the same way as storeTag; a null array is skipped.
     */
    protected void storeMedia(JSONArray media) {
        if (media != null) {
            List<UserMediaPojo> mediaList = new ArrayList<UserMediaPojo>();
            for (int m = 0; m < media.size(); m++) {
                com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) media.get(m);
                UserMediaPojo pojo = com.alibaba.fastjson.JSONObject.toJavaObject(obj, UserMediaPojo.class);
                mediaList.add(pojo);
            }

            try {
                db.saveOrUpdateAll(mediaList);

                List<UserMediaPojo> dataList = db.findAll(UserMediaPojo.class);

                if (dataList != null) {
                    // 保留不超过50条,删除最早的记录
                    int size = dataList.size();
                    while (size >= 50) {
                        db.delete(db.findFirst(UserMediaPojo.class));
                        size--;
                    }
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports page start and end to Umeng analytics when the fragment is shown or hidden, and
     * stops any voice playback in both cases.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            MobclickAgent.onPageStart("FindListFragment");
            userListAdapter.stopPlayVoice();
        } else {
            MobclickAgent.onPageEnd("FindListFragment");
            userListAdapter.stopPlayVoice();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Voice playback is stopped whenever the fragment leaves the foreground.
        userListAdapter.stopPlayVoice();
    }

    /**
     * Stops voice playback, goes back to page 1 and updates the refresh time. It then fetches page
     * 1 in replace mode and reloads the carousel.
     */
    @Override
    public void onRefresh() {
        userListAdapter.stopPlayVoice();
        index = 1;
        // The header first shows the time stored by the previous refresh, and only then is the
        // current time saved, so it reads as the time since the last refresh.
        setRefreshTime(true);
        getData(0);
        initCyclePage();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request, for example from 1 to 2, and onFailure rolls it
        // back.
        index++;
        getData(1);
    }

    @OnClick(R.id.top_menu_online_chat)
    private void startOnlineChat(View v) {
        // Opens RadarSearchActivity with a scale-and-fade enter animation and no exit animation,
        // given by the 0.
        Intent i = new Intent(getActivity(), RadarSearchActivity.class);
        startActivity(i);

        getActivity().overridePendingTransition(R.anim.scale_fade_in01, 0);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from FindChooseActivity with RESULT_OK change the filters, and any other
        // result leaves the list as it is.
        if (requestCode == TO_CHOOSE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                selectedAge = data.getStringExtra("SELECTED_AGE");
                selectedSex = data.getStringExtra("SELECTED_SEX");
                constellation = data.getStringExtra("SELECTED_CONSTELLATION");
                selectedCity = data.getStringExtra("SELECTED_CITY");
                // The new filters are sent with every later request. The first page is asked for
                // again, and queryType 0 replaces the current list with the filtered result.
                index = 1;
                getData(0);

            }
        }
    }

    @OnClick(R.id.top_menu_choose)
    private void chooseUser(View v) {
        // The result comes back to onActivityResult under TO_CHOOSE_REQUEST.
        Intent in = new Intent(getActivity(), FindChooseActivity.class);
        startActivityForResult(in, TO_CHOOSE_REQUEST);
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The user id is read from the nickname view's tag, which the adapter sets, so position
        // does not have to be mapped back onto the data lists.
        TextView user = ((TextView) view.findViewById(R.id.choose_nick_name));
        Intent in = new Intent(getActivity(), UserInfoActivity.class);
        in.putExtra("userId", user.getTag().toString());
        startActivity(in);
    }


    /**
     * 设置刷新时间,flag为true时保存当前时间
     *
     * */
    private void setRefreshTime(boolean flag){

        // A missing or blank stored time shows "刚刚", and otherwise the header shows the interval
        // IntervalUtil computes from the stored time. With flag true, the current time is then
        // saved for the next call.
        String refreshTime = mShare.getString(FIND_LIST_REFRESH_TIME, "");

        if( StringUtils.isNotEmpty(refreshTime) && StringUtils.isNotBlank(refreshTime) ){

            userList.setRefreshTime( IntervalUtil.getInterval(refreshTime,true) );

        }else{
            userList.setRefreshTime("刚刚");
        }

        if( flag ){
            // This format is the one read back above through IntervalUtil.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SharedPreferences.Editor editor = mShare.edit();
            editor.putString(FIND_LIST_REFRESH_TIME, df.format(new Date()));
            // commit writes synchronously and returns whether the write succeeded, unlike apply.
            editor.commit();
        }

    }

    private class StoreDataTask extends AsyncTask {

        private boolean deleteFlag = false;
        private List<JSONArray> tagData;

        public boolean isDeleteFlag() {
            return deleteFlag;
        }

        public void setDeleteFlag(boolean deleteFlag) {
            this.deleteFlag = deleteFlag;
        }

        public List<JSONArray> getTagData() {
            return tagData;
        }

        public void setTagData(List<JSONArray> tagData) {
            this.tagData = tagData;
        }

        public StoreDataTask(){

        }

        public StoreDataTask(boolean deleteFlag, List<JSONArray> tagData){
            this.deleteFlag = deleteFlag;
            this.tagData = tagData;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("store tag data", "onPreExecute() called");

        }

        @Override
        protected Object doInBackground(Object[] params) {
            Log.i("store tag data", "doInBackground(Params... params) called");

            storeTagList(this.tagData, this.deleteFlag);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Log.i("store tag data", "onPostExecute() called");

        }

        private void storeTagList(List<JSONArray> tagDataList,boolean deleteFlag) {
            if (deleteFlag) {
                try {
                    db.delete(TagPojo.class);
                } catch (DbException e) {
                    e.printStackTrace();
                }

            }

            for (int i = 0; i < tagDataList.size(); i++) {
                storeTag(tagDataList.get(i));
            }

        }
    }

    /**
     * Replaces the city and province tables on a background thread; execute() is called without
     * parameters. A DbException stops the remaining steps: if saving cities fails, the province
     * table is left untouched.
     */
    private class StoreAreaDataTask extends AsyncTask {
        List<AreaCityPojo> cityList;

        public StoreAreaDataTask(List<AreaCityPojo> cityList, List<AreaProvince> provinceList) {
            this.cityList = cityList;
            this.provinceList = provinceList;
        }

        List<AreaProvince> provinceList;


        @Override
        protected Object doInBackground(Object[] params) {
            Log.i("store area data", "doInBackground(Params... params) called");
            try {
                // Each table is emptied before its save, so the stored data matches the latest
                // download exactly.
                db.deleteAll(AreaCityPojo.class);
                db.saveAll(this.cityList);
                db.deleteAll(AreaProvince.class);
                db.saveAll(this.provinceList);
            } catch (DbException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
