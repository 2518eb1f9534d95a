/*
 * Extends the plugin contract with the calls that the discover tab's screens use: shared HTTP and
 * database helpers, progress and dialog control, and a handler hook.
 */
package com.priteno.qingqing.find;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.priteno.core.interfaces.FunPluginI;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

public interface FindPluginI extends FunPluginI{
    public void toggleChatHistoryFragment(int statu);

    public HttpUtils getHttpUtils();

    public DbUtils getDbUtils();

    public void showProgress(Context mContext, String pTitle, String pMessage, DialogInterface.OnCancelListener pCancelClickListener);

    public void hideDialogs();

    public void setHandler(Handler mHandler);
}
