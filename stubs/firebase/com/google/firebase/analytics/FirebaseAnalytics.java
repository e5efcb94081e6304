// Stand-in for Firebase Analytics (not served by the registries): only the members the app calls.
// Events are written to the log instead of being sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	public static final class Event {
		public static final String LOGIN = "login";
		public static final String SELECT_CONTENT = "select_content";
	}

	public static final class Param {
		public static final String CONTENT_TYPE = "content_type";
		public static final String METHOD = "method";
		public static final String PRICE = "price";
	}

	private static FirebaseAnalytics instance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", name + " " + params);
	}
}
