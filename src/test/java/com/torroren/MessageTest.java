/*
 * Robolectric tests of the incoming-SMS path. receive() broadcasts SMS_RECEIVED with raw PDUs,
 * idles the looper and returns every notification posted so far. open() starts MessageViewActivity
 * with the intent saved in the first notification. setUp registers ContactsStandIn and an "es" SIM
 * so senders resolve to contacts and national numbers, and points the ad lookup at a local
 * address. The tests check notification texts, the message screen's fields, its single banner and
 * interstitial, and the reply hand-off to StartActivity.
 */
package com.torroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.abelardo.torroren.R;
import com.google.android.gms.ads.AdView;
import com.torroren.utils.ExternalAdJSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/** Receive an SMS, read it, reply. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /** SMS-DELIVER PDUs: "Hola" from +34612345678 (the contact Ana) and "Adios" from +34699000111 (no contact). */
    static final String FROM_ANA = "00040B914316325476F800006221612143000004C8373B0C";
    static final String FROM_STRANGER = "00040B914396090011F1000062216121430000054172FA3D07";
    /** The two parts of a long SMS from Ana: "Hola Ana, " and "¿qué tal?". */
    static final String[] LONG_FROM_ANA = {
            "00440B914316325476F80008622161214300001A0500030102010048006F006C006100200041006E0061002C0020",
            "00440B914316325476F80008622161214300001805000301020200BF0071007500E9002000740061006C003F"};

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("es");
        // Keeps the app's ad lookup off its configured server during these tests.
        ExternalAdJSON.URL = "http://localhost:1/";
    }

    List<Notification> receive(String... pdus) {
        Object[] bytes = new Object[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            // Prefixing "1" keeps leading zero bytes that BigInteger would drop and avoids a sign
            // byte. "0004…" becomes "10004…", whose bytes start 0x01 0x00 0x04, and copyOfRange
            // removes the 0x01.
            byte[] pdu = new BigInteger("1" + pdus[i], 16).toByteArray();
            bytes[i] = Arrays.copyOfRange(pdu, 1, pdu.length);
        }
        // The pdus extra is an Object[] of byte[], one per part, as the platform's SMS broadcast
        // carries it.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", bytes));
        ShadowLooper.idleMainLooper();
        // The notification list accumulates across receive calls within a test, which is why the
        // second message is read at index 1.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    MessageViewActivity open(String pdu) {
        Intent intent = shadowOf(receive(pdu).get(0).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MessageViewActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void smsGivesOneNotificationPerMessageThatOpensIt() {
        List<Notification> notifications = receive(LONG_FROM_ANA);

        // The two parts of one long SMS give a single notification, whose intent carries the
        // joined text.
        assertEquals(1, notifications.size());
        Notification first = notifications.get(0);
        assertEquals("New SMS", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From Ana", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, first.getSmallIcon().getResId());
        // A sender with no contact is shown by national number in the notification, with +34
        // dropped. The message screen title, by contrast, keeps the full number.
        assertEquals("From 699000111", receive(FROM_STRANGER).get(1).extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MessageViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("+34612345678", intent.getStringExtra("phoneNumber"));
        assertEquals("Hola Ana, ¿qué tal?", intent.getStringExtra("messageBody"));
        // 19 characters is the length of the "yyyy-MM-dd HH:mm:ss" date text.
        assertEquals(19, intent.getStringExtra("date").length());
    }

    @Test
    public void messageScreenShowsTheMessageOneBannerAndTheInterstitial() {
        MessageViewActivity activity = open(FROM_ANA);

        assertEquals("Ana", text(activity, R.id.contactTitle));
        // The contact's number is shown in national form.
        assertEquals("612345678", text(activity, R.id.contactPhoneNumber));
        assertEquals("Hola", text(activity, R.id.messageText));
        // A message received just now reads "0 minutes ago" through Message's minute rounding.
        assertEquals("0 minutes ago", text(activity, R.id.messageDate));
        assertEquals("From Ana", activity.getTitle().toString());
        AdView garrido = activity.findViewById(R.id.adGarrido);
        AdView medina = activity.findViewById(R.id.adMedina);
        // Exactly one of the two banners is visible, but which one is not fixed, so the check
        // adapts to whichever is shown.
        AdView shown = garrido.getVisibility() == View.VISIBLE ? garrido : medina;
        assertEquals(View.GONE, (shown == garrido ? medina : garrido).getVisibility());
        assertEquals("Ad", shown.getText().toString());
        // The interstitial appears as a dialog as soon as the screen opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void messageFromAStrangerIsTitledWithTheNumber() {
        MessageViewActivity activity = open(FROM_STRANGER);

        assertEquals("+34699000111", text(activity, R.id.contactTitle));
        assertEquals("From +34699000111", activity.getTitle().toString());
    }

    @Test
    public void withoutExtrasTheMessageScreenFinishes() {
        // Without the extras a notification supplies, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(MessageViewActivity.class).setup().get().isFinishing());
    }

    @Test
    public void replyOpensTheSendScreenWithTheNumber() {
        MessageViewActivity activity = open(FROM_ANA);

        activity.findViewById(R.id.btReply).performClick();

        // Reply finishes the message screen and starts StartActivity. Its number field gets
        // "612345678", the national form, though the notification carried +34612345678.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertEquals("612345678", text(start, R.id.etNumber));
    }
}
