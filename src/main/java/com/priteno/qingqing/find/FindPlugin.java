/*
 * Registers the discover tab (caption plus normal and active icons), builds its list fragment when
 * the tab is first loaded, and switches the main activity's content to it. The fragment is kept
 * across tab switches and is released only when unloadFragments is called with needDestroy set.
 * HTTP and database helpers come from the main activity context, and the progress and dialog calls
 * go to the base plugin, so fragments can reach them through FindPluginI.
 */
package com.priteno.qingqing.find;

import android.content.Context;
import android.content.DialogInterface;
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

public class FindPlugin extends BaseFunPlugin implements FindPluginI{
	public static final String PLUGINTAG = "FindPlugin";

    /**
     * Created lazily by loadMainFragment and reused until unloadFragments(true) sets it back to
     * null.
     */
    private FindListFragment findListFragment;
	
	public FindPlugin(OcAppContextI ocApplicationContext) {
		super(ocApplicationContext);
		this.tag = PLUGINTAG;
		this.caption = getOcApplicationContext().getApplication().getResources().getString(R.string.qingqing_discover_caption);
		this.icoImg = R.drawable.discover_icon;
		this.icoImgActive = R.drawable.discover_icon_active;
	}

	@Override
	public boolean loadMainFragment() {
		//如果当前tab的主页还未创建，则new新对象
        if (findListFragment == null) {
        	// Passes this plugin so the fragment can call back through FindPluginI.
        	findListFragment = new FindListFragment(this);
        }
        // Swaps out whichever plugin fragment is showing now for this tab's list.
        mainActivityContext.switchContent(FrameManager.getInstance().getCurrentFunPluginFragment(), findListFragment, 0);
		return true;
	}
	
	@Override
	public void unloadFragments(boolean needDestroy){
		List<Fragment> fragments = new ArrayList<Fragment>();
		// With needDestroy false, nothing is removed and the fragment is kept for the next load.
		if (needDestroy && (findListFragment != null) ) {
			fragments.add(findListFragment);
		}
		if(fragments.size()>0){
			getMainActivityContext().clearContent(fragments);
		}
		// paramMap is cleared on every unload, whether or not the fragment is destroyed.
		if(paramMap !=null){
			paramMap.clear();
			paramMap = null;
		}
		if(needDestroy){
			// After this, the next loadMainFragment creates a fresh FindListFragment.
			findListFragment = null;
		}
	}

	@Override
	public boolean openParentFragment() {
		boolean flag = false;
		if(ocApplicationContext.getPlugInManagerContext().getCurrentFunPluginFragment() != null 
				&& ocApplicationContext.getPlugInManagerContext().getCurrentFunPluginFragment().equals(findListFragment)){
			} else{
				flag =  false;
			}
		return flag;
	}

	@Override
	public void toggleChatHistoryFragment(int statu) {
		
	}

	@Override
	public void setHandler(Handler mHandler) {

	}


    @Override
	public HttpUtils getHttpUtils() {
        // Returns the main activity's shared instance; mainActivityContext must be set before this
        // is called.
        return mainActivityContext.getHttpUtils();
	}

	@Override
	public DbUtils getDbUtils() {
		return mainActivityContext.getDbUtils();
	}

	@Override
	public void showProgress(Context mContext, String pTitle, String pMessage,
			DialogInterface.OnCancelListener pCancelClickListener) {
		showProgressDialog(mContext, pTitle, pMessage, pCancelClickListener);
	}

	@Override
	public void hideDialogs() {
		hideAlertDialog();
	}


}
