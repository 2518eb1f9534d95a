/*
 * Holds one shared, ordered table of emoji characters that is built once when the class loads and
 * handed out through the singleton accessor. Callers receive the live map, so they see entries in
 * insertion order when iterating, and any change one caller makes is seen by every later caller.
 */
package com.priteno.core.ui.widget.smilePicker.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmojiMap {
	/**
	 * Created eagerly during class initialization, so getInstance needs no locking and never
	 * returns null.
	 */
	private static EmojiMap instance=new EmojiMap();
	/**
	 * LinkedHashMap keeps keys in the order they are put below, which fixes the order in which the
	 * picker iterates them.
	 */
	private Map<String, String> emoji;
	
	private EmojiMap(){
		emoji = new LinkedHashMap<String,String>();
		// Keys are single emoji written as UTF-16 escapes. The first 37 need surrogate pairs and
		// the final twelve are single chars, and every key maps to the same one-space value.
		emoji.put("\uD83D\uDE04", " ");
		emoji.put("\uD83D\uDE0A", " ");
		emoji.put("\uD83D\uDE03", " ");
		emoji.put("\uD83D\uDE09", " ");
		emoji.put("\uD83D\uDE0D", " ");
		emoji.put("\uD83D\uDE18", " ");
		emoji.put("\uD83D\uDE1A", " ");
		emoji.put("\uD83D\uDE33", " ");
		emoji.put("\uD83D\uDE0C", " ");
		emoji.put("\uD83D\uDE01", " ");
		emoji.put("\uD83D\uDE1C", " ");
		emoji.put("\uD83D\uDE1D", " ");
		emoji.put("\uD83D\uDE12", " ");
		emoji.put("\uD83D\uDE0F", " ");
		emoji.put("\uD83D\uDE13", " ");
		emoji.put("\uD83D\uDE14", " ");
		emoji.put("\uD83D\uDE1E", " ");
		emoji.put("\uD83D\uDE16", " ");
		emoji.put("\uD83D\uDE25", " ");
		emoji.put("\uD83D\uDE30", " ");
		emoji.put("\uD83D\uDE28", " ");
		emoji.put("\uD83D\uDE23", " ");
		emoji.put("\uD83D\uDE22", " ");
		emoji.put("\uD83D\uDE2D", " ");
		emoji.put("\uD83D\uDE02", " ");
		emoji.put("\uD83D\uDE32", " ");
		emoji.put("\uD83D\uDE31", " ");
		emoji.put("\uD83D\uDE20", " ");
		emoji.put("\uD83D\uDE21", " ");
		emoji.put("\uD83D\uDE2A", " ");
		emoji.put("\uD83D\uDE37", " ");
		emoji.put("\uD83D\uDC7F", " ");
		emoji.put("\uD83D\uDC7D", " ");
		emoji.put("\uD83D\uDC94", " ");
		emoji.put("\uD83D\uDC93", " ");
		emoji.put("\uD83D\uDC4D", " ");
		emoji.put("\uD83D\uDC4E", " ");
		emoji.put("\u2648", " ");
		emoji.put("\u2649", " ");
		emoji.put("\u264A", " ");
		emoji.put("\u264B", " ");
		emoji.put("\u264C", " ");
		emoji.put("\u264D", " ");
		emoji.put("\u264E", " ");
		emoji.put("\u264F", " ");
		emoji.put("\u2650", " ");
		emoji.put("\u2651", " ");
		emoji.put("\u2652", " ");
		emoji.put("\u2653", " ");
		
	}
	
	public static EmojiMap getInstance() {
		return instance;
	}
	
	/**
	 * Returns the internal map itself, not a copy, so a caller's edits change it for all users of
	 * the singleton.
	 */
	public Map<String,String>getMap(){
		return emoji;
	}
	


}
