/*
 * Builds Yelp Fusion business-search query strings and sends each one through a single GET helper.
 * A query can search by term, by category, or by a map's centre and radius. The helper authorizes
 * with the event's stored Yelp key and returns the raw response body as text, so callers parse the
 * JSON themselves.
 */
package com.ralnevel.android.eventedge.cityguide;

import com.google.android.gms.maps.model.LatLng;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Yelp Fusion business search at UrlUtil.YELP_SEARCH_URL; answers the response JSON ("businesses" or "error"), null when unreachable
 */
public class YelpFusionApi {

	// Yelp's largest search radius in meters
	private static final int MAX_RADIUS = 40000;

	static String searchByTerm(String term, Double latitude, Double longitude) {
		return search("term=" + encode(term) + "&latitude=" + latitude + "&longitude=" + longitude);
	}

	static String searchByCategory(String category, Double latitude, Double longitude) {
		return search("categories=" + encode(category) + "&latitude=" + latitude + "&longitude=" + longitude);
	}

	/**
	 * A null category drops the categories parameter, so the search covers every business near the
	 * centre. The radius is capped, so 55000 becomes 40000 while 1500 passes unchanged.
	 */
	static String searchByMapBounds(String category, LatLng center, int radius) {
		return search((category == null ? "" : "categories=" + encode(category) + "&")
				+ "latitude=" + center.latitude + "&longitude=" + center.longitude
				+ "&radius=" + Math.min(radius, MAX_RADIUS));
	}

	/**
	 * If encoding throws, the raw value is returned, so the query is still built, just unescaped.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private static String search(String query) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(UrlUtil.YELP_SEARCH_URL + "?" + query).openConnection();
			// The key is read from the event location info on every request, not cached here.
			connection.setRequestProperty("Authorization",
					"Bearer " + CityGuideDAO.getEventLocationInfo().get("yelp_api_key"));
			// Codes of 400 and above are read from the error stream, so the caller gets Yelp's
			// error JSON instead of null.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as no connection or a bad URL, yields null rather than an
			// exception.
			return null;
		} finally {
			// Runs on success and failure alike, so the connection is always released.
			if (connection != null)
				connection.disconnect();
		}
	}
}
