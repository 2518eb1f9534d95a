/*
 * Declares what MomentPlugin exposes: the HTTP and database helpers it takes from the main
 * activity, a UI refresh call and a handler setter.
 */
package com.priteno.qingqing.moment;

import android.os.Handler;

import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

public interface MomentPluginI {
	
	/**
	 * 单例获取HttpUtils
	 */
	public HttpUtils getHttpUtils();

	/**
	 * 单例获取DbUtils
	 */
	public DbUtils getDbUtils();

	
	/**
	 * 加载插件所需数据,由主窗口回调
	 */
	public void refreshUI();
	
	
	/**
	 * 指定新消息广播接受者,由主窗体回调
	 * @param mHandler
	 */
	public void setHandler(Handler mHandler);

}
