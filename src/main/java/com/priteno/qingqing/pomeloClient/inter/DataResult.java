/*
 * Callback interface reporting a single boolean success result.
 */
package com.priteno.qingqing.pomeloClient.inter;

public interface DataResult {
	public void result(boolean success);
}
