// Stand-in for VolleyPlus' com.android.volley.misc.AsyncTask, its copy of the platform AsyncTask
// (VolleyPlus is not served by any registry).
package com.android.volley.misc;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
