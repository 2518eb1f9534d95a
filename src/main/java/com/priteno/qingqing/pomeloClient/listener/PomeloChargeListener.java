/*
 * Listener taking an int stage plus a log string or message strings.
 */
package com.priteno.qingqing.pomeloClient.listener;

public interface PomeloChargeListener {
	void onVoiceCallChargeStage(int stage, String log);

	void onCallStateChanged(int stage, String... msg);
}
