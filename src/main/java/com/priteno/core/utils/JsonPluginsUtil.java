/*
 * Thin wrappers over fastjson: one parses a JSON object into an instance of the given class, the
 * other parses a JSON array into a list of them.
 */
package com.priteno.core.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonPluginsUtil {
	public static <T> T jsonToBean(String json, Class<T> beanClass) {
		return JSON.parseObject(json, beanClass);
	}

	public static <T> List<T> jsonToBeanList(String jsonArray, Class<T> beanClass) {
		return JSON.parseArray(jsonArray, beanClass);
	}
}
