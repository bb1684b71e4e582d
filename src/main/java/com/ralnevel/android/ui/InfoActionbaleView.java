/*
 * Builds one tappable contact-info row and routes a tap on it to the matching action: a web page,
 * the dialer, an email composer or a map. getActionbaleView inflates the row, picks an icon from
 * the numeric type key and stores the key, id and title as tags on the row's layout. The shared
 * click listener reads those tags back, maps the key to an internal action code and calls one of
 * the open helpers. All fields are static, so the helpers start activities through whichever
 * context was passed to the most recent getActionbaleView call.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

public class InfoActionbaleView {
	/**
	 * Set on every getActionbaleView call and read by the click listener and every open helper
	 * when starting activities.
	 */
	private static Context context;
	private static View view;
	private static String value;
	private static TextView title;
	private static ImageView iv;
	private static LinearLayout mainLayout;

	public static View getActionbaleView(final Context context, String value,
			String key, String id, String mtitle) {

		InfoActionbaleView.context = context;
		InfoActionbaleView.value = value;
		view = LayoutInflater.from(context).inflate(
				R.layout.info_iconable_item_1, null);
		title = (TextView) view.findViewById(R.id.txt_title);
		iv = (ImageView) view.findViewById(R.id.icon);

		mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);

		// Keys without a branch, including "5", keep the layout's default icon.
		if (key.equals("17")) {

			iv.setImageResource(R.drawable.info_twitter_icon);

		} else if (key.equals("15")) {

			iv.setImageResource(R.drawable.info_facebook_icon);
		}

		else if (key.equals("16")) {

			iv.setImageResource(R.drawable.info_linkedin_icon);
		}

		else if (key.equals("18")) {

			iv.setImageResource(R.drawable.info_g_plus_icon);
		}

		else if (key.equals("2")) {

			iv.setImageResource(R.drawable.info_email_icon);
		}

		else if (key.equals("3")) {

			iv.setImageResource(R.drawable.info_phone_icon);
		}

		else if (key.equals("14")) {

			iv.setImageResource(R.drawable.info_address_icon);
		}

		else if (key.equals("4")) {

			iv.setImageResource(R.drawable.info_website_icon);
		}

		title.setText(InfoActionbaleView.value);

		// The tags carry everything the listener needs, because one shared listener instance
		// serves every row and holds no per-row state.
		mainLayout.setTag(R.id.key_tag_type, key);
		mainLayout.setTag(R.id.key_tag_id, id);
		mainLayout.setTag(R.id.key_tag_title, mtitle);
		mainLayout.setOnClickListener(info_tag_clickListener);

		return view;
	}

	private static View.OnClickListener info_tag_clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			FlurryAgent.logEvent("AttendeeContactInfoTouchedNum");
			AnalyticsUtil.logEvent("AttendeeContactInfoTouchedNum");

			String type = (String) v.getTag(R.id.key_tag_type);
			String mid = (String) v.getTag(R.id.key_tag_id);
			String mtitle = (String) v.getTag(R.id.key_tag_title);
			// Stays -1 for any type not listed below, and the second switch then does nothing.
			int ptype = -1;
			switch (type) {
			case "3":
				ptype = 2;
				break;
			case "4":
				ptype = 3;
				break;
			case "15":
				ptype = 5;
				break;
			case "16":
				ptype = 6;
				break;
			case "2":
				ptype = 7;
				break;
			case "14":
				ptype = 8;
				break;
			case "17":
				ptype = 1;
				break;
			case "18":
				ptype = 4;
				break;
			// Type "5" maps to 0, which falls through into the same handling as Twitter.
			case "5":
				ptype = 0;
				break;
			}

			switch (ptype) {
			case 0:
			case 1: // Twitter
				String url;
				// A handle such as "@name" becomes "name" in the handle URL. Any other value goes
				// to the search URL with its first character dropped by substring(1).
				if (mid.startsWith("@")) {
					String handle = mid.replaceFirst("@", "");
					url = context.getString(R.string.twitter_handle_url,
							handle);
				} else {
					url = context.getString(R.string.twitter_search_url,
							mid.substring(1, mid.length()));
				}
				openLink(url);
				break;
			case 2: // phone
				openDialer(mid);
				break;
			case 3: // website
			case 4: // google
			case 5: // Facebook
			case 6: // LinkedIn
				openLink(mid);
				break;
			case 7: // mail
				openEmail(mid);
				break;
			case 8: // adress
				openAddress(mid, mtitle);
				break;
			}
		}
	};

	private static void openAddress(String mid, String title) {
		try {
			Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse(mid));
			// If an installed app can handle the URI, the address opens there. Otherwise a maps
			// search opens in the in-app web view.
			if (nav.resolveActivity(context.getPackageManager()) != null) {

				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(mid)));

			} else {
				// The substring starts at the first '=' in mid and includes it. If mid has no '=',
				// indexOf gives -1, substring throws, and the catch below only prints the stack
				// trace.
				String addrString = mid.substring(mid.indexOf("="));
				context.startActivity(WebViewActivityNew.getIntent(context,
						"https://www.google.com/maps?q=" + addrString, title,
						true));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void openLink(String link) {
		context.startActivity(WebViewActivityNew.getIntent(context, link, null,
				true));
	}

	private static void openDialer(String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + number));
		context.startActivity(intent);
	}

	private static void openEmail(String email) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + email));
		context.startActivity(intent);
	}
}
