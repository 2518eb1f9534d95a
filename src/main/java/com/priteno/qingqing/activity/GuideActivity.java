/*
 * Steps through four guide images one tap at a time, then opens MainActivity and closes itself.
 * Each tap recycles the shown bitmap before readBitMap decodes the next, with currentImg as the
 * index shared by the tap handler and both arrays.
 */
package com.priteno.qingqing.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;

public class GuideActivity extends BaseActivity {
	
	private ImageView images;
	int [] image = new int[]{
		 R.drawable.guide_pic01, R.drawable.guide_pic02, R.drawable.guide_pic03, R.drawable.guide_pic04
	};
	Bitmap [] bitmap = new Bitmap[image.length];
	int currentImg = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		images = (ImageView) findViewById(R.id.imageview);
		// Only the first image is decoded up front; the other slots stay null until a tap reaches
		// them.
		bitmap[0] = readBitMap(this, image[0]);
		images.setImageBitmap(bitmap[0]);
		images.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the last index, 3 for four images, a tap leaves the guide instead of
				// advancing.
				if(currentImg == image.length - 1){
					Intent intent = new Intent(GuideActivity.this, MainActivity.class);
					startActivity(intent);
					GuideActivity.this.finish();
				} else{
					bitmap[currentImg].recycle();
					// The array index is evaluated first, so ++ moves currentImg before
					// image[currentImg] is read: from 0, this recycles bitmap[0] and loads
					// image[1] into bitmap[1].
					bitmap[++currentImg] = readBitMap(GuideActivity.this, image[currentImg]);
					images.setImageBitmap(bitmap[currentImg]);
					Log.i("sjdfah", String.valueOf(currentImg));
				}
			}
		});
	}
	
	/**
	 * RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
	 */
	private static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        return BitmapFactory.decodeStream(context.getResources().openRawResource(resId),null,opt);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_guide, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// action_settings is consumed here with no further action; all other items go to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
