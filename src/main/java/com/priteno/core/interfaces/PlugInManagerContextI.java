/*
 * Plug-in manager contract: build the main activity intent, expose the current plug-in fragment,
 * load bitmaps by resource id and clear caches.
 */
package com.priteno.core.interfaces;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

public interface PlugInManagerContextI {
	public Intent createMainActivityIntent(Context context);

	public Fragment getCurrentFunPluginFragment();

	public Bitmap getBitmapFormResId(int resid);

	public void clearBitmapCache();

	public void clearAllCache();
}
