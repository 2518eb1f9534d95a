/*
 * Shows Topic objects as list_topic_item rows, each with a name and a hot count. The name's
 * background drawable is picked at random on every bind, so a row can change color when it is
 * rebound.
 */
package com.priteno.qingqing.moment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.po.Topic;

import java.util.List;

public class TopicItemAdapter extends BaseAdapter {

	private List topicList;
	private Context mContext;
	
	public TopicItemAdapter(Context context,List datalist) {
		mContext = context;
		topicList = datalist;
	}
	
	@Override
	public int getCount() {
		if(topicList != null){
			return topicList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int i) {
		if(topicList != null){
			return topicList.get(i);
		}
		return null;
	}
	
	/**
	 * Math.random()*100 gives 0–99, and the remainder mod 6 selects one of six drawables. For
	 * example, 47 % 6 = 5 selects purple. Remainders 0–3 each occur 17 times and 4–5 only 16
	 * times.
	 */
	private int getRandomColorRect(){
		int random = (int)(Math.random() * 100);
		int bgid = R.drawable.blue_color_button_style;
		switch (random % 6) {
		case 0:
			bgid = R.drawable.pink_button_style01;
			break;
		case 1:
			bgid = R.drawable.blue_color_button_style;
			break;
		case 2:
			bgid = R.drawable.red_color_button_style;
			break;
		case 3:
			bgid = R.drawable.yellow_color_button_style;
			break;
		case 4:
			bgid = R.drawable.green_color_button_style;
			break;
		case 5:
			bgid = R.drawable.purple_color_button_style;
			break;
		}
		
		return bgid;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		
		ViewHolder holder = null;
		
		// Every element must be a Topic, because the cast runs before the view is prepared.
		final Topic topicItem = (Topic)getItem(i);
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.list_topic_item, null);
			
			holder.name = (TextView)view.findViewById(R.id.topic_name);
			holder.hotRate = (TextView)view.findViewById(R.id.topic_hot_rate);
			
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		
		holder.name.setText(topicItem.getName());
		holder.hotRate.setText(topicItem.getHotCount());
		// A new color is drawn on each call rather than being stored per topic.
		holder.name.setBackgroundResource(getRandomColorRect());
		
		return view;
	}

	/**
	 * Caches the two text views so findViewById runs only at inflation.
	 */
	private class ViewHolder{
		
		TextView name;
		TextView hotRate;
		
	}
	
}
