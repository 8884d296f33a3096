/*
 * Shows one received message from the launching intent's extras. onCreate reads the number, body
 * and date, looks up a contact name, fills the views and the window title, and picks one of two
 * banner ads at random. The formatted number is kept in phoneNumber so the reply button can pass
 * it to StartActivity and close this screen. Analytics tracking starts in onStart and stops in
 * onStop, bracketing the time the screen is visible.
 */
package com.torroren;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.abelardo.torroren.R;
import com.torroren.utils.Device;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class MessageViewActivity extends Activity implements View.OnClickListener{
	
	/**
	 * These view references are bound once in onCreate and stay null until then.
	 */
	TextView contactTitle;
	TextView contactPhoneNumber;
	TextView messageDate;
	TextView messageText;
	String phoneNumber;
	Button btReply;
	AdView adGarrido;
	AdView adMedina;
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	public void addAdView(){
		Random random = new Random();
		// nextInt(2) yields 0 or 1, so randNum is 1 or 2 with equal odds: 1 shows adMedina and 2
		// shows adGarrido.
		int randNum = random.nextInt(2) + 1;
		adGarrido = (AdView) findViewById(R.id.adGarrido);
		adMedina = (AdView) findViewById(R.id.adMedina);
		
		if(randNum == 1){
			Log.w("APP", "Ad Beta");
			adMedina.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adMedina.loadAd(adRequest);
			// The banner that was not chosen is set GONE, so it takes no layout space and only one
			// ad shows.
			adGarrido.setVisibility(View.GONE);
		}
		else{
			Log.w("APP", "Ad Alpha");
			adGarrido.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adGarrido.loadAd(adRequest);
			adMedina.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AdInterstitial interstitial;
		
		super.onCreate(savedInstanceState);
		// The content view must be set before the findViewById calls below, or those lookups
		// return null.
		setContentView(R.layout.activity_message_view);
		interstitial = new AdInterstitial(this);
		interstitial.setOnLoad(true);
		interstitial.request("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		contactTitle = (TextView) findViewById(R.id.contactTitle);
		contactPhoneNumber = (TextView) findViewById(R.id.contactPhoneNumber);
		messageDate = (TextView) findViewById(R.id.messageDate);
		messageText = (TextView) findViewById(R.id.messageText);
		btReply = (Button) findViewById(R.id.btReply);
		btReply.setOnClickListener(this);
		Intent myIntent = getIntent(); // gets the previously created intent
	    Bundle extras = myIntent.getExtras();
	    // Without extras there is nothing to show, so the activity finishes. The else branch keeps
	    // the view setup from running on missing data.
	    if(extras == null){
	    	Log.i("NULL", "NULL");
	    	finish();
	    }else{
		    addAdView();
		    Device device = new Device(this);
		    String srcPhoneNumber = extras.getString("phoneNumber");
		    // The formatted number is what is displayed and passed on reply. The raw
		    // srcPhoneNumber is what the contact lookup below uses.
		    phoneNumber = device.formatNumber(srcPhoneNumber);
		    String messageBody = extras.getString("messageBody");
		    String date = extras.getString("date");
		    String contactName = getContactName(srcPhoneNumber);
		    contactTitle.setText(contactName);
		    contactPhoneNumber.setText(phoneNumber);
		    messageText.setText(messageBody);
		    // This Message is built only to turn the date string into relative date text.
		    Message message = new Message();
		    message.setDate(date);
		    messageDate.setText(message.getRelativeDateString());
		    // The title is label_from, a space, then the contact name, or the raw number when no
		    // contact matched.
		    String title = getString(R.string.label_from) + " " + contactName;
		    setTitle(title);
	    }
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_view, menu);
		return true;
	}
	
	/**
	 * Looks the number up in the contacts provider and returns the first match's display name. It
	 * falls back to the number itself when the query gives no cursor, no row or a null name.
	 */
	public String getContactName(String phoneNumber) {
		String name = phoneNumber;
		ContentResolver cr = this.getContentResolver();
		// The number is URI-encoded so characters such as + or spaces stay inside one path segment
		// of the filter URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri,
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor == null) 
		{
			return name;
		} 
		else {
			String contactName = null;
			if(cursor.moveToFirst()) {
				contactName = cursor.getString(
						cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

			// The cursor is closed before returning, whether or not a row matched, so the
			// provider's resources are released.
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if(contactName != null) {
				name = contactName;
			}
		}
		return name;
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btReply:
				Intent startIntent = new Intent(getApplicationContext(), StartActivity.class);
				// The key here is lowercase "phonenumber", unlike the "phoneNumber" extra read in
				// onCreate, so StartActivity must read it under this spelling.
				startIntent.putExtra("phonenumber", phoneNumber);
				startActivity(startIntent);
				// Finishing removes this screen, so going back from StartActivity does not return
				// to this message.
				finish();
			break;
		}
	}
}
