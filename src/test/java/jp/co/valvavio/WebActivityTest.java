/*
 * Tests the in-app browser WebActivity and the web tab WebFragment, starting each test from the
 * main screen. Robolectric's WebView loads nothing, so the tests read the shadow's last URL and
 * pushed history and call the installed WebViewClient and WebChromeClient directly. page() fetches
 * the real page from the local content server. The "appweb" JavaScript interface is taken from the
 * shadow and its methods are called as page script would call them. Each intent the app starts is
 * read once through next().
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.valvavio.tab3d.MainActivity;

/** Web pages: the in-app browser and the web tabs, their URL routing and JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The URL the side menu's third item loads; openFaq taps position 2.
     */
    static final String FAQ = "http://localhost:8765/freepage?db=valvavio&id=2";
    private AppRunner runner;

    /** The WebView a screen shows (Robolectric's WebView loads nothing: its shadow keeps the URL). */
    static WebView webView(View view) {
        // Depth-first search of the view tree: returns the first WebView found, or null when a
        // branch has none.
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static ShadowWebView shadowWeb(Activity activity) {
        // Searches from the decor view so the WebView is found wherever the layout puts it.
        return shadowOf(webView(activity.getWindow().getDecorView()));
    }

    /** Whether the screen lets a page of that origin have the location when it asks. */
    static boolean locationAllowed(WebView view, String origin) {
        // A one-element array, because the lambda can only capture effectively final variables. If
        // the client never calls back, the answer stays false.
        boolean[] allowed = {false};
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed[0] = allow);
        return allowed[0];
    }

    /** The page the content server answers for that URL. */
    static String page(String url) throws Exception {
        // A real HTTP request to the server on localhost:8765, decoded as UTF-8; the stream is
        // closed by try-with-resources.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Before
    public void toMain() throws Exception {
        runner = new AppRunner();
        runner.toMain();
    }

    /** The side menu's "よくある質問" opens its page in WebActivity. */
    private Activity openFaq() throws Exception {
        ListView side = runner.current().findViewById(R.id.sideMenuList);
        // Passes the row view, position 2 and id 2 as a real tap would; settle returns the
        // activity then in front.
        side.performItemClick(side.getChildAt(2), 2, 2);
        return runner.settle();
    }

    @Test
    public void pageOpensAndBackForwardAndCloseWork() throws Exception {
        Activity web = openFaq();
        assertEquals(WebActivity.class, web.getClass());
        ShadowWebView shadow = shadowWeb(web);
        assertEquals(FAQ, shadow.getLastLoadedUrl());
        assertTrue(page(FAQ).contains("<title>よくある質問</title>"));

        // a link followed in the page, as the WebView records it
        shadow.pushEntryToHistory(FAQ);
        shadow.pushEntryToHistory("http://localhost:8765/freepage?db=valvavio&id=1");
        // Back and forward walk the shadow's history, so getOriginalUrl shows the entry moved to.
        runner.click("web_btn_backward");
        assertEquals(FAQ, webView(web.getWindow().getDecorView()).getOriginalUrl());
        runner.click("web_btn_forward");
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=1", webView(web.getWindow().getDecorView()).getOriginalUrl());

        // Close returns to MainActivity and destroys the browser activity.
        assertEquals(MainActivity.class, runner.click("web_btn_close").getClass());
        assertTrue(web.isDestroyed());
    }

    @Test
    public void urlRoutingSendsMailTelPdfStoreAndIntentLinksOut() throws Exception {
        Activity web = openFaq();
        WebView view = webView(web.getWindow().getDecorView());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // mail and phone go to their apps, not into the WebView
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.jp"));
        assertEquals(Intent.ACTION_SENDTO, next().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0300000001"));
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        // a device with no dialer says so
        shadowOf(AppRunner.app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0300000001"));
        assertEquals(web.getString(R.string.toast_message_activity_error), ShadowToast.getTextOfLatestToast());
        shadowOf(AppRunner.app()).checkActivities(false);
        // a PDF with no PDF app goes to the online viewer
        assertTrue(client.shouldOverrideUrlLoading(view, "http://localhost:8765/guide.pdf"));
        assertTrue(next().getDataString().startsWith("http://docs.google.com/viewer?url=http%3A%2F%2Flocalhost%3A8765%2Fguide.pdf"));
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=jp.example.app"));
        assertEquals("market://details?id=jp.example.app", next().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=jp.example.reader;end"));
        Intent intent = next();
        assertEquals("zxing://scan/", intent.getDataString());
        assertEquals("jp.example.reader", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // web links stay in the WebView
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8765/freepage?db=valvavio&id=1"));
        // false means the WebView loads the URL itself, so no intent is started.
        assertNull(next());
    }

    private Intent next() {
        // Pops the oldest started intent not yet read, or null when there is none, so each call
        // uses one up.
        return shadowOf(AppRunner.app()).getNextStartedActivity();
    }

    @Test
    public void javaScriptBridgeOpensNextPagesAppsAndEnds() throws Exception {
        Activity web = openFaq();
        // The object registered as "appweb" is the WebActivity itself.
        WebActivity appweb = (WebActivity) shadowWeb(web).getJavascriptInterface("appweb");

        appweb.gmailTo("info@example.jp", "件名", "本文");
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.jp", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("本文", mail.getStringExtra(Intent.EXTRA_TEXT));
        // open after gmailTo: a plain view of the page, not the mail app
        appweb.open("http://localhost:8765/freepage?db=valvavio&id=1");
        Intent open = next();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // No component and no text extra: the view intent carries nothing over from the mail
        // intent before it.
        assertNull(open.getComponent());
        assertNull(open.getStringExtra(Intent.EXTRA_TEXT));

        // These entries give the first screen a page to be left on.
        shadowWeb(web).pushEntryToHistory(FAQ);
        shadowWeb(web).pushEntryToHistory("http://localhost:8765/freepage?db=valvavio&id=1");
        // next opens a second WebActivity on the given URL.
        appweb.next("http://localhost:8765/freepage?db=valvavio&id=3");
        Activity second = runner.settle();
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=3", shadowWeb(second).getLastLoadedUrl());
        // end: back in the page history, then close
        ShadowWebView shadow = shadowWeb(second);
        shadow.pushEntryToHistory("http://localhost:8765/freepage?db=valvavio&id=3");
        shadow.pushEntryToHistory("http://localhost:8765/freepage?db=valvavio&id=4");
        ((WebActivity) shadow.getJavascriptInterface("appweb")).end();
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=3", webView(second.getWindow().getDecorView()).getOriginalUrl());
        ((WebActivity) shadow.getJavascriptInterface("appweb")).end();
        // With no page to go back to, end closes the second screen and the first is in front
        // again.
        assertEquals(web, runner.settle());
        // the first screen is on the page it was left on
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=1", webView(web.getWindow().getDecorView()).getOriginalUrl());
    }

    @Test
    public void bridgeAndLocationServeOnlyTheAppsOwnPages() throws Exception {
        Activity web = openFaq();
        WebView view = webView(web.getWindow().getDecorView());
        WebActivity appweb = (WebActivity) shadowOf(view).getJavascriptInterface("appweb");
        // The app's own origin is granted the location.
        assertTrue(locationAllowed(view, "http://localhost:8765/"));

        // a link followed to another site: its page gets neither the bridge nor the location
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://www.example.com/", null);
        // After a page from another site starts, next and youtube start nothing and that origin is
        // refused the location.
        appweb.next(FAQ);
        appweb.youtube("http://www.youtube.com/watch?v=1");
        assertNull(next());
        assertFalse(locationAllowed(view, "http://www.example.com/"));

        // back on the app's page
        shadowOf(view).getWebViewClient().onPageStarted(view, FAQ, null);
        // Once the app's own page starts again, the bridge works and youtube starts an intent.
        appweb.youtube("http://www.youtube.com/watch?v=1");
        assertNotNull(next());
    }

    @Test
    public void webTabLoadsItsPageAndVotesStayInTheTab() throws Exception {
        // The tab's WebView sits inside mainLayout and loads its page with the db parameter.
        Activity main = runner.openTab("STUFF_VOTE");
        WebView view = webView(main.findViewById(R.id.mainLayout));
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("http://localhost:8765/stuff_vote?db=valvavio", url);
        assertTrue(page(url).contains("スタッフ 佐藤"));

        String vote = url + "&vote=2";
        // The vote link returns false, so it loads in the tab. The server then shows the vote
        // count with the link's "&" escaped as "&amp;".
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, vote));
        assertTrue(page(vote).contains("1票 <a href=\"?db=valvavio&amp;vote=2\">"));

        // mail links go to the mail app, not into the WebView
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:info@example.jp"));
        assertEquals(Intent.ACTION_SENDTO, next().getAction());

        WebFragment appweb = (WebFragment) shadowOf(view).getJavascriptInterface("appweb");
        appweb.play("http://localhost:8765/data/movie.mp4");
        assertEquals("video/*", next().getType());
        // another site's page gets neither the bridge nor the location
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://www.example.com/", null);
        appweb.play("http://localhost:8765/data/movie.mp4");
        assertNull(next());
        assertFalse(locationAllowed(view, "http://www.example.com/"));
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        // next from the tab opens WebActivity on the given URL.
        appweb.next(WebActivityTest.FAQ);
        assertEquals(FAQ, shadowWeb(runner.settle()).getLastLoadedUrl());
    }
}
