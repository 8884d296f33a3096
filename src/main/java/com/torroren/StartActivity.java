/*
 * Adds MainFragment only on a fresh start, since a restored state already holds the fragment, and
 * passes along the phonenumber extra. ExternalAdJSON is created on every onCreate.
 */
package com.torroren;

import android.app.Activity;
import android.os.Bundle;

import com.torroren.utils.ExternalAdJSON;

/**
 * The launcher: shows the send screen, with the number of the "phonenumber" extra when a reply opens it.
 */
public class StartActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			MainFragment fragment = new MainFragment();
			Bundle args = new Bundle();
			args.putString(MainFragment.ARG_PHONE_NUMBER, getIntent().getStringExtra("phonenumber"));
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
		// Creating ExternalAdJSON starts the ad lookup and dialog that AdAndDeviceTest checks, and
		// it runs again whenever the activity is recreated.
		new ExternalAdJSON(this);
	}
}
