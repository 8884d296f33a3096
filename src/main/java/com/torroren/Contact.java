/*
 * Holds one contact's display name and phone number; a null number means none was set, and
 * hasPhoneNumber() reports exactly that.
 */
package com.torroren;

/**
 * A contact of the phone's address book with its first valid number, as Device.getContactList() lists it.
 */
public class Contact {
	
	private String name;
	private String phoneNumber;
	
	public boolean hasPhoneNumber() {
		return phoneNumber != null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
