/*
 * Builds spans for message and feed text: each picker emoji is drawn 1.2 times larger, and feed
 * text additionally gets clickable topic links.
 */
package com.easemob.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.priteno.core.ui.widget.smilePicker.utils.EmojiMap;
import com.priteno.qingqing.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spans for message and feed text: the picker's emoji, and in feed text "#topic#" links that open
 * the topic's moments.
 */
public class SmileUtils {

	private static final Pattern TOPIC = Pattern.compile("#[^#]+#");
	private static final String TOPIC_ACTIVITY = "com.priteno.qingqing.moment.activity.AllMomenByTopicActivity";
	private static final float EMOJI_SCALE = 1.2f;

	public static Spannable getSmiledText(Context context, String text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
		String s = spannable.toString();
		// Every occurrence of each emoji key is enlarged. The search restarts after the end of
		// each match, so one key never matches overlapping text twice. A null text yields an empty
		// spannable.
		for (String emoji : EmojiMap.getInstance().getMap().keySet()) {
			int from = 0;
			int at;
			while ((at = s.indexOf(emoji, from)) != -1) {
				spannable.setSpan(new RelativeSizeSpan(EMOJI_SCALE), at, at + emoji.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				from = at + emoji.length();
			}
		}
		return spannable;
	}

	public static Spannable getFreshNewsText(Context context, String text) {
		Spannable spannable = getSmiledText(context, text);
		Matcher m = TOPIC.matcher(spannable);
		// The pattern needs at least one non-# character between two # marks. For example, "a
		// #cat# b #dog#" gives two spans, "#cat#" and "#dog#", while "##" gives none. The topic
		// name passed on keeps its # marks.
		while (m.find()) {
			spannable.setSpan(new TopicSpan(context, m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	private static class TopicSpan extends ClickableSpan {

		private final Context context;
		private final String topicName;

		TopicSpan(Context context, String topicName) {
			this.context = context;
			this.topicName = topicName;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent();
			intent.setClassName(context, TOPIC_ACTIVITY);
			intent.putExtra("topicName", topicName);
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(context.getResources().getColor(R.color.widget_topic_text));
			ds.setUnderlineText(false);
		}
	}
}
