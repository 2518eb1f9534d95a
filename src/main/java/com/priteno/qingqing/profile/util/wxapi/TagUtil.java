/*
 * Maps a slot number from 0 to 5 to one of six colored button drawables, either chosen at random
 * or picked by the caller, with the blue style as the fallback.
 */
package com.priteno.qingqing.profile.util.wxapi;

import com.priteno.qingqing.R;

public class TagUtil {
	public static int getRandomColorRect(){
		int resId = R.drawable.blue_color_button_style;
        // Math.random()*100 truncates to 0..99, and % 6 maps that to 0..5; indices 0 to 3 each
        // come from 17 of those 100 values and indices 4 and 5 from 16.
        int index = (int)(Math.random()*100) % 6;
        switch(index){
	        case 0:
	        	resId = R.drawable.pink_button_style01;
	        	break;
	        case 1:
	        	resId = R.drawable.blue_color_button_style;
	        	break;
	        case 2:
	        	resId = R.drawable.red_color_button_style;
	        	break;
	        case 3:
	        	resId = R.drawable.yellow_color_button_style;
	        	break;
	        case 4:
	        	resId = R.drawable.green_color_button_style;
	        	break;
	        case 5:
	        	resId = R.drawable.purple_color_button_style;
	        	break;
        }
        
        return resId;
	}
	
	
	/**
	 * Uses the same table as the random version, so callers get a stable color per index; a
	 * negative index or one above 5 falls through to the blue default.
	 */
	public static int getRandomColorRect(int index){
		int resId = R.drawable.blue_color_button_style;
        switch(index){
	        case 0:
	        	resId = R.drawable.pink_button_style01;
	        	break;
	        case 1:
	        	resId = R.drawable.blue_color_button_style;
	        	break;
	        case 2:
	        	resId = R.drawable.red_color_button_style;
	        	break;
	        case 3:
	        	resId = R.drawable.yellow_color_button_style;
	        	break;
	        case 4:
	        	resId = R.drawable.green_color_button_style;
	        	break;
	        case 5:
	        	resId = R.drawable.purple_color_button_style;
	        	break;
        }
        
        return resId;
	}
	
}
