// Stands in for the Easemob SDK's connection listener: told when the session ends on the server side.
package com.easemob;

public interface EMConnectionListener {

	void onDisconnected(int error);
}
