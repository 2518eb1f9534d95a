/*
 * Registers the profile tab with the plugin framework and owns its one ProfileListFragment. The
 * constructor sets the tab tag, caption and icons. loadMainFragment creates the fragment lazily
 * and switches to it. unloadFragments removes it when recycling. The HTTP, database and handler
 * needs of ProfilePluginI are delegated to mainActivityContext.
 */
package com.priteno.qingqing.profile;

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

/******
 * 
 * 个人信息插件
 *
 */
public class ProfilePlugin extends BaseFunPlugin implements ProfilePluginI
{

	public final static String PLUGINTAG = "ProfilePlugin";
	private ProfileListFragment profileListFragment;
	private Map<String, Object> paramMap;

	public ProfilePlugin(OcAppContextI ocApplicationContext)
	{
		super(ocApplicationContext);
		// Tag, caption and both icon resources are the fields the base plugin type keeps for this
		// tab.
		tag = PLUGINTAG;
		caption = getOcApplicationContext().getApplication().getResources().getString(R.string.qingqing_me_caption);
		icoImg = R.drawable.me_icon;
		icoImgActive = R.drawable.me_icon_active;

	}
	
	/**
	 * Delegates to the main activity context, so the fragment shares that context's HTTP and
	 * database helpers rather than building its own.
	 */
	public HttpUtils getHttpUtils(){
		return mainActivityContext.getHttpUtils();
	}
	
	public DbUtils getDbUtils()
	{
		return mainActivityContext.getDbUtils();
	}


	@Override
	public boolean loadMainFragment()
	{
		// Created only once, so later tab switches reuse the same fragment until unloadFragments
		// recycles it.
		if (profileListFragment == null)
		{
			profileListFragment = new ProfileListFragment(this);
		}

		// Swaps from whichever plugin fragment is current to this one and always reports success.
		mainActivityContext.switchContent(FrameManager.getInstance().getCurrentFunPluginFragment(), profileListFragment, 0);
		return true;
	}


	@Override
	public void unloadFragments(boolean isRecycle)
	{
		List<Fragment> fragments = new ArrayList<Fragment>();
		// The fragment is passed to clearContent only when recycling and one exists; paramMap is
		// cleared in either case.
		if (isRecycle && profileListFragment != null)
		{
			fragments.add(profileListFragment);
		}
		if (fragments.size() > 0)
		{
			getMainActivityContext().clearContent(fragments);
		}
		if (paramMap != null)
		{
			paramMap.clear();
			paramMap = null;
		}
		if (isRecycle)
		{
			// Dropping the reference makes the next loadMainFragment build a fresh fragment.
			profileListFragment = null;
		}
	}


	@Override
	public boolean openParentFragment()
	{
		if (getOcApplicationContext().getPlugInManagerContext().getCurrentFunPluginFragment() != null)
		{
			if (getOcApplicationContext().getPlugInManagerContext().getCurrentFunPluginFragment().equals(profileListFragment))
			{

			}
		}
		return false;
	}

	@Override
	public void setHandler(Handler mHandler)
	{
		// The handler is forwarded to the main activity context, not stored here.
		mainActivityContext.setHandler(mHandler);
	}

}
