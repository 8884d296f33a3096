/*
 * Robolectric tests that start StartActivity against a local HTTP server answering the ad request,
 * then check the ad dialog, its buttons and the remembered answers. Separately, they check
 * Device's contact and SIM lookups over ContactsStandIn. setUp runs AsyncTasks inline and points
 * ExternalAdJSON.URL at the server, so each start fetches synchronously. startWith idles the main
 * looper so the dialog exists when it returns. The server records each query string and answers
 * with the status and answer fields, which each test sets before starting.
 */
package com.torroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.torroren.utils.Device;
import com.torroren.utils.ExternalAdJSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The cross-promotion dialog, and the phone and contact lookups. */
@RunWith(RobolectricTestRunner.class)
public class AdAndDeviceTest {
    Application app;
    StartActivity activity;
    HttpServer server;
    /**
     * Default HTTP status for answers; noAdWithoutAGoodAnswer switches it to 500 and back.
     */
    int status = 200;
    String answer;
    /**
     * Query strings in order of arrival, so queries.get(0) is the first start's request.
     */
    List<String> queries = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread at once, so a fetch finishes before setup()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, read back at the end of setUp.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/appad.php", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // answer must be set before any request arrives, which startWith does.
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ExternalAdJSON.URL = "http://localhost:" + server.getAddress().getPort() + "/appad.php";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds an ad answer with fixed texts, URL and an empty icon; only id, force and block vary.
     */
    static String ad(String id, boolean force, boolean block) {
        return "{\"id\":\"" + id + "\",\"package\":\"com.other\",\"force\":" + force + ",\"block\":" + block
                + ",\"title\":\"Try Other\",\"message\":\"Our other app\",\"url\":\"market://details?id=com.other\""
                + ",\"icon\":\"\",\"language\":\"en\",\"str_yes\":\"Yes\",\"str_no\":\"No\"}";
    }

    /** Starts the app with the ad server giving this answer, and returns the dialog it shows, if any. */
    AlertDialog startWith(String answer) {
        this.answer = answer;
        // Cleared so getLatestAlertDialog returns null when this start shows no dialog, instead of
        // one from an earlier start.
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Runs work posted to the main thread, where the ad dialog is shown.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    boolean remembered(String id) {
        // Mode 0 is MODE_PRIVATE; false is returned for an id never answered.
        return app.getSharedPreferences("ad_json", 0).getBoolean("dontshowagain_" + id, false);
    }

    @Test
    public void adIsShownWhenTheAppStartsOnceUnlessForced() {
        AlertDialog dialog = startWith(ad("7", false, false));

        // The request carries the app's package and the device language, for example language=en
        // under an English default locale.
        assertEquals("package=com.abelardo.torroren&language=" + Locale.getDefault().getLanguage(), queries.get(0));
        assertEquals("Try Other", shadowOf(dialog).getTitle().toString());
        assertEquals("Our other app", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens the ad's URL and also remembers the id.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.other", opened.getDataString());
        assertTrue(remembered("7"));

        // With the same id remembered, a non-forced ad shows nothing, while a forced one shows
        // anyway.
        assertNull(startWith(ad("7", false, false)));
        assertTrue(startWith(ad("7", true, false)).isShowing());
    }

    @Test
    public void noRemembersTheAdAndABlockingAdCannotBeDismissed() {
        // The negative button remembers the id too.
        click(startWith(ad("8", false, false)), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(remembered("8"));

        AlertDialog dialog = startWith(ad("9", false, true));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void noAdWithoutAGoodAnswer() {
        // Three failing answers in turn, each giving no dialog: status 500, a body that is not
        // JSON, and no server at all after stop.
        status = 500;
        assertNull(startWith(ad("7", false, false)));
        status = 200;
        assertNull(startWith("not json"));
        server.stop(0);
        assertNull(startWith(ad("7", false, false)));
    }

    @Test
    public void contactsAndSimLookups() {
        // Registers ContactsStandIn under the contacts authority so Device's queries reach it.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("es");
        shadowOf(telephony).setLine1Number("+34 612 34 56 78");
        Device device = new Device(app);

        List<Contact> contacts = device.getContactList();
        // Sorted by name, contact 4 has no numbers and contact 2's only number "612" gives no
        // valid number, leaving contacts 1 and 3. For contact 1, "123" is skipped and "+34 612 34
        // 56 78" becomes 612345678.
        assertEquals(2, contacts.size());
        assertEquals("Ana", contacts.get(0).getName());
        assertEquals("612345678", contacts.get(0).getPhoneNumber());
        assertEquals("Carla", contacts.get(1).getName());
        // The SIM's "es" comes back upper-cased.
        assertEquals("ES", device.getCountryID());
        assertEquals("34", device.getCountryCallingCode());
        // The line number keeps the country code but loses the plus and spaces: "+34 612 34 56 78"
        // becomes 34612345678.
        assertEquals("34612345678", device.getMyNumber());
        assertNull(device.formatNumber("123"));
        // The number's own country code, 44 here, is stripped even though the SIM is Spanish; a
        // too-short number gives null.
        assertEquals("7911123456", device.formatNumber("+44 7911 123456"));
        // The photo URI is the contact's URI with the id and a photo segment.
        assertEquals("content://com.android.contacts/contacts/5/photo", device.getPhoto(5).toString());

        shadowOf(telephony).setLine1Number(null);
        // No line number gives null, and an unknown ISO such as "zz" gives an empty calling code.
        assertNull(device.getMyNumber());
        shadowOf(telephony).setSimCountryIso("zz");
        assertEquals("", device.getCountryCallingCode());
    }
}
