/*
 * Turns a JSON array of tag objects into list rows, each showing the object's "tagName" on a
 * background drawn at random from six fixed colours. getCount and getItem treat a null array as
 * empty. getView reuses recycled rows through a ViewHolder kept in the view's tag, then sets the
 * text and background.
 */
package com.priteno.qingqing.app.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priteno.qingqing.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagListAdapter extends BaseAdapter {

	private JSONArray tagList;
	private Context mContext;

	public TagListAdapter(Context context, JSONArray tagList) {
		this.mContext = context;
		this.tagList = tagList;
	}

	@Override
	public int getCount() {

		return tagList == null ? 0 : tagList.length();
	}

	@Override
	public Object getItem(int position) {

		try {
			// getJSONObject throws when the entry at position is not an object; the exception is
			// logged and null is returned.
			return tagList == null ? null : tagList.getJSONObject(position);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject tagObj = (JSONObject) this.getItem(position);
		ViewHolder holder;
		// A freshly inflated row stores its holder with setTag, so a recycled convertView skips
		// the findViewById lookup.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.tag_item, null);
			holder = new ViewHolder();
			holder.tagTxt = (TextView) convertView.findViewById(R.id.tag_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			holder.tagTxt.setText(tagObj.getString("tagName"));
		} catch (JSONException e) {

			e.printStackTrace();
		}
		// The colour is drawn again on every getView call, so a row can change colour each time it
		// is re-bound, for example when scrolled back into view.
		convertView.setBackgroundDrawable(getRandomColor());
		return convertView;
	}

	private class ViewHolder {
		private TextView tagTxt;
	}

	private ColorDrawable getRandomColor() {
		// randomNum lies in 0..99, so randomNum % 6 is 0..5; e.g. 47 % 6 = 5 takes case 5, and
		// remainder 0 keeps the value set before the switch.
		int randomNum = (int) (Math.random() * 100);
		ColorDrawable dw = new ColorDrawable(0xB04AB1EC);
		switch (randomNum % 6) {
		case 1:
			dw = new ColorDrawable(0xB0FFA500);
			break;
		case 2:
			dw = new ColorDrawable(0xB0F07F80);
			break;
		case 3:
			dw = new ColorDrawable(0xB05BCE33);
			break;
		case 4:
			dw = new ColorDrawable(0xB0CE76D3);
			break;
		case 5:
			dw = new ColorDrawable(0xB076CED3);
			break;
		default:
			break;
		}
		return dw;
	}
}
