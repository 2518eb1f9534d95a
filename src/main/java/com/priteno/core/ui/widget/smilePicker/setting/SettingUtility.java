/*
 * Static accessors for app settings. Each one passes a key and a default, together with the
 * application instance from OcApplicationContext, to SettingHelper. Some keys are named constants
 * and others are written inline. The first-start and first-show checks read a flag with a default
 * of true and then write false to the same key.
 */
package com.priteno.core.ui.widget.smilePicker.setting;

import android.content.Context;

import com.priteno.qingqing.app.OcApplicationContext;

public class SettingUtility {

    private static final String FIRSTSTART = "firststart";
    private static final String LAST_FOUND_WEIBO_ACCOUNT_LINK = "last_found_weibo_account_link";
    private static final String BLACK_MAGIC="black_magic";
    private static final String CLICK_TO_TOP_TIP = "click_to_top_tip";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private SettingUtility() {}



    public static void setDefaultAccountId(String sIdStr) {
        SettingHelper.setEditor(getContext(), "id", sIdStr);
    }

    public static String getDefaultAccountId() {
        return SettingHelper.getSharedPreferences(getContext(), "id", "");
    }



    private static Context getContext() {
        return OcApplicationContext.getInstance();
    }

    public static boolean firstStart() {
        // Writes false only when the read returned true, unlike the two first-show checks below,
        // which write false on every call.
        boolean returnValue = SettingHelper.getSharedPreferences(getContext(), FIRSTSTART, true);

        // 如果returnValue仍然为 true 说明是第一次启动 我们此时置为false
        if (returnValue) {
            SettingHelper.setEditor(getContext(), FIRSTSTART, false);
        }

        return returnValue;
    }



    public static void setDefaultSoftKeyBoardHeight(int keyBoardDefaultHeight) {
        SettingHelper.setEditor(getContext(), "default_softkeyboard_height", keyBoardDefaultHeight);
    }

    public static int getDefaultSoftKeyBoardHeight() {
        // 400 is passed as the default to use when no height has been saved.
        return SettingHelper.getSharedPreferences(getContext(), "default_softkeyboard_height", 400);
    }

    public static String getLastFoundWeiboAccountLink() {
        return SettingHelper.getSharedPreferences(getContext(), LAST_FOUND_WEIBO_ACCOUNT_LINK, "");
    }

    public static void setLastFoundWeiboAccountLink(String lastFoundWeiboAccountLink) {
        SettingHelper.setEditor(getContext(), LAST_FOUND_WEIBO_ACCOUNT_LINK, lastFoundWeiboAccountLink);
    }

    public static boolean isBlackMagicEnabled(){
        return SettingHelper.getSharedPreferences(getContext(), BLACK_MAGIC,false);
    }

    /**
     * Takes no argument and only ever writes true; nothing in this class writes false to this key.
     */
    public static void setBlackMagicEnabled(){
        SettingHelper.setEditor(getContext(), BLACK_MAGIC, true);
    }


    public static boolean isFollowingOrFanListFirstShow() {
        boolean result = SettingHelper.getSharedPreferences(getContext(), "is_following_or_fan_list_first_show", true);
        SettingHelper.setEditor(getContext(), "is_following_or_fan_list_first_show", false);
        return result;
    }

    public static boolean isClickToTopTipFirstShow() {
        boolean result = SettingHelper.getSharedPreferences(getContext(), CLICK_TO_TOP_TIP, true);
        SettingHelper.setEditor(getContext(), CLICK_TO_TOP_TIP, false);
        return result;
    }
}
