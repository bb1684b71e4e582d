// Stand-in for android-json-rpc's org.alexd.jsonrpc.JSONRPCException (not served by any registry).
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

	/** error: the server's "error" member; its JSON text is the message */
	public JSONRPCException(Object error) {
		super(error.toString());
	}

	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
