/*
 * Hosts the tabbed home screen. It builds the bottom menu from FrameManager's menu data, lets
 * FrameManager show plugins as fragments through switchContent and clearContent, and shows unread
 * badges. menuViews and menuData share indices, so tab i's view, icons and plugin tag all come
 * from entry i. New chat messages and Pomelo refresh callbacks send MSG_REFRESH_TIPS to a Handler
 * that a plugin supplies through setHandler. A static flag reports whether an instance exists
 * between onCreate and onDestroy.
 */
package com.priteno.qingqing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Constants;
import com.priteno.core.framework.FrameManager;
import com.priteno.core.interfaces.MainActivityContextI;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.PomeloClientService;
import com.priteno.qingqing.pomeloClient.PomeloMsgManager;
import com.priteno.qingqing.pomeloClient.listener.PomeloConnectListener;
import com.priteno.qingqing.profile.util.CloseActivityClass;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements MainActivityContextI {

	private static final int MSG_REFRESH_TIPS = 10;
	private static boolean active = false;
	public boolean isConflict = false;
	/**
	 * Last fragment shown by switchContent; cleared when clearContent removes it.
	 */
	private Fragment activeFragment;
	/**
	 * Supplied through setHandler; null until then, and every send checks for that.
	 */
	private Handler msgHandler;
	private final List<View> menuViews = new ArrayList<View>();
	private List<Map<String, Object>> menuData;
	/**
	 * The message is sent to msgHandler from the main thread through runOnUiThread, whatever
	 * thread the SDK calls onEvent on.
	 */
	private final EMEventListener newMessageListener = new EMEventListener() {
		@Override
		public void onEvent(EMNotifierEvent event) {
			if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (msgHandler != null) {
							msgHandler.sendEmptyMessage(MSG_REFRESH_TIPS);
						}
					}
				});
			}
		}
	};

	public static boolean isActive() {
		return active;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null instead of the saved state, so the framework restores no old fragments and
		// FrameManager rebuilds the content.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		CloseActivityClass.getinstance().addActivity(this);
		active = true;
		initBottomMenu();
		// Loads the default plugin and highlights tab 0.
		FrameManager.getInstance().loadPluginToMainActivity(this, FrameManager.getInstance().getDefaultOpenTag());
		toggleBottomMenu(0);
		startService(new Intent(this, PomeloClientService.class));
		OcApplicationContext.getPomeloHelper().registerPomeloConnectListener(new PomeloConnectListener() {
			@Override
			public void onDisconnect() {
			}

			@Override
			public void onConnect() {
			}

			@Override
			public void refreshUi() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshUI();
						if (msgHandler != null) {
							msgHandler.sendEmptyMessage(MSG_REFRESH_TIPS);
						}
					}
				});
			}

			@Override
			public void onAdd() {
			}
		});
		EMChatManager.getInstance().registerEventListener(newMessageListener);
		if (getIntent().getBooleanExtra("conflict", false)) {
			showConflictDialog();
		}
	}

	private void initBottomMenu() {
		LinearLayout menu = (LinearLayout) findViewById(R.id.main_bottom_menu);
		LayoutInflater inflater = getLayoutInflater();
		menuData = FrameManager.getInstance().getFunMenuData();
		for (int i = 0; i < menuData.size(); i++) {
			final Map<String, Object> item = menuData.get(i);
			// Captured per item so each click highlights its own tab.
			final int index = i;
			View v = inflater.inflate(R.layout.main_bottom_menu_item, menu, false);
			((TextView) v.findViewById(R.id.menu_text)).setText((String) item.get(Constants.DEFAULTS.LIST_TEXT));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FrameManager.getInstance().loadPluginToMainActivity(MainActivity.this,
							(String) item.get(Constants.DEFAULTS.LIST_TAG));
					toggleBottomMenu(index);
				}
			});
			menu.addView(v);
			menuViews.add(v);
		}
	}

	@Override
	public void toggleBottomMenu(int menuTabId) {
		for (int i = 0; i < menuViews.size(); i++) {
			// Only the tab equal to menuTabId gets the active icon; icons are drawable ids stored
			// as Integer in the menu data, and an out-of-range id leaves all tabs inactive.
			String key = i == menuTabId ? Constants.DEFAULTS.LIST_IMAGEVIEW_ACTIVE : Constants.DEFAULTS.LIST_IMAGEVIEW;
			((ImageView) menuViews.get(i).findViewById(R.id.menu_icon)).setImageResource((Integer) menuData.get(i).get(key));
		}
	}

	@Override
	public void refreshUI() {
		// Only the two plugin tags shown have counts; other tabs get 0 with a hidden badge, while
		// e.g. 3 unread shows a visible "3".
		for (int i = 0; i < menuData.size(); i++) {
			Object tag = menuData.get(i).get(Constants.DEFAULTS.LIST_TAG);
			int count = 0;
			if ("RecordPlugin".equals(tag)) {
				count = PomeloMsgManager.getInstance().getTotalUnReadMsgCount(this);
			} else if ("MomentPlugin".equals(tag)) {
				count = PomeloMsgManager.getInstance().getTotalUnReadDongtaiMsgCount(this);
			}
			TextView badge = (TextView) menuViews.get(i).findViewById(R.id.menu_badge);
			badge.setText(String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setHandler(Handler msgHandler) {
		this.msgHandler = msgHandler;
	}

	@Override
	public void clearContent(List<Fragment> fragmentList) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : fragmentList) {
			ft.remove(fragment);
			// The reference is cleared so getActiveFragment does not return a removed fragment.
			if (fragment == activeFragment) {
				activeFragment = null;
			}
		}
		// commitAllowingStateLoss does not throw when called after the state is saved, but such a
		// change may be lost on restore.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void switchContent(Fragment from, Fragment to, int container) {
		// Switching to the same fragment does nothing; otherwise the old one is hidden and the new
		// one is shown if already added, or added into main_content.
		if (from == to) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (from != null) {
			ft.hide(from);
		}
		if (to.isAdded()) {
			ft.show(to);
		} else {
			ft.add(R.id.main_content, to);
		}
		ft.commitAllowingStateLoss();
		activeFragment = to;
	}

	@Override
	public Fragment getActiveFragment() {
		return activeFragment;
	}

	@Override
	public Activity getMainActivity() {
		return this;
	}

	@Override
	public HttpUtils getHttpUtils() {
		return super.getHttpUtils();
	}

	@Override
	public DbUtils getDbUtils() {
		return super.getDbUtils();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUI();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first asks FrameManager to open a parent fragment and is consumed when it does.
		if (keyCode == KeyEvent.KEYCODE_BACK && FrameManager.getInstance().openParentFragment()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs out before showing the dialog; confirming opens BeforeLoginActivity and closes this
	 * screen.
	 */
	private void showConflictDialog() {
		isConflict = true;
		OcApplicationContext.getInstance().logout(null);
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.connect_conflict)
				.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MainActivity.this, BeforeLoginActivity.class));
						finish();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		// Undoes the flag and listener registrations from onCreate and destroys all plugins.
		active = false;
		OcApplicationContext.getPomeloHelper().unRegisterPomeloConnectListener();
		EMChatManager.getInstance().unregisterEventListener(newMessageListener);
		FrameManager.getInstance().destoryAllPlugins();
		super.onDestroy();
	}
}
