// Replacement server: one REST endpoint of the backend, returning the reply's data.
package stubs.server;

public interface Endpoint {
	Object handle(Request req) throws Exception;
}
