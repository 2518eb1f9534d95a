/*
 * Base implementation that concrete plugins extend: it holds the menu data (caption, tag, icons,
 * index), the app context given at construction and the main activity context attached later.
 * Lifecycle hooks default to doing nothing, returning false or returning null. The toast,
 * keyboard, fragment and network-error helpers all go through mainActivityContext, so
 * setMainActivityContextI must run before them; onUninstall clears it again.
 */
package com.priteno.core.framework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.priteno.core.interfaces.FunPluginI;
import com.priteno.core.interfaces.MainActivityContextI;
import com.priteno.core.interfaces.OcAppContextI;
import com.priteno.qingqing.R;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseFunPlugin implements FunPluginI{
	
	/**
	 * 功能插件的主Fragment的标题（插件名比如首页），
	 * 用于在菜单中显示
	 */
	protected String caption;

	/**
	 * 在（首页等）（FunPluginsManager或者叫Matrix）中显示的按钮的标签
	 */
	protected String tag;

	/**
	 * 功能插件在（首页等）（FunPluginsManager或者叫Matrix）中显示的（默认）按钮的图标的资源id
	 */
	protected Integer icoImg = -1;

	/**
	 * 功能插件在（首页等）（FunPluginsManager或者叫Matrix）中显示的（选中）按钮的图标的资源id
	 */
	protected Integer icoImgActive = -1;

	/**
	 * 功能插件在底部（导航）（FunPluginsManager或者叫Matrix）中显示的位置
	 * 插件在首页中的显示位置顺序，比如首页index设为 0 就表示首页的菜单在第一个显示
	 */
	private Integer menuIndex;

	

	/**
	 * APP应用的上下文环境(Context)，主要用于一些资源的读取调用
	 */
	protected OcAppContextI ocApplicationContext;
	
	/**
	 * 主界面上下文
	 */
	protected MainActivityContextI mainActivityContext;
	
	/**
	 * Kept by reference as passed to setParamMap; null until that is called.
	 */
	protected Map<String,Object> paramMap;
		
	/**
	 * The last dialog opened by showProgressDialog; opening another replaces this reference, and
	 * hideAlertDialog dismisses only the one held here.
	 */
	protected AlertDialog mAlertDialog;
	
	
	/**
	 * FrameManager builds plugins reflectively through exactly this one-argument signature, so
	 * each subclass needs a constructor taking OcAppContextI.
	 */
	public BaseFunPlugin(OcAppContextI ocApplicationContext){
		this.ocApplicationContext = ocApplicationContext;
	}
	
	public String getCaption() {
		return caption;
	}

	public String getTag() {
		return tag;
	}
	
	public Integer getFunMenuIcoImgResuorceCode(){
		// The comparison uses equals because the field is an Integer. On the first call -1 is
		// replaced by R.drawable.ic_launcher, and that stored value is returned from then on.
		if(this.icoImg.equals(-1)){
			this.icoImg = R.drawable.ic_launcher;
		}
		return this.icoImg;
	}
	
	
	/**
	 * FrameManager records a plugin as current only when this returns true, so a plugin that keeps
	 * this default never becomes current.
	 */
	public boolean loadMainFragment() {
		return false;
	}
	
	public boolean loadFunFragmentByParams(Intent intent) {
		return false;
	}

	
	public void unloadFragments(boolean finishSelf) {
		
	}

	/**
	 * FrameManager calls this setter when loading; setMainActivityContext below writes the same
	 * field.
	 */
	public void setMainActivityContextI(MainActivityContextI mainActivityContext)
	{
		this.mainActivityContext = mainActivityContext;
	}
	
	public Integer getMenuIndex() {
		return menuIndex;
	}

	public void setMenuIndex(Integer menuIndex) {
		this.menuIndex = menuIndex;
	}

	@Override
	public View getMenuExtendView() {
		return null;
	}

	@Override
	public Fragment getActiveFragment() {
		// Throws NullPointerException if no main activity context is attached yet, or after
		// onUninstall.
		return mainActivityContext.getActiveFragment();
	}
	
	@Override
	public void onUninstall() {
		// After this, any helper that goes through mainActivityContext fails until the context is
		// set again.
		this.mainActivityContext = null;
	}

	@Override
	public void onDestory() {
	}
	

	public OcAppContextI getOcApplicationContext() {
		return ocApplicationContext;
	}

	public void setOcApplicationContext(OcAppContextI ocApplicationContext) {
		this.ocApplicationContext = ocApplicationContext;
	}

	public MainActivityContextI getMainActivityContext() {
		return mainActivityContext;
	}

	public void setMainActivityContext(MainActivityContextI mainActivityContext) {
		this.mainActivityContext = mainActivityContext;
	}

	
	public Integer getFunMenuIcoImgActiveResuorceCode(){
		if(this.icoImgActive.equals(-1)){
			this.icoImgActive = R.drawable.ic_launcher;
		}
		return this.icoImgActive;
	}

	@Override
	public boolean openParentFragment() {
		return false;
	}
	
	/**
	 * Toast needs a thread with a Looper, so the toast is shown on the main thread. It needs
	 * mainActivityContext to be set.
	 */
	public void showToastMsg(final String msg){
		mainActivityContext.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mainActivityContext.getMainActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	public void unloadSingleFragment(final Fragment f) {
			// clearContent accepts a list, so the single fragment is wrapped; a null f skips the
			// clearing but still hides the keyboard.
			List<Fragment> fs = new ArrayList<Fragment>();
			if(f!= null){
				fs.add(f);
			}
			if(fs.size() >0){
				getMainActivityContext().clearContent(fs);	
			}
		//关闭键盘输入
			InputMethodManager imm;
			imm = (InputMethodManager)mainActivityContext.getMainActivity().getSystemService(
					   Context.INPUT_METHOD_SERVICE);
			// The window token is needed to hide the keyboard; it is absent when no view has focus
			// or the focused view is not attached.
			if(mainActivityContext.getMainActivity().getCurrentFocus()!= null && mainActivityContext.getMainActivity().getCurrentFocus().getWindowToken() != null ){
				   imm.hideSoftInputFromWindow(mainActivityContext.getMainActivity().getCurrentFocus().getWindowToken(),
					      InputMethodManager.HIDE_NOT_ALWAYS);
			}
	}

	@Override
	public HttpUtils getHttpUtils() {
		return mainActivityContext.getHttpUtils();
	}

	@Override
	public DbUtils getDbUtils() {
		return mainActivityContext.getDbUtils();
	}

	@Override
	public Map<String, Object> getParamMap() {
		return this.paramMap;
	}

	@Override
	public void setParamMap(Map<String, Object> param) {
		this.paramMap = param;
	}
	
	public ProgressDialog showProgressDialog(Context mContext, String pTitle, String pMessage,DialogInterface.OnCancelListener pCancelClickListener) { 
		
		// The trailing true, true make it indeterminate and cancelable, so a back press cancels it
		// and fires pCancelClickListener.
		this.mAlertDialog = ProgressDialog.show(mContext, pTitle, pMessage, true, true); 
		this.mAlertDialog.setOnCancelListener(pCancelClickListener);
		// The cast holds because the field was just assigned a ProgressDialog.
		return (ProgressDialog) this.mAlertDialog; 
		} 
		protected void hideAlertDialog() {
			// Nulling after dismiss makes repeated calls harmless.
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
		}
	}
	
	/**
	 * Counts calls over the whole lifetime of this plugin instance; nothing in this class resets
	 * it.
	 */
	private int network_err_count = 0;
	@Override
	public void hadleNetworkError() {
		// The count goes up on the caller's thread, but the runnable reads it later, so the
		// message reflects the count when it runs. Calls 1–2 show the first message, 3–4 the
		// second, and 5 onward the third.
		network_err_count++;
		mainActivityContext.getMainActivity().runOnUiThread(new  Runnable(){
			 public void  run() {
				 if(network_err_count < 3){
					 Toast.makeText(mainActivityContext.getMainActivity(), "网速好像不怎么给力啊！", Toast.LENGTH_SHORT).show(); 
						
				 }else if(network_err_count < 5){
					Toast.makeText(mainActivityContext.getMainActivity(), "网速真的不给力！", Toast.LENGTH_SHORT).show();
					
				 }else {
					Toast.makeText(mainActivityContext.getMainActivity(), "唉，今天的网络怎么这么差劲！", Toast.LENGTH_SHORT).show();
				 }
			 }	
       });
		
	}

}
