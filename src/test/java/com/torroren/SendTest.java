/*
 * Robolectric tests of the send screen. setUp deletes the history database, runs AsyncTasks
 * inline, starts StartActivity and takes out the WebView, its WebClient and the "Android" bridge
 * so tests can play the page's part directly. The tests drive page-finished events, captcha
 * downloads from a local server, send clicks, the bridge's sent, throwError and fail calls,
 * WebClient's URL filter and request interception, and DataHelper's history limit and order.
 */
package com.torroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.abelardo.torroren.R;
import com.sun.net.httpserver.HttpServer;
import com.torroren.client.JavaScriptInterface;
import com.torroren.client.WebClient;
import com.torroren.database.DataHelper;
import com.torroren.utils.ExternalAdJSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Send a free SMS through the site's page, filter its requests, keep the history. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    Application app;
    StartActivity activity;
    WebView webView;
    WebClient client;
    /** The "Android" object, called here as the page's script would call it. */
    JavaScriptInterface page;
    List<String> captchaCookies = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Keeps the app's ad lookup off its configured server during these tests.
        ExternalAdJSON.URL = "http://localhost:1/";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("es");
        // Each test starts with an empty history because the database file is deleted before the
        // activity opens it.
        new DataHelper(app).databaseFile.delete();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // Robolectric's WebView loads nothing and fires no callbacks, so tests call the client's
        // methods themselves.
        client = (WebClient) shadowOf(webView).getWebViewClient();
        page = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    void fill(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageLoadsWithTheBridgeAndGetsTheScriptsOnce() {
        assertEquals(MainFragment.PAGE_URL, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(page);

        // The first finish after loadPage, with status 2, injects the scripts as a javascript:
        // URL.
        client.onPageFinished(webView, MainFragment.PAGE_URL);
        String injected = shadowOf(webView).getLastLoadedUrl();
        webView.loadUrl(MainFragment.PAGE_URL + "next");
        // A second finish loads nothing more, so the last loaded URL stays the "next" page.
        client.onPageFinished(webView, MainFragment.PAGE_URL + "next");

        assertTrue(injected.startsWith("javascript:(function ($) {"));
        assertTrue(injected.contains("Android.showCaptcha("));
        assertEquals(MainFragment.PAGE_URL + "next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void captchaIsDownloadedWithThePageCookiesAndShownOnce() throws Exception {
        // Any real image works; the launcher icon's bytes decode to a bitmap.
        byte[] image = app.getResources().openRawResource(R.drawable.ic_launcher).readAllBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/captcha.png", exchange -> {
            // Records the Cookie header of each captcha request, to check both what was sent and
            // how many downloads arrived.
            captchaCookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        // This cookie on the page's URL is what the captcha request is expected to carry.
        CookieManager.getInstance().setCookie(MainFragment.PAGE_URL, "session=abc");
        client.onPageFinished(webView, MainFragment.PAGE_URL);

        // No context matches this path, so the server answers 404, the download fails and the
        // generic error alert shows.
        page.showCaptcha(base + "/missing.png");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.alert_error), alertMessage());

        page.showCaptcha(base + "/captcha.png");
        ShadowLooper.idleMainLooper();
        // captchaLoaded is already true, so this call must not download again; captchaCookies ends
        // with a single entry.
        page.showCaptcha(base + "/captcha.png");
        assertNotNull(((ImageView) activity.findViewById(R.id.ivCaptcha)).getDrawable());
        assertTrue(MainFragment.captchaLoaded);
        assertEquals(List.of("session=abc"), captchaCookies);
        server.stop(0);
    }

    @Test
    public void sendNeedsEveryFieldThenFillsInTheSiteForm() {
        fill(R.id.etNumber, "612345678");
        fill(R.id.etMessage, "Hi \"there\"");
        activity.findViewById(R.id.btSend).performClick();

        // Without a captcha, only a toast appears and no script is loaded into the page.
        assertEquals(app.getString(R.string.alert_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(MainFragment.PAGE_URL, shadowOf(webView).getLastLoadedUrl());

        fill(R.id.etCaptcha, "ab12");
        activity.findViewById(R.id.btSend).performClick();

        assertEquals(3, MainFragment.status);
        // The quotes in the message arrive escaped inside the torrorenSend call.
        assertEquals("javascript:torrorenSend(\"612345678\",\"Hi \\\"there\\\"\",\"ab12\");",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sentMessageGoesIntoTheHistory() {
        fill(R.id.etNumber, "612345678");
        fill(R.id.etMessage, "Hola");
        fill(R.id.etCaptcha, "ab12");
        activity.findViewById(R.id.btSend).performClick();

        // Plays the page reporting a successful send with the carrier's name, which ends up in the
        // toast text.
        page.sent("Movistar");
        ShadowLooper.idleMainLooper();

        List<Message> history = new DataHelper(app).getHistory();
        assertEquals(1, history.size());
        assertEquals("612345678", history.get(0).getPhoneNumber());
        assertEquals("Hola", history.get(0).getText());
        // The country comes from the "es" SIM, upper-cased.
        assertEquals("ES", history.get(0).getCountry());
        assertEquals("Message sent through Movistar", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.etMessage)).getText().toString());
    }

    @Test
    public void pageErrorsAreShownAndANewCaptchaIsLoaded() {
        MainFragment.status = 3;
        // The bridge maps this page text to the wrong-captcha alert, while other texts give the
        // generic error. Both reload the form, and status returns to 2.
        page.throwError("Wrong verification vode");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.alert_wrong_captcha), alertMessage());
        assertEquals(2, MainFragment.status);
        assertEquals(MainFragment.PAGE_URL, shadowOf(webView).getLastLoadedUrl());

        page.throwError("Daily limit reached");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.alert_error), alertMessage());

        // Cleared so the check reads the dialog from fail() rather than the identical earlier one.
        ShadowAlertDialog.reset();
        page.fail();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.alert_error), alertMessage());
    }

    @Test
    public void requestsOutsideTheSiteAreBlockedAndJQueryIsServedFromTheApp() throws Exception {
        // Accepted: site pages and the exact ad script. Rejected: other hosts even with the site
        // in the path, the ad script with a query, the site's share script and stylesheets.
        assertTrue(client.checkUrl("https://www.afreesms.com/intl/spain"));
        assertTrue(client.checkUrl("https://pagead2.googlesyndication.com/pagead/show_ads.js"));
        assertFalse(client.checkUrl("https://tracker.example/www.afreesms.com/page"));
        assertFalse(client.checkUrl("https://pagead2.googlesyndication.com/pagead/show_ads.js?v=2"));
        assertFalse(client.checkUrl("https://www.afreesms.com/js/share.min.js"));
        assertFalse(client.checkUrl("https://www.afreesms.com/style.css"));

        // null lets the WebView load the request itself; jQuery is served from the app's own file,
        // and any other rejected URL gets a "[blocked]" body.
        assertNull(client.shouldInterceptRequest(webView, "https://www.afreesms.com/"));
        InputStream jquery = client.shouldInterceptRequest(webView, "https://www.afreesms.com/js/jquery.min.js").getData();
        assertEquals(client.getFileContents("jquery.min.js"), new String(jquery.readAllBytes()));
        InputStream other = client.shouldInterceptRequest(webView, "https://cdn.example/lib.js").getData();
        assertEquals("[blocked]", new String(other.readAllBytes()));
    }

    @Test
    public void historyIsNewestFirstAndKeepsTheLatest100() {
        DataHelper history = new DataHelper(app);
        for (int i = 0; i < 101; i++) {
            Message message = new Message();
            message.setText("m" + i);
            history.addMessage(message);
        }
        // Opened directly to backdate one entry, which the public API cannot do.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(history.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL("UPDATE history SET date = ? WHERE text = ?", new Object[]{"2020-01-01 00:00:00", "m100"});
        database.close();

        List<Message> messages = history.getHistory();

        // Adding 101 entries drops m0, so the trim happens on insert. m100 has been backdated
        // behind all the others, so it sorts last when newest comes first.
        assertEquals(100, messages.size());
        assertEquals("m100", messages.get(99).getText());
        assertFalse(messages.stream().anyMatch(message -> message.getText().equals("m0")));
    }
}
