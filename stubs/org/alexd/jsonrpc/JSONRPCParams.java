// Stand-in for android-json-rpc's org.alexd.jsonrpc.JSONRPCParams (not served by any registry).
package org.alexd.jsonrpc;

public class JSONRPCParams {

	public enum Versions {
		VERSION_2
	}
}
