/*
 * Contract the main activity exposes to plugins: the activity itself, shared HTTP and database
 * helpers, the active fragment, and calls that swap or clear fragments, toggle the bottom menu and
 * refresh the UI.
 */
package com.priteno.core.interfaces;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

import java.util.List;

public interface MainActivityContextI {
	public void refreshUI();
	public void setHandler(Handler msgHandler);
	public void clearContent(List<Fragment> fragmentList);
	public void switchContent(Fragment from,Fragment to,int container); 
	public void toggleBottomMenu(int menuTabId);	
	public Activity getMainActivity();
	public HttpUtils getHttpUtils();
	public DbUtils getDbUtils();
	public Fragment getActiveFragment();
	
}
