/*
 * Defines one content URI per local table under a single authority. HealthControl treats the last
 * segment as the table and notifies on the whole URI. A new table therefore needs a URI here whose
 * last segment matches its CREATE TABLE name.
 */
package com.fenvitix.guardenvoy.healthdb;

import android.net.Uri;

/**
 * The local tables; each URI's last segment is its table name.
 */
public class HealthSettings {
	/**
	 * Shared by every URI, so changing it changes what all cursors listen to.
	 */
	public static final String AUTHORITY = "com.jzhk.envoy.health";

	public static final class Members {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/members");
	}

	public static final class WatchSettings {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/wsettings");
	}

	public static final class BloodGlucose {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bloodglucose");
	}

	public static final class DailyReports {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dailyreport");
	}

	public static final class WeeklyReports {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/weeklyreport");
	}
}
