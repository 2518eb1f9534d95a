/*
 * Plugs the record screen into the host framework as a tab with its own caption and icons. It
 * builds a RecordListFragment once and switches the host from whatever plugin fragment is current
 * to it. Unloading can release that fragment and clear the handler it set. HTTP, database, handler
 * and refresh requests are passed on to the main activity context held by the base plugin.
 */
package com.priteno.qingqing.record;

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
import java.util.Map;

public class RecordPlugin extends BaseFunPlugin implements RecordPluginI{
    public static final String PLUGINTAG = "RecordPlugin";
    private RecordListFragment recordListFragment;
    private Map<String, Object> paramMap;

    /**
     * Tag, caption and both icons are set here so the framework can label the tab before any
     * fragment exists.
     */
    public RecordPlugin(OcAppContextI ocApplicationContext) {
        super(ocApplicationContext);
        this.tag = PLUGINTAG;
        this.caption = getOcApplicationContext().getApplication().getResources().getString(R.string.qingqing_message_caption);
        this.icoImg = R.drawable.record_icon;
        this.icoImgActive = R.drawable.record_icon_active;
    }

    @Override
    public HttpUtils getHttpUtils()
    {
        return mainActivityContext.getHttpUtils();
    }

    @Override
    public DbUtils getDbUtils() {
        return mainActivityContext.getDbUtils();
    }

    /**
     * The fragment is created on first use and reused after that, until unloadFragments(true)
     * clears it.
     */
    @Override
    public boolean loadMainFragment() {
        if (recordListFragment == null)
        {
            recordListFragment = new RecordListFragment(this);

        }
        Fragment from = FrameManager.getInstance().getCurrentFunPluginFragment();

        // Fragment switch from the currently shown plugin fragment; the trailing 0 goes unchanged
        // to switchContent.
        mainActivityContext.switchContent(from ,recordListFragment , 0);
        return true;
    }

    /**
     * With false, only the parameter map is cleared and the fragment is kept for reuse; with true,
     * the fragment is also removed from the host and the shared handler is set to null.
     */
    @Override
    public void unloadFragments(boolean isReleaseFragment) {
        List<android.support.v4.app.Fragment> fragmentList = new ArrayList<android.support.v4.app.Fragment>();
        if (isReleaseFragment)
        {
            if (recordListFragment != null)
            {
                fragmentList.add(recordListFragment);
            }

            mainActivityContext.setHandler(null);
        }
        if (fragmentList.size() > 0)
        {
            getMainActivityContext().clearContent(fragmentList);
        }
        if (paramMap != null)
        {
            paramMap.clear();
            paramMap = null;
        }
        if (isReleaseFragment)
        {
            // Cleared only after clearContent has used the reference, so the next loadMainFragment
            // builds a fresh fragment.
            recordListFragment = null;
        }
    }

    @Override
    public boolean openParentFragment() {

        if (ocApplicationContext.getPlugInManagerContext().getCurrentFunPluginFragment() != null
                && ocApplicationContext.getPlugInManagerContext().getCurrentFunPluginFragment().equals(recordListFragment))
        {
        }
        // Returns false in every case, whichever fragment is current.
        return false;
    }

    @Override
    public void setHandler(Handler handler) {
        // Sets the main activity context's single handler; unloadFragments(true) resets it to
        // null.
        mainActivityContext.setHandler(handler);
    }

    @Override
    public void refreshUI() {
        mainActivityContext.refreshUI();
    }
    
}
