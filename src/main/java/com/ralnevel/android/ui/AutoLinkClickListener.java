package com.ralnevel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

/**
 * Opens a field's value by its field type: e-mail ("2"), phone ("3"),
 * address ("14"), otherwise as a web link titled with the field's label.
 * The value is the one given or, if none, the clicked view's R.string.tag_url tag
 * (its type in the R.string.tag_type tag).
 */
public class AutoLinkClickListener implements View.OnClickListener {

	private final Context context;
	private final String url;
	private final String title;

	public AutoLinkClickListener(Context context, String url, String title) {
		this.context = context;
		this.url = url;
		this.title = title;
	}

	@Override
	public void onClick(View v) {
		String type = (String) v.getTag(R.string.tag_type);
		String value = url != null ? url : (String) v.getTag(R.string.tag_url);
		if (value == null) {
			return;
		}
		if ("2".equals(type)) {
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)));
		} else if ("3".equals(type)) {
			context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value)));
		} else if ("14".equals(type)) {
			context.startActivity(WebViewActivityNew.getIntent(context,
					"https://www.google.com/maps?q=" + Uri.encode(value), title, true));
		} else {
			if (!value.startsWith("http://") && !value.startsWith("https://")) {
				value = "http://" + value;
			}
			context.startActivity(WebViewActivityNew.getIntent(context, value, title, true));
		}
	}
}
