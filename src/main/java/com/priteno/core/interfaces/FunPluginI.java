package com.priteno.core.interfaces;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

import java.util.Map;

/**
 * This is the plugin contract used by FrameManager. getTag() is the registry key, and
 * loadMainFragment returning true makes the plugin current. setMainActivityContextI must come
 * before any call that uses the host activity.
 */
public interface FunPluginI {

	/**
	 * 在（首页等）（FunPluginsManager或者叫Matrix）的地方展示的功能菜单的标题
	 * 同时用来作为该插件的主界面Fragment的默认标题
	 * @return
	 */
	public String getCaption();
	
	/**
	 * 在（首页等）（FunPluginsManager或者叫Matrix）中显示的按钮的标签
	 * @return
	 */
	public String getTag();

	/**
	 * 功能插件在（首页等）（FunPluginsManager或者叫Matrix）中显示的（默认）按钮的图标的资源id
	 * 
	 * @return
	 */
	public Integer getFunMenuIcoImgResuorceCode();

	/**
	 * 功能插件在（首页等）（FunPluginsManager或者叫Matrix）中显示的（选中）按钮的图标的资源id
	 * 
	 * @return
	 */
	public Integer getFunMenuIcoImgActiveResuorceCode();
	
	/**
	 * 功能插件在底部（导航）（FunPluginsManager或者叫Matrix）中显示的位置
	 * @return
	 */
	public Integer getMenuIndex();
	
	
	/**
	 * 设置功能插件在底部（导航）（FunPluginsManager或者叫Matrix）中显示的位置
	 */
	public void setMenuIndex(Integer menuIndex);
		
	/**
	 * 当前插件载入进程环境（主界面（首页等））中时激活
	 * 
	 * @param mainActivityContext
	 */
	public void setMainActivityContextI(MainActivityContextI mainActivityContext);

	/**
	 * 加载默认的第一主界面（通常是功能入口的主界面，比如首页）
	 * 
	 * @return
	 */
	public boolean loadMainFragment();

	/**
	 * 根据传入的参数加载不同的fun功能界面，同时存入栈中
	 * 
	 * @param intent
	 * @return
	 */
	public boolean loadFunFragmentByParams(Intent intent);

	/**
	 * 从界面上卸载所有fun插件中的fragment，当关闭插件界面时用
	 * 
	 * @param finishSelf
	 */
	public void unloadFragments(boolean finishSelf);
	
	/**
	 * 返回当前的 Fragment
	 * @return
	 */
	public Fragment getActiveFragment();
	
	
	/**
	 * 返回到上一级界面
	 * @return
	 */
	public boolean openParentFragment();
	
	/**
	 * 关闭插件监听
	 */
	public void onUninstall();
	
	public void onDestory();//销毁

	/**
	 * 菜单的的扩展，用于自定义修改展开下面的菜单(直接将底部菜单改成自己的布局)
	 * @return
	 */
	public View getMenuExtendView();
	
	/**
	 * 显示吐丝信息
	 * @param msg
	 */
	public void showToastMsg(String msg);
	
	/**
	 * 释放并移除一个Fragment
	 * @param f
	 */
	public void unloadSingleFragment(final Fragment f);
	
	/**
	 * 返回实例化的 （封装内部数据的） HttpUtils 请求对象
	 * @return
	 */
	public HttpUtils getHttpUtils();
	
	/**
	 * 返回实例化的（封装内部数据的）连接数据库的对象
	 * @return
	 */
	public DbUtils getDbUtils();
	
	

	/***
	 * 设置全局参数
	 * @param paramMap
	 */
	public void setParamMap(Map<String,Object> paramMap);
	
	/**
	 * 返回全局参数
	 * @return
	 */
	public Map<String,Object> getParamMap();
	
	/**
	 * This may be called from a background thread. BaseFunPlugin posts its toast to the UI thread
	 * through the host activity.
	 */
	public void hadleNetworkError();
}
