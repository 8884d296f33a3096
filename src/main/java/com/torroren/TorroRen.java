/*
 * Hands out notification ids from a counter in the "torroren" preferences. Each call reads the
 * last id, adds one and stores it, so the first id is 1.
 */
package com.torroren;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small state. The notification counter lives in its preferences, so every call gives a new
 * id, also across TorroRen objects.
 */
public class TorroRen {
	
	private static final String KEY_NOTIFICATION_ID = "notification_id";
	private SharedPreferences prefs;
	
	public TorroRen(Context context) {
		prefs = context.getSharedPreferences("torroren", Context.MODE_PRIVATE);
	}
	
	public int getUniqueNotificationID() {
		int id = prefs.getInt(KEY_NOTIFICATION_ID, 0) + 1;
		// commit() writes synchronously, so the next call, even from another instance, reads the
		// new value.
		prefs.edit().putInt(KEY_NOTIFICATION_ID, id).commit();
		return id;
	}
}
