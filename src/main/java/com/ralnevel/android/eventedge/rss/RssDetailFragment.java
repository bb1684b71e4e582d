/*
 * Shows the entries of one RSS feed in a list. It reads the feed's stored tag names from RssDAO on
 * a single-thread pool, downloads the feed from rssLink with an AsyncTask, and parses it with
 * RssParserHandler using those tag names. The resulting RssDetailVO list goes to
 * DetailItemAdapter. The rssID and rssLink arguments are read in onActivityCreated before any
 * loading starts. The fields tags and detaillist are shared: tags drives both the parser and the
 * row layout, and detaillist backs both the adapter and item clicks, which open an entry's link in
 * a web view.
 */
package com.ralnevel.android.eventedge.rss;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.http.HttpGetRequest;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.threadpool.ThreadPool;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RssDetailFragment extends BaseCustomListFragment implements
		RemoteBitmapCallback, AdapterView.OnItemClickListener {
	public static final String TAG = RssDetailFragment.class.getSimpleName();
	private DetailItemAdapter detailAdapter;
	private ThreadPool threadPool;
	private LayoutInflater inflater;
	/**
	 * These stay empty when the arguments lack the matching keys.
	 */
	private String rssLink = "";
	private String rssID = "";
	/**
	 * Parsed entries. This is null until a feed has been parsed, and item clicks index it by the
	 * same positions the adapter shows.
	 */
	private ArrayList<RssDetailVO> detaillist;
	/**
	 * Tag names for this feed from RssDAO. Null means no tag record was found, and then nothing is
	 * downloaded.
	 */
	private RssDetailVO tags;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are read first because showDetail uses rssID and rssLink, and initUI must
		// create the pool and adapter before setUI and showDetail use them.
		getIntentArgumenst();
		initUI();
		setUI();
		showDetail();
	}

	private void getIntentArgumenst() {
		if (getArguments() != null) {
			if (getArguments().containsKey("rssID")) {
				rssID = getArguments().getString("rssID");
			}
			if (getArguments().containsKey("rssLink")) {
				rssLink = getArguments().getString("rssLink");
			}
		}
	}

	private void initUI() {
		inflater = LayoutInflater.from(getActivity());
		// A one-thread pool, so this fragment's RssDAO lookups run one at a time.
		threadPool = ThreadPool.getNewIntance(1);
		detailAdapter = new DetailItemAdapter();
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(17, this.getString(R.string.no_entries)), R.drawable.blank_rss_indicator);
	}

	private void setUI() {
		getListView().setOnItemClickListener(this);
		this.setListAdapter(detailAdapter);
	}

	@Override
	public void onImageDownload(int position) {
		// Dropped if the view or adapter is gone. Otherwise the refresh is posted to the view so
		// the adapter is notified on the main thread.
		if (getView() == null || detailAdapter == null) {
			return;
		}

		getView().post(new Runnable() {
			@Override
			public void run() {
				detailAdapter.notifyDataSetChanged();
			}
		});
	}

	private void showDetail() {
		// Shows progress until one of the three outcomes below shows the list again.
		setListShown(false);
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// This runs on the pool thread. The view and activity are checked after the lookup
				// because the fragment may have lost them meanwhile.
				tags = RssDAO.getTags(rssID);
				final View root = getView();
				final Activity activity = getActivity();
				if (root == null || activity == null) {
					return;
				}
				if (tags != null) {
					// The feed is downloaded only when a tag record exists and the device is
					// online; offline shows the no-internet message instead.
					if (NetworkUtil.isOnline(activity)) {
						setListShown(false);
						new GetRssTags().execute();
					} else {
						root.post(new Runnable() {
							@Override
							public void run() {
								setListShown(true);
								showMessage(getActivity(),
										R.string.err_msg_no_internet);
							}

						});
					}

				} else {
					// No tag record: detaillist is still null on a first load, so setList clears
					// the rows and the empty view appears.
					root.post(new Runnable() {
						@Override
						public void run() {
							setListShown(true);
							setListAdapter(detailAdapter);
							detailAdapter.setList(detaillist);
							detailAdapter.notifyDataSetChanged();
						}

					});
				}
			}
		});
	}

	/**
	 * Downloads the raw feed text from rssLink. A null result, including one after an interrupt,
	 * just shows the empty list with no message; any other result is parsed.
	 */
	class GetRssTags extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setListShown(false);

		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpGetRequest get = new HttpGetRequest(rssLink);
			try {
				result = get.doGet();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Everything is skipped if the fragment's view is gone by the time the download
			// finishes.
			if (getView() != null) {
				if (result == null) {
					setListShown(true);
				} else {
					parseRSSFeeds(result);
				}
			}

		}

	}

	/**
	 * Called from onPostExecute. The handler collects one RssDetailVO per item, entry or channel
	 * element, named by the tags record. On success the list replaces detaillist and is shown
	 * through a post; any parser or IO failure shows the no-internet message instead.
	 */
	private void parseRSSFeeds(String result) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		RssParserHandler handler = new RssParserHandler(tags, getActivity());
		try {
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(handler);
			// External entities in the downloaded feed are never fetched
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty stream stands in for every external entity, so each one parses as
					// having no content.
					return new InputSource(new StringReader(""));
				}
			});

			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(result));
			xmlReader.parse(inputSource);
			detaillist = handler.getList();
			getView().post(new Runnable() {
				@Override
				public void run() {
					if (getListView() != null)
						setListShown(true);
					showDetailList();

				}
			});

		} catch (Exception e) {
			if (getView() != null) {
				getView().post(new Runnable() {
					@Override
					public void run() {
						setListShown(true);
						showMessage(getActivity(),
								R.string.err_msg_no_internet);
					}
				});
			}

			e.printStackTrace();
		}
	}

	/**
	 * Sets the adapter again before filling it, the same steps as the no-tags path in showDetail.
	 */
	private void showDetailList() {
		setListAdapter(detailAdapter);
		detailAdapter.setList(detaillist);
		detailAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes detaillist directly, which matches the rows because setList keeps the same
		// list object. Literal <br> markup and outer spaces are removed from the link before it
		// opens, so a link ending in "<br> " opens without that tail.
		if (detaillist != null) {
			if (detaillist.get(pos).getWeb_link() != null) {
				startActivity(WebViewActivityNew.getIntent(
						getActivity(),
						detaillist.get(pos).getWeb_link()
								.replaceAll("<br>", "").trim(),
						getString(R.string.module_detail),
						true));
			} else {
				showMessage(getActivity(), R.string.noRssDetail);
			}
		}
	}

	private class DetailItemAdapter extends BaseAdapter {

		private ArrayList<RssDetailVO> list = new ArrayList<RssDetailVO>();

		/**
		 * Keeps a reference to the given list rather than copying it; null empties the current
		 * list instead.
		 */
		public void setList(ArrayList<RssDetailVO> list_data) {
			if (list_data != null)
				this.list = list_data;
			else
				list.clear();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Image, date and description visibility is first set when a row is inflated, from which
		 * tag names the feed defines. Recycled rows keep those settings, while the content and the
		 * date and description visibility are set again from each item on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			RssDetailVO item_data = (RssDetailVO) getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rss_detail_listitem,
						null);
				holder.iv_image = (NetworkImageView) convertView
						.findViewById(R.id.img_rss);
				holder.txtTitle = (TextView) convertView
						.findViewById(R.id.txt_title);
				holder.txtDesc = (TextView) convertView
						.findViewById(R.id.txt_desc);
				holder.txtDate = (TextView) convertView
						.findViewById(R.id.txt_date);

				// Feeds with an image tag get a gray placeholder shown before the image arrives.
				if (tags.getImg() != null && tags.getImg().length() > 0) {
					holder.iv_image.setVisibility(View.VISIBLE);
					holder.iv_image.setDefaultImageResId(R.drawable.shape_flat_gray_light_rounded);
				}else
				 holder.iv_image.setVisibility(View.GONE);
				
				if (tags.getAdded_date() != null
						&& tags.getAdded_date().length() > 0)
					holder.txtDate.setVisibility(View.VISIBLE);
				else
					holder.txtDate.setVisibility(View.GONE);

				// The description view needs both a description tag name and a description type.
				if (tags.getDescription() != null
						&& tags.getDescription().length() > 0
						&& tags.getDescription_type() != null)
					holder.txtDesc.setVisibility(View.VISIBLE);
				else
					holder.txtDesc.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.iv_image.setImageUrl(item_data.getImg(),
					EventEdgeApplication.mImageLoader);
			if (!TextUtils.isEmpty(item_data.getTitle()))
				holder.txtTitle.setText(item_data.getTitle().trim());
			else
				holder.txtTitle.setText("");

			if (!TextUtils.isEmpty(item_data.getDescription())) {
				// The HTML is rendered first, and the description shows only when the rendered
				// text is longer than one character. For example, a lone "<br>" renders to a
				// single newline and hides the view.
				if (Html.fromHtml(item_data.getDescription().trim()).length() > 1) {
					holder.txtDesc.setVisibility(View.VISIBLE);
					holder.txtDesc.setText(Html
							.fromHtml(item_data.getDescription().trim())
							.toString().trim());
				} else {
					holder.txtDesc.setText("");
					holder.txtDesc.setVisibility(View.GONE);
				}
			} else {
				// An empty description clears the text but leaves the visibility as set before.
				holder.txtDesc.setText("");
			}
			if (!TextUtils.isEmpty(item_data.getAdded_date())) {
				holder.txtDate.setVisibility(View.VISIBLE);
				holder.txtDate.setText(item_data.getAdded_date());
			} else {
				holder.txtDate.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			NetworkImageView iv_image;
			TextView txtTitle, txtDesc, txtDate;
		}
	}
}
