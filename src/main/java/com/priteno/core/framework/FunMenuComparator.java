/*
 * Orders maps ascending by the Integer stored under the list-index key. Every map must hold an
 * Integer there; otherwise compare throws.
 */
package com.priteno.core.framework;

import com.priteno.core.configs.Constants;

import java.util.Comparator;
import java.util.Map;

public class FunMenuComparator implements Comparator<Map<String, Object>> {
	@Override
	public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
		return ((Integer) lhs.get(Constants.DEFAULTS.LIST_INDEX)).compareTo((Integer) rhs.get(Constants.DEFAULTS.LIST_INDEX));
	}
}
