/*
 * Declares the HTTP client, database helper, handler hook and UI refresh that RecordPlugin
 * supplies by delegation.
 */
package com.priteno.qingqing.record;

import android.os.Handler;

import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

public interface RecordPluginI{
    public HttpUtils getHttpUtils();

    public DbUtils getDbUtils();

    public void setHandler(Handler handler);

    public void refreshUI();

}
