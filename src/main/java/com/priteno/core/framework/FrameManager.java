/*
 * Singleton registry that builds plugin instances from class names in the app's local config and
 * controls which plugin is shown in the main activity. initFunPluginsManagerContext must run
 * first: it stores the app context and loads the "mainFunmodel" entry. Each class name is
 * instantiated reflectively and keyed by its tag, and its array position becomes its menu index.
 * getFunMenuData turns the registry into a sorted menu list and picks the default tag. curFunTag
 * marks the plugin that is loaded; load, unload, back navigation and current-fragment lookups all
 * go through it.
 */
package com.priteno.core.framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.priteno.core.configs.Constants;
import com.priteno.core.interfaces.FunPluginI;
import com.priteno.core.interfaces.MainActivityContextI;
import com.priteno.core.interfaces.OcAppContextI;
import com.priteno.core.interfaces.PlugInManagerContextI;
import com.priteno.core.utils.CommonLog;
import com.priteno.core.utils.LogFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FrameManager implements PlugInManagerContextI {

	private static final CommonLog log = LogFactory.createLog("FunPluginsManager");

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static FrameManager mInstance;
	private OcAppContextI mContext;
	/**
	 * Tag of the plugin whose loadMainFragment last returned true; null before any load, after
	 * unloading with finishSelf, and after destoryAllPlugins.
	 */
	private String curFunTag;
	/**
	 * Null until getFunMenuData runs with at least one registered plugin.
	 */
	private String defaultOpenTag;

	/**
	 * 存放功能数据映射的map，key是功能按钮的tag，value是对应的插件
	 */
	private Map<String, FunPluginI> pluginsMap = new HashMap<String, FunPluginI>();

	public static FrameManager getInstance() {
		if (mInstance == null) {
			mInstance = new FrameManager();
		}
		return mInstance;
	}

	/**
	 * 初始化实例所需要的一些数字
	 * 
	 * @param appContext
	 */
	public void initFunPluginsManagerContext(OcAppContextI appContext) {
		
		this.mContext = appContext;
		loadPluginsFormXml("mainFunmodel");
	}

	/**
	 * 根据传递过来配置xml文件名（获取具体菜单资源的类，加载插件信息到内存Map<String, FunPluginI>中）
	 * 
	 * @param funModel
	 */
	public void loadPluginsFormXml(String funModel) {
		// Clearing first makes a reload replace the registry rather than merge into it.
		pluginsMap.clear();
		// A missing key gives null and loads nothing; a value that is not a String[] throws
		// ClassCastException.
		String[] fmenuRes = (String[])  mContext.getLocalConfigMapper().get(funModel);
		
		if (fmenuRes != null && fmenuRes.length > 0) {
			for (int i = 0; i < fmenuRes.length; i++){
				FunPluginI plugin = createPlugin(fmenuRes[i]);
				if(plugin !=null){
					// A duplicate tag overwrites the earlier plugin. The index is the array
					// position, so failed entries leave gaps: if entry 1 fails, the menu indexes
					// are 0 and 2.
					pluginsMap.put(plugin.getTag(), plugin);
					plugin.setMenuIndex(i);
				}
			}
		}
	}

	/**
	 * 根据插件的介质创建一个功能插件
	 * 
	 * @param classFullPath
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T> T createPlugin(String classFullPath) {
		Class<?> pluginClass = null;
		// Every failure is logged and yields null, so one bad class name or a missing constructor
		// skips that entry instead of aborting the whole load.
		try {
			pluginClass = Class.forName(classFullPath);
		} catch (ClassNotFoundException e) {
			log.error(e);
			
		}
		if (pluginClass == null) {
			return null;
		}

		try {
			Constructor<?> constructor = pluginClass.getDeclaredConstructor(OcAppContextI.class);
			// This lets plugins declare a non-public constructor.
			constructor.setAccessible(true);
			try {
				return (T) constructor.newInstance(mContext);
			} catch (IllegalArgumentException e) {
				log.error(e);
			} catch (InstantiationException e) {
				log.error(e);
			} catch (IllegalAccessException e) {
				log.error(e);
			} catch (InvocationTargetException e) {
				log.error(e);
			}

		} catch (NoSuchMethodException e) {
			log.error(e);
		}

		return null;
	}

	/**
	 * 创建List<Map>格式的数据源（基本上用于MainActivity中配合setAdapter的时候使用）
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getFunMenuData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// HashMap iteration order is unspecified, so only the sort below gives the list its order.
		Iterator<Map.Entry<String, FunPluginI>> iter = pluginsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, FunPluginI> entry = iter.next();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(Constants.DEFAULTS.LIST_TEXT, entry.getValue().getCaption());
			map.put(Constants.DEFAULTS.LIST_IMAGEVIEW, entry.getValue().getFunMenuIcoImgResuorceCode());
			map.put(Constants.DEFAULTS.LIST_IMAGEVIEW_ACTIVE, entry.getValue().getFunMenuIcoImgActiveResuorceCode());
			map.put(Constants.DEFAULTS.LIST_TAG, entry.getValue().getTag());
			map.put(Constants.DEFAULTS.LIST_INDEX, entry.getValue().getMenuIndex());
			list.add(map);
		}
		Collections.sort(list, new FunMenuComparator());
		
		//设置默认打开Tag
		if(list.size() > 0){
			// The default tag is the first entry after sorting.
			this.setDefaultOpenTag(list.get(0).get(Constants.DEFAULTS.LIST_TAG).toString());
		}	
		return list;
	}

	
	/**
	 * 设置默认打开的Tag
	 * @param defaultOpenTag
	 */
	public void setDefaultOpenTag(String defaultOpenTag) {
		this.defaultOpenTag = defaultOpenTag;
	}

	/**
	 * 加载功能插件到主界面上
	 * 
	 * @param mainActivityContextI
	 * @param plugInTag
	 */
	public void loadPluginToMainActivity(MainActivityContextI mainActivityContextI,String plugInTag) {
		// An unknown tag is ignored. Switching tags unloads the old plugin with finishSelf false,
		// so curFunTag keeps the old tag; if the new plugin's loadMainFragment returns false, it
		// still names the old plugin.
		if (pluginsMap.containsKey(plugInTag)) {
			if (this.curFunTag != null) {
				if (!this.curFunTag.equals(plugInTag)) {
					unloadPluginFromMainActivity(false);
				}
			}
			FunPluginI plugin = pluginsMap.get(plugInTag);
			plugin.setMainActivityContextI(mainActivityContextI);
			if(plugin.loadMainFragment()){
				setCurFunTag(plugInTag);
			}
			
		}
	}

	/**
	 * 从主界面上卸载功能插件（清空主界面上的功能Fragment）
	 * 
	 * @param finishSelf
	 */
	public void unloadPluginFromMainActivity(boolean finishSelf) {
		// When no plugin is current the tag is null; containsKey is then false and nothing is
		// unloaded. With finishSelf false the tag is kept.
		if (pluginsMap.containsKey(getCurFunTag())) {
			FunPluginI plugin = pluginsMap.get(getCurFunTag());
			plugin.unloadFragments(finishSelf);
			if (finishSelf) {
				setCurFunTag(null);
			}
		}
	}

	@Override
	public Intent createMainActivityIntent(Context context) {
		return null;
	}

	@Override
	public Fragment getCurrentFunPluginFragment() {
		// A null or unknown tag gives a null plugin here, so null is returned.
		FunPluginI plugin = pluginsMap.get(getCurFunTag());
		if (plugin != null){
			return plugin.getActiveFragment();
		}
		return null;
	}

	@Override
	public Bitmap getBitmapFormResId(int resid) {
		return null;
	}

	@Override
	public void clearBitmapCache() {

	}

	@Override
	public void clearAllCache() {

	}

	public String getCurFunTag() {
		return curFunTag;
	}

	public void setCurFunTag(String curFunTag) {
		this.curFunTag = curFunTag;
	}

	public String getDefaultOpenTag() {
		return defaultOpenTag;
	}

	public void destoryAllPlugins() {

		// Each plugin gets onUninstall and then onDestory. The map is kept, so a later load can
		// reattach a context through setMainActivityContextI.
		Iterator<Map.Entry<String, FunPluginI>> iter = pluginsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, FunPluginI> entry = iter.next();
			entry.getValue().onUninstall();
			entry.getValue().onDestory();
		}
		setCurFunTag(null);
	}
	
	public boolean openParentFragment(){
		// Returns false when no plugin is current.
		FunPluginI plugin = pluginsMap.get(getCurFunTag());
		if(plugin != null){
			return plugin.openParentFragment();
		}
		return false;
	}
}
