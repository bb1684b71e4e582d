/*
 * Turns RSS or Atom XML into a list of RssDetailVO, one per closed item, entry or channel element.
 * It uses a feed-specific RssDetailVO whose fields hold the element names for title, description,
 * link, date and image. Text builds up in one buffer that is cleared after every end tag. getList
 * is meant for after parsing, since startDocument creates the list.
 */
package com.ralnevel.android.eventedge.rss;

import android.content.Context;
import android.util.Log;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssParserHandler extends DefaultHandler {

	private ArrayList<RssDetailVO> list;
	private RssDetailVO data;
	private StringBuffer buffer;
	private RssDetailVO tags;
	private String baseUrl = "";
	private Context context;

	public RssParserHandler(RssDetailVO tags, Context mcontext) {
		this.tags = tags;
		this.context = mcontext;
	}

	String getBaseUrl() {
		return baseUrl;
	}

	public ArrayList<RssDetailVO> getList() {
		Log.e("Size", "" + list.size());
		return list;
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		list = new ArrayList<RssDetailVO>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Each of these names starts a new record, dropping any record still open. In RSS the
		// channel record is replaced when the first item starts, and the channel end tag then
		// finds data null and adds nothing.
		if (qName.equals("item") || qName.equals("entry")
				|| qName.equals("channel")) {
			data = new RssDetailVO();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		buffer.append(new String(ch, start, length));
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Text outside an open record is ignored, but it is still cleared below.
		if (data != null) {
			if (qName.equals("item") || qName.equals("entry")
					|| qName.equals("channel")) {
				list.add(data);
				data = null;
			} else if (qName.equals(tags.getTitle())) {
				data.setTitle(buffer.toString().trim());
			} else if (qName.equals(tags.getDescription())) {
				data.setDescription(buffer.toString());
			} else if (qName.equals(tags.getWeb_link())) {
				if (data == null) {
					baseUrl = buffer.toString();
				} else {
					data.setWeb_link(buffer.toString());
				}
			} else if (qName.equals(tags.getAdded_date())) {
				// Date(String) throws IllegalArgumentException on text it cannot read. Such a date
				// is logged and the field stays unset.
				try {
					data.setAdded_date(context.getString(R.string.rss_date_format,
							DateUtil.getRSSDisplayDate(new Date(buffer.toString()))));
				} catch (IllegalArgumentException e) {
					Log.w("RssParserHandler", "Unparsed date: " + buffer.toString());
				}
			} else if (qName.equals(tags.getImg())) {
				data.setImg(buffer.toString());
			}
		}
		// Cleared after every end tag, including those outside records, so text never carries into
		// the next element.
		buffer.delete(0, buffer.length());
	}

	@Override
	public void endDocument() throws SAXException {
	}

}
