// Stand-in for VolleyPlus' com.android.volley.error.VolleyError (VolleyPlus is not served by any registry).
package com.android.volley.error;

public class VolleyError extends Exception {

	public VolleyError(Throwable cause) {
		super(cause);
	}
}
