/*
 * Chat model that passes contact saving and loading straight to the UserManager singleton and
 * reports the app's package name as its process name.
 */
package com.priteno.qingqing.hxlib;

import android.content.Context;

import com.easemob.applib.db.UserManager;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.model.DefaultHXSDKModel;

import java.util.List;
import java.util.Map;

public class OcHXSDKModel extends DefaultHXSDKModel {

    public OcHXSDKModel(Context ctx) {
        super(ctx);
    }


    public boolean saveContactList(Context mContext, List<BaseUserInfo> contactList) {

        return UserManager.getInstance().saveContactList(mContext, contactList);
    }


    public Map<String, BaseUserInfo> getContactList(Context mContext) {

        return UserManager.getInstance().getContactList(mContext);
    }

    @Override
    public String getAppProcessName() {
        // The package name is also the default process name for the app's components.
        return context.getPackageName();
    }
}
