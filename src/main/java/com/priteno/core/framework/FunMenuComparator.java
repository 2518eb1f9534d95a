package com.priteno.core.framework;

import java.util.Comparator;
import java.util.Map;

public class FunMenuComparator implements Comparator<Map<String, Object>> {
	@Override
	public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
		return ((Integer) lhs.get("index")).compareTo((Integer) rhs.get("index"));
	}
}
