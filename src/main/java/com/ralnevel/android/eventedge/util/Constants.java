package com.ralnevel.android.eventedge.util;

public class Constants {

	public static final String EMPTY_DATE_STR = "0000-00-00 00:00:00";

	// setting names in social_settings
	public static final String TWITTER_SEARCH_TERM = "twitter_search_term";
	public static final String TWITTER_ADMIN_TERM = "twitter_admin_term";
	public static final String TWITTER_POST_TERM = "twitter_post_term";

	public enum Load {
		New, Top, Bottom
	}

	public enum ListTab {
		All, Featured, Favorited
	}

	public enum AppLoginType {
		Pre, Post
	}

	// ordinal = event_master.login_type
	public enum EventLoginType {
		NoLogin, LoginOptional, LoginRequired
	}

	public enum TransitionFrom {
		Dashboard, EventList
	}

	public enum Share {
		ComposeMessage
	}

	public enum FeedAction {
		ADD, REPLY, EDIT, DELETE
	}

	public enum AREA_GUIDE_CATEGORY {
		ALL, YELP_ONLY, CUSTOM_ONLY
	}

	public static class Api {
		public static class SignUp {
			public static final int APP_LOGIN_PRE = 1;
			public static final int APP_LOGIN_POST = 2;
		}
	}

	public static class Facebook {
		public static final String KEY_IS_FACEBOOK_LOGIN = "is_facebook_login";
	}

	public static class LinkedIn {
		public static final String KEY_LINKEDIN_IS_LINKED_LOGIN = "is_linkedin_login";
	}

	public static class UploadImage {
		public static final int mDstWidth = 800;
		public static final int mDstHeight = 800;
		public static final int mThumbImageDimension = 150;
	}
}
