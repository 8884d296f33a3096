/*
 * Turns an incoming SMS broadcast into a system notification. onReceive joins the message parts
 * carried in the intent's "pdus" extra into one body, then passes the last part and the joined
 * body to createNotification. That method resolves the sender to a contact name through
 * Device.formatNumber and getContactName. It then builds a high-priority notification whose tap
 * opens MessageViewActivity with the sender, body and a date, briefly wakes the screen and posts
 * the notification. The Context from the broadcast is stored in a field before createNotification
 * runs, because createNotification reads it only through getContext.
 */
package com.torroren.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.util.Log;

import com.abelardo.torroren.R;
import com.torroren.TorroRen;
import com.torroren.MessageViewActivity;
import com.torroren.database.DataHelper;
import com.torroren.utils.Device;

public class SMSReceiver extends BroadcastReceiver {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set on every onReceive call; createNotification and getContactName's caller read it, so they
     * must only run after onReceive has stored it.
     */
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    int uniqueId = 0;
    /**
     * Post-increment hands out the current value, then adds one: the first call returns 0 and the
     * second returns 1, counting per receiver instance.
     */
    int getUniqueId(){
        return uniqueId++;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage smsmsg = null;
        Bundle extras = intent.getExtras();
        String strMsgSrc;
        String strMsgBody;
        String strMessage = "";
        String strFullBody = "";
        setContext(context);

        if (extras != null) {
            // Retrieve the SMS message received.
            Object[] smsextras = (Object[]) extras.get("pdus");
            // Each element is one PDU byte array; a long message split into several parts arrives
            // as several elements.
            for (int i = 0; i < smsextras.length; i++) {
                // Convert Object array.
                smsmsg = SmsMessage.createFromPdu((byte[]) smsextras[i]);

                strMsgBody = smsmsg.getMessageBody();
                strMsgSrc = smsmsg.getOriginatingAddress();

                // strMessage is never reset between parts. For parts "Hel" and "lo" from 555, it
                // logs "SMS from 555 : Hel" and then "SMS from 555 : HelSMS from 555 : lo".
                strMessage += "SMS from " + strMsgSrc + " : " + strMsgBody;
                Log.i(TAG, strMessage);
                // The parts of a long SMS come together and make one message.
                strFullBody += strMsgBody;
            }
            // smsmsg holds the last part parsed, and its sender stands for the whole message. With
            // an empty PDU array it stays null and no notification is posted.
            if (smsmsg != null) {
                createNotification(smsmsg, strFullBody);
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void createNotification(SmsMessage smsmsg, String strMsgBody){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(ns);

        String strMsgSrc = smsmsg.getOriginatingAddress();
        int icon = R.drawable.ic_launcher;

        NotificationCompat.Builder mBuilder;
        Log.i("Source", strMsgSrc);
        String contentStatus;

        // Look up the contact by the formatted number, falling back to the raw sender
        Device device = new Device(getContext());
        String formattedNumber = device.formatNumber(strMsgSrc);
        // formatNumber returns the national significant number, or null when the sender can't be
        // parsed as a valid number. Null falls back to the raw address, such as an alphanumeric
        // sender name.
        contentStatus = getContactName(formattedNumber == null ? strMsgSrc : formattedNumber, getContext());

        Log.i("Status", contentStatus);
        // The shown text becomes the from-label, a space and the contact name, or the number
        // itself when no contact matched.
        contentStatus = getContext().getString(R.string.label_from) + " " + contentStatus;
        String title = getContext().getString(R.string.label_sms);

        mBuilder =
                new NotificationCompat.Builder(getContext());
        // Auto-cancel removes the notification as soon as the user taps it.
        mBuilder.setContentTitle(title)
                .setContentText(contentStatus)
                .setSmallIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setAutoCancel(true);

        TorroRen app = new TorroRen(getContext());

        // Tapping opens MessageViewActivity with these three extras. The date comes from
        // DataHelper.getDateTime when the notification is built, not from the SMS.
        Intent intent = new Intent(getContext(), MessageViewActivity.class);
        intent.putExtra("phoneNumber", strMsgSrc);
        intent.putExtra("messageBody", strMsgBody);
        intent.putExtra("date", DataHelper.getDateTime());

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take
        // these new extras instead of keeping its old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), app.getUniqueNotificationID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on. It is released right
        // away, so the screen then follows its normal timeout.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |  PowerManager.ACQUIRE_CAUSES_WAKEUP, "Phone WakeUp");
        wakeLock.acquire();
        wakeLock.release();

        // Uses the device's default notification sound.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        notificationManager.notify(app.getUniqueNotificationID(), mBuilder.build());
    }

    /**
     * Returns the first matching contact's display name. When the query gives no cursor, no row
     * matches or the name is null, it returns the number unchanged. The number is URI-encoded so
     * that characters such as '+' don't break the lookup path.
     */
    public String getContactName(String phoneNumber, Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return phoneNumber;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        // Closing here keeps a cursor from being left open for every message received.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (contactName != null) {
            phoneNumber = contactName;
        }
        return phoneNumber;
    }
}
