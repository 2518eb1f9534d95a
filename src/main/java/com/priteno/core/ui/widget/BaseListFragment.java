/*
 * Base fragment for list screens. onCreateView inflates a layout holding an XListView plus header
 * and footer bars, and keeps them in protected fields. Subclasses then call setHeaderView or
 * setFooterView to fill those bars, which also shift the list's margins, and call onLoad to end a
 * refresh or load-more. The five-thread pool is shut down in onDestroy.
 */
package com.priteno.core.ui.widget;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.priteno.core.utils.DateUtil;
import com.priteno.qingqing.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseListFragment extends Fragment implements XListView.IXListViewListener {

    protected XListView listview;
    protected BaseAdapter mAdapter;
    protected View view;
    protected boolean mIsScroll = false;
    protected RelativeLayout footerview; // 底部菜单条
    protected RelativeLayout mHeaderview; // 顶部menu 条
    protected RelativeLayout listMainLayout;
    /**
     * Created with the fragment instance, not in onCreateView. After onDestroy calls shutdown,
     * tasks already submitted may still finish, but new submissions are rejected.
     */
    public ExecutorService executorService = Executors.newFixedThreadPool(5);

    LayoutInflater mInflater;



    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;

        // Inflated with a null parent, so the layout parameters on the XML root are not applied.
        view  = inflater.inflate(R.layout.main_list, null);

        listMainLayout = (RelativeLayout)view.findViewById(R.id.list_main);

        listview = (XListView) view
                .findViewById(R.id.list_view);

        initListView();

        listview.setPullLoadEnable(true);
        listview.setPullRefreshEnable(false);

        footerview = (RelativeLayout)view.findViewById(R.id.main_footer);
        mHeaderview = (RelativeLayout)view.findViewById(R.id.main_header);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
    }

    private void initListView() {

    }

    /**
     * Ends both the refresh state and the load-more state and stamps the current time as the
     * refresh time, so it can be called after either kind of load.
     */
    protected void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime(DateUtil.getCurrentTime());
    }

    /**
     * 底部菜单条
     */
    protected void setFooterView(View view) {
       // A non-null view is appended, so two calls stack two views in the bar. Null removes every
       // child and resets the bottom margin to 0. Must run after onCreateView, since listview and
       // footerview are assigned there.
       if(view != null){
           ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listview.getLayoutParams();
           params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.title_height);
           listview.setLayoutParams(params);
           footerview.setVisibility(View.VISIBLE);
           footerview.addView(view);
       } else{
           ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listview.getLayoutParams();
           params.bottomMargin = 0;
           listview.setLayoutParams(params);
           footerview.removeAllViews();
           footerview.setVisibility(View.GONE);
       }


    }

    /**顶部menu 条*/
    protected void setHeaderView(View view) {
        // Unlike setFooterView there is no null branch. The top margin is always set to
        // title_height, and the view is appended to whatever the bar already holds.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listview.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.title_height);
        listview.setLayoutParams(params);
        mHeaderview.setVisibility(View.VISIBLE);
        mHeaderview.addView(view);

    }

    public void startDetailActivity(Activity mContext, String url,
                                    String title, String shareTitle) {

    }



}
