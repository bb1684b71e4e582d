/*
 * Shows a dialog listing one sponsor's phone, email and website, and opens the dialer, an email
 * app or a web view when a row is tapped. The sponsor is passed through a static field set by
 * show(), not through fragment arguments, so build and onActivityCreated read whatever sponsor was
 * passed last. build sets the title, layout and OK button. onActivityCreated logs a detail event,
 * builds the rows and binds them with a custom icon and title binder. On dismiss, if any rows
 * existed, bonus points are consumed for the sponsor when its feature check matches.
 */
package com.ralnevel.android.eventedge.about;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SponsorFragmentDialog extends SimpleDialogFragment{

	public static String TAG = "SponsorFragmentDialog";
	/**
	 * Type codes stored under each row's "type" key. The view binder and the click handler compare
	 * against them.
	 */
	public static final String LINK_PHONE = "0";
	public static final String LINK_EMAIL = "1";
	public static final String LINK_WEB = "2";
	/**
	 * Static and shared by every instance, and each show() call overwrites it. A fragment
	 * recreated in a new process sees null, which the null checks in build and onActivityCreated
	 * handle.
	 */
	private static SponsorVO sponsorVO;
	/**
	 * Rows of "type" and "value" entries, filled in onActivityCreated. onDismiss uses its size to
	 * decide whether to award points.
	 */
	final List<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
	
	public SponsorFragmentDialog() {
		// Required empty public constructor
	}

	
	public static void show(FragmentActivity context, SponsorVO object) {
		
		SponsorFragmentDialog.sponsorVO = object;
		// A null sponsor shows nothing.
		if(SponsorFragmentDialog.sponsorVO!=null){
			new SponsorFragmentDialog().show(
					context.getSupportFragmentManager(), TAG);
		}

	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Points are consumed only if at least one contact row was built and the fragment is still
		// attached. The sponsor must have feature id 3 itself or pass checkExtraModule against 3.
		if(maplist.size()>0 && getActivity() != null){
			
			if(sponsorVO.getFeatureId() == 3 ||
					DashBoardActivity.checkExtraModule(sponsorVO.getFeatureId(),3)){
				CroutonUtil.consumeBonusPoints(getActivity(), 7, String.valueOf(sponsorVO.getSponsorID()), CroutonUtil.RuleMatch.Exact);
			}
		}
	}
	
	
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		// With no sponsor the builder is returned unchanged, and onActivityCreated then dismisses
		// the dialog.
		if (sponsorVO == null) {
			return builder;
		}
		builder.setTitle(sponsorVO.getLabel());
		View rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.sponsor_list_fragment, null);
		
		
		
		builder.setView(rootView).setPositiveButton(R.string.alert_btn_ok, 
				new View.OnClickListener() {
			
					public void onClick(View view) {
						dismiss();
					}
				});
		return builder;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (sponsorVO == null) {
			dismiss();
			return;
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("sponsor_id", sponsorVO.getSponsorID() + "");
		FlurryAgent.logEvent("SponsorDetail", data);
		AnalyticsUtil.logEvent("SponsorDetail", data);
		
		
		String sp_web = sponsorVO.getSponsorWebsite();
		String sp_p = sponsorVO.getSponsorPhone();
		String sp_e = sponsorVO.getSponsorEmail();

		if ((!TextUtils.isEmpty(sp_e)) || (!TextUtils.isEmpty(sp_web))
				|| (!TextUtils.isEmpty(sp_p))) {

			
			// Rows are added in a fixed order (phone, email, website), each only if its value is
			// non-empty. For example, a sponsor with only a website gives one row.
			if (sp_p != null && sp_p.length() > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", LINK_PHONE);
				map.put("value", sp_p);
				maplist.add(map);
			}
			if (sp_e != null && sp_e.length() > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", LINK_EMAIL);
				map.put("value", sp_e);
				maplist.add(map);
			}

			if (sp_web != null && sp_web.length() > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", LINK_WEB);
				map.put("value", sp_web);
				maplist.add(map);
			}
			
		}
		
		
		
		ListView listView = (ListView) getView().findViewById(R.id.listview);
		// "value" binds to the text view and "type" to the image view. The binder below takes over
		// the image binding.
		final SimpleAdapter adapter = new SimpleAdapter(getActivity(), maplist,
				R.layout.sponsorlistitem, new String[] { "value", "type" },
				new int[] { R.id.txtvalue, R.id.imageViewType });
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// For the image view, the type code chooses the icon and sets the sibling title
				// text. Returning true skips SimpleAdapter's default image binding, which would
				// treat "0", "1" or "2" as an image resource or URI. Returning false for the text
				// view keeps the default text binding.
				if (view.getId() == R.id.imageViewType) {
					ImageView imageView = (ImageView) view;
					imageView.setTag(textRepresentation);
					ViewGroup parent = (ViewGroup) view.getParent();
					TextView title = (TextView) parent
							.findViewById(R.id.txtContactTitle);
					if (textRepresentation.equals(LINK_PHONE)) {
						imageView.setImageResource(R.drawable.ic_action_phonelink_black);
						title.setText(getString(R.string.sponsors_contact_callphone));
					} else if (textRepresentation.equals(LINK_WEB)) {
						imageView.setImageResource(R.drawable.ic_action_weblink_black);
						title.setText(getString(R.string.sponsors_contact_webpage));
					} else if (textRepresentation.equals(LINK_EMAIL)) {
						imageView.setImageResource(R.drawable.ic_action_emaillink_black);
						title.setText(getString(R.string.sponsors_contact_email));
					}
					return true;
				}

				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Any exception, such as no app able to handle the intent, is caught silently.
				// dismiss is then skipped and the dialog stays open.
				try {
					HashMap<String, String> map = (HashMap<String, String>) adapter
							.getItem(position);
					String type = map.get("type");
					String valu = map.get("value");
					if (type.equals(LINK_EMAIL)) {
						Intent intent = new Intent(
								android.content.Intent.ACTION_SEND);
						// Opens a send chooser with the sponsor address filled in as the
						// recipient.
						intent.setType("plain/text");
						intent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { valu });
						getActivity().startActivity(intent);
					} else if (type.equals(LINK_PHONE)) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						intent.setData(Uri.parse("tel:" + valu));
						getActivity().startActivity(intent);
					} else if (type.equals(LINK_WEB)) {

						getActivity().startActivity(WebViewActivityNew.getIntent(getActivity(), valu, null, true));

					}
					// Dismissing runs onDismiss, which may award the bonus points.
					SponsorFragmentDialog.this.dismiss();
				} catch (Exception ex) {
				}
			}
		});
		
		listView.setAdapter(adapter);
	}

}
