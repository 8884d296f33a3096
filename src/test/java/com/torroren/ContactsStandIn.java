/*
 * ContentProvider answering contacts queries by the first path segment of the URI. "contacts"
 * lists id, name and a has-number flag for every row. "phone_lookup" returns the names of contacts
 * with a number matching the last path segment. "data" returns the numbers of the contact whose id
 * is args[0], and any other kind gives an empty number cursor. Rows are sorted by name only when a
 * sort order is given, whatever it says, and writes do nothing.
 */
package com.torroren;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.Comparator;

/** Test stand-in for the phone's contacts provider: phone lookup, contacts by name, a contact's numbers. */
public class ContactsStandIn extends ContentProvider {
    /** id, name, then the contact's numbers. */
    static final String[][] CONTACTS = {
            {"3", "Carla", "699000222"}, {"1", "Ana", "123", "+34 612 34 56 78"}, {"2", "Zoe", "612"}, {"4", "Bruno"}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String kind = uri.getPathSegments().get(0);
        // Sorts a copy, so the shared static array keeps its order for later queries and tests.
        String[][] rows = CONTACTS.clone();
        if (sortOrder != null) {
            // Any non-null sortOrder sorts by name, with the string itself ignored, giving ids 1,
            // 4, 3, 2.
            Arrays.sort(rows, Comparator.comparing((String[] row) -> row[1]));
        }
        MatrixCursor cursor = new MatrixCursor(kind.equals("contacts")
                ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}
                : new String[]{kind.equals("phone_lookup") ? ContactsContract.PhoneLookup.DISPLAY_NAME : ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (String[] row : rows) {
            if (kind.equals("contacts")) {
                // The flag is "1" when the row has anything after id and name; contact 4 gets "0".
                cursor.addRow(new Object[]{row[0], row[1], row.length > 2 ? "1" : "0"});
            }
            for (int i = 2; i < row.length; i++) {
                // PhoneNumberUtils.compare matches loosely, so "+34 612 34 56 78" matches a lookup
                // of +34612345678. A contact with several matching numbers yields one row per
                // match.
                if (kind.equals("phone_lookup") && PhoneNumberUtils.compare(row[i], uri.getLastPathSegment())) {
                    cursor.addRow(new Object[]{row[1]});
                } else if (kind.equals("data") && row[0].equals(args[0])) {
                    cursor.addRow(new Object[]{row[i]});
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored; returning null reports no new row.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
