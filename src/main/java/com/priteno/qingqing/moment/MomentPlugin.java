/*
 * Registers the moment list as a function plugin of the main frame and lends it the main
 * activity's shared HTTP and database helpers. loadMainFragment creates the list fragment once and
 * swaps it in for whatever plugin fragment is current. unloadFragments removes it again; when
 * asked to clear resources, it also drops the reference, so the next load builds a fresh fragment.
 * refreshUI and setHandler forward straight to the main activity context.
 */
package com.priteno.qingqing.moment;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.priteno.core.framework.BaseFunPlugin;
import com.priteno.core.framework.FrameManager;
import com.priteno.core.interfaces.OcAppContextI;
import com.priteno.qingqing.R;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 新鲜事插件入口
 */
public class MomentPlugin extends BaseFunPlugin implements MomentPluginI{
	
	/**
	 * 插件标志
	 */
	public final static String PLUGINTAG = "MomentPlugin";
	
	/**
	 * 新鲜事列表页面对应fragment
	 */
	private MomentListFragment momentListFragment;
	
	/**
	 * The caption is read from string resources through the application context, so that context
	 * must already return its Application when the plugin is constructed.
	 */
	public MomentPlugin(OcAppContextI ocApplicationContext) {
		super(ocApplicationContext);
		tag = PLUGINTAG;
		caption = getOcApplicationContext().getApplication().getResources().getString(R.string.qingqing_moment_caption);
		icoImg = R.drawable.moment_icon; 
		icoImgActive = R.drawable.moment_icon_active; 
	}


	public HttpUtils getHttpUtils() {
		return mainActivityContext.getHttpUtils();
	}
	
	public DbUtils getDbUtils() {
		return mainActivityContext.getDbUtils();
	}


	@Override
	public boolean loadMainFragment() {
		if (momentListFragment == null) {
			momentListFragment = new MomentListFragment(this);
		}
		mainActivityContext.switchContent(FrameManager.getInstance().
				getCurrentFunPluginFragment(), momentListFragment,0);
		return true;
	}
	
	 /**
	 * 关闭插件在主活动窗口中占用的UI碎片
	 * @param clearPlugInResource	是否要清除插件占用的资源
	 */
	public void unloadFragments(boolean clearPlugInResource){
		List<Fragment> fragments= new ArrayList<Fragment>();
		// Only a full clear removes the fragment and detaches the main activity's handler; with
		// false, only paramMap is released.
		if(clearPlugInResource){
			if(momentListFragment != null) {
				fragments.add(momentListFragment);
			}
			mainActivityContext.setHandler(null);
		}//if
		if(fragments.size() > 0){
			this.getMainActivityContext().clearContent(fragments);
		}
		if(paramMap != null){
			paramMap.clear();
			paramMap = null;
		}
		
		// Nulling the field after clearContent makes the next loadMainFragment create a new
		// MomentListFragment instead of reusing the removed one.
		if(clearPlugInResource){
			momentListFragment = null;
		}//if
	}
	  /**
	 * 加载插件所需数据,由主窗口回调
	 */
	public void refreshUI(){
		mainActivityContext.refreshUI();
	}
	/**
	 * 指定新消息广播接受者,由主窗体回调
	 * @param mHandler
	 */
	public void setHandler(Handler mHandler){
		mainActivityContext.setHandler(mHandler);
	}//setHandler

	
	/**
	 * 当前Fragment不处于初级子Fragment状态，回退上一级Fragment
	 * @return true接管KEY事件成功  false未接管成功
	 */
	public boolean openParentFragment(){
		if (ocApplicationContext.getPlugInManagerContext().getCurrentFunPluginFragment() != null &&
				ocApplicationContext.getPlugInManagerContext().getCurrentFunPluginFragment().equals(momentListFragment)){
		}
		return false;
	}


}
