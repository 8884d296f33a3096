/*
 * Wraps phone-number and contact queries around a Context's telephony service and contacts
 * provider. formatNumber is the core: using libphonenumber with the SIM country as default region,
 * it reduces a raw number to its national significant digits and returns null for anything
 * invalid. getMyNumber and getContactList both pass numbers through it. getMyNumber then prefixes
 * the result with the calling code that getCountryCallingCode finds in the CountryCodes array
 * resource for the SIM country from getCountryID. getPhoto only builds a contact photo URI.
 */
package com.torroren.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.abelardo.torroren.R;
import com.torroren.Contact;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class Device {
    private Context context;

    public Device(Context c) {
        this.setContext(c);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String formatNumber(String phoneNumber){
        String formattedNumber = null;
        // The regex keeps only digits and '+', so "+34 (612) 345-678" becomes "+34612345678".
        String regEx = "[^\\d+]+";
        String numberString = phoneNumber.replaceAll( regEx , "");

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // The upper-cased SIM ISO code is used as the region only for numbers without a
            // leading '+'. A "+34..." number keeps its own country code whatever the SIM.
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(numberString, tm.getSimCountryIso().toUpperCase());

            boolean isValid = phoneUtil.isValidNumber(parsedNumber);
            if (isValid) {
                // The national significant number drops the country code and any national trunk
                // prefix. As a result, the national and international forms of one line come out
                // as the same digits.
                formattedNumber = phoneUtil.getNationalSignificantNumber(parsedNumber);
            }
        } catch (NumberParseException e) {
            // A parse failure is only logged, and the method then returns null just as it does for
            // an invalid number.
            Log.d("ERROR", e.getMessage());

        }
        return formattedNumber;
    }

    /**
     * Each CountryCodes entry is read as "callingCode,countryId", and the first entry whose
     * trimmed country part equals the SIM country wins. With an entry "34,ES" and SIM "es", it
     * returns "34". If nothing matches, it returns the empty string.
     */
    public String getCountryCallingCode(){
        String callingCode="";
        String countryId = getCountryID();

        String[] countryCodes= getContext().getResources().getStringArray(R.array.CountryCodes);

        for(int i = 0; i < countryCodes.length; i++){
            String[] codeAndCountry = countryCodes[i].split(",");
            if(codeAndCountry[1].trim().equals(countryId.trim())){
                callingCode=codeAndCountry[0];
                break;
            }
        }
        return callingCode;
    }

    public String getCountryID(){
        String countryId="";

        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        countryId= telephonyManager.getSimCountryIso().toUpperCase();

        return countryId;
    }

    public String getMyNumber(){
        TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can give null, for example when the SIM doesn't expose its number.
        String phoneNumber = tMgr.getLine1Number();
        if (phoneNumber == null){
            return null;
        }
        phoneNumber = formatNumber(phoneNumber);
        if (phoneNumber == null){
            return null;
        }

        // The calling code is prepended without a '+', so "34" and "612345678" give "34612345678".
        // With no table match, the national number is returned alone.
        phoneNumber = getCountryCallingCode() + phoneNumber;

        return phoneNumber;
    }

    public ArrayList<Contact> getContactList(){
        ContentResolver cr = getContext().getContentResolver();
        // Contacts are read sorted by display name, and the returned list keeps that order.
        Cursor managedCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.DISPLAY_NAME);
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        if (managedCursor.moveToFirst()) {
            do {
                Contact c = new Contact();

                String name = null;

                int id = managedCursor.getInt(managedCursor.getColumnIndex(ContactsContract.Contacts._ID));

                name = managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                c.setName(name);

                // HAS_PHONE_NUMBER is read as a string and parsed. Only contacts with a value
                // above zero get a second query for their phone rows.
                if (Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    // Take the first valid phone number of the contact
                    Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);

                    // Numbers that formatNumber rejects are skipped, so the number stored is the
                    // contact's first valid one, in national significant form.
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                        phoneNo = formatNumber(phoneNo);
                        if (phoneNo != null) {
                            c.setPhoneNumber(phoneNo);
                            break;
                        }
                    }
                    pCur.close();
                }
                // Contacts left without a usable number are not added to the list.
                if (c.hasPhoneNumber()) {
                    contactList.add(c);
                }
            } while (managedCursor.moveToNext());
        }
        managedCursor.close();
        return contactList;
    }

    public Uri getPhoto(long contactId) {

        // The URI is only built, not queried, so it is returned even for a contact that has no
        // photo.
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);

        Uri photoUri = Uri.withAppendedPath(person,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        return photoUri;
    }
}
