/*
 * Lets the profile fragment obtain HTTP and database helpers and set a handler through its plugin.
 */
package com.priteno.qingqing.profile;

import android.os.Handler;

import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

public interface ProfilePluginI
{
	public HttpUtils getHttpUtils();
	
	public DbUtils getDbUtils();

	public void setHandler(Handler mHandler);

}
