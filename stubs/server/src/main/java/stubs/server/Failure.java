// Replacement server: a refused REST request, answered with success false, msg and errorCode.
package stubs.server;

public class Failure extends RuntimeException {
	public final int errorCode;

	public Failure(String msg) {
		this(msg, 1);
	}

	public Failure(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}
}
