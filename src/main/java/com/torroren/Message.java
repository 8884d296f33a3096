/*
 * Plain holder for one history entry, filled through setters. Its only logic turns the stored date
 * text into a phrase relative to now.
 */
package com.torroren;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A message of the history. The date is the "yyyy-MM-dd HH:mm:ss" text that DataHelper.getDateTime() makes.
 */
public class Message {
	
	private int id;
	private String phoneNumber;
	private String text;
	private String date;
	private String country;
	
	/**
	 * The date relative to now, such as "5 minutes ago"; the date text itself when it can't be read.
	 */
	public String getRelativeDateString() {
		// Built on each call with Locale.US, so the digits parse the same whatever the device
		// locale; the pattern must match the stored text exactly.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			long time = dateFormat.parse(date).getTime();
			// Rounds to whole minutes, so a date a few seconds old gives "0 minutes ago", as
			// MessageTest expects.
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (ParseException e) {
			// Text that does not match the pattern is shown unchanged.
			return date;
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
