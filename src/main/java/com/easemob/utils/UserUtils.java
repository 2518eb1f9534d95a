/*
 * Sets the avatar for the two reserved notification ids by loading a bundled drawable with Picasso
 * in RGB_565 format; any other username leaves the ImageView untouched.
 */
package com.easemob.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.priteno.qingqing.R;
import com.squareup.picasso.Picasso;

public class UserUtils {

    /**
     * 设置用户头像
     */
    public static void setUserAvatar(Context context, String username, ImageView imageView){
    	// These ids match the ones UserManager.getUser assigns to its reserved notification users.
    	if("item_apply".equals(username)){
    		Picasso.with(context).load(R.drawable.apply_notify_icon)
    		.config(Bitmap.Config.RGB_565).into(imageView);
    		
    	}
        if("item_notify".equals(username)){
    		Picasso.with(context).load(R.drawable.system_notify_icon)
    		.config(Bitmap.Config.RGB_565).into(imageView);
    		
    	}
    }

}
