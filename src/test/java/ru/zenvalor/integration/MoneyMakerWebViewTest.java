/*
 * Robolectric tests that run MoneyMakerWebView through ExampleActivity, the way a game would, and
 * check the overlay it builds. Before each test, the library's static activity and instance are
 * cleared and the activity is launched with a view intent carrying the page URL. That way onCreate
 * has already loaded, pointed and shown the web view when a test body starts. Tests reach the
 * WebView through the overlay added as the first child of the content view, and inspect it and its
 * clients through shadows.
 */
package ru.zenvalor.integration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyMakerWebViewTest {
    private static final String URL = "https://integration.service.example/page.html";
    private ExampleActivity activity;
    private MoneyMakerWebView library;
    private ViewGroup overlay;

    @Before
    public void startGame() throws Exception {
        // The singleton lives in static fields that outlast a single test in the same JVM; without
        // nulling them, a test would reuse the activity and web view of an earlier one.
        for (String name : new String[] {"m_activity", "m_instance"}) {
            Field field = MoneyMakerWebView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        // setup() drives the activity through onCreate and resume, so the overlay exists and holds
        // the intent's page before the next lines look it up.
        activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        library = (MoneyMakerWebView) MoneyMakerWebView.getMoneyMakerWebView();
        overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView webView() {
        return (WebView) overlay.getChildAt(0);
    }

    @Test
    public void loadLaysTheWebViewOverTheActivityAndMovesIt() {
        WebView webView = webView();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 300, 400},
                new int[] {params.leftMargin, params.topMargin, params.width, params.height});
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("JSInterface") instanceof JavaScriptInterface);

        // A second load reuses the same WebView and only moves and resizes it, leaving it hidden
        // until showWebView is called again.
        library.loadWebView(5, 6, 70, 80);
        assertSame(webView, webView());
        params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        assertArrayEquals(new int[] {5, 6, 70, 80},
                new int[] {params.leftMargin, params.topMargin, params.width, params.height});
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void updateUrlShowsThePageAndHideOrBackPressHidesIt() {
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView().getVisibility());
        library.hideWebView();
        assertEquals(View.GONE, webView().getVisibility());
        library.showWebView();
        // The activity forwards back presses to the library, which hides the visible overlay.
        activity.onBackPressed();
        assertEquals(View.GONE, webView().getVisibility());
    }

    @Test
    public void onlyTheClosePageHidesTheWebView() {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // Returning false lets the WebView keep loading each URL itself; only close.html, even
        // with a query string, also hides the overlay.
        assertFalse(client.shouldOverrideUrlLoading(webView(), URL));
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(webView(), "https://integration.service.example/close.html?x=1"));
        assertEquals(View.GONE, webView().getVisibility());
    }

    @Test
    public void pageDialogsAreHandledAndAnswered() {
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        JsResult alert = new JsResult(result -> {});
        JsResult confirm = new JsResult(result -> {});
        JsPromptResult prompt = new JsPromptResult(result -> {});
        // True marks each dialog as handled so no system dialog appears; the checks below show
        // alerts confirmed while confirm and prompt are cancelled.
        assertTrue(chrome.onJsAlert(webView(), URL, "alert", alert));
        assertTrue(chrome.onJsConfirm(webView(), URL, "confirm", confirm));
        assertTrue(chrome.onJsPrompt(webView(), URL, "prompt", "", prompt));
        assertTrue(alert.getResult());
        assertTrue(shadowOf(confirm).wasCancelled());
        assertTrue(shadowOf(prompt).wasCancelled());
    }

    @Test
    public void windowCloseHidesTheWebView() {
        shadowOf(webView()).getWebChromeClient().onCloseWindow(webView());
        assertEquals(View.GONE, webView().getVisibility());
    }

    @Test
    public void removeTakesTheWebViewOutAndLoadBringsAFreshOne() throws Exception {
        WebView old = webView();
        // Removal is called twice from a non-main thread to show a repeated removal is tolerated;
        // idling the main looper afterwards runs any work the removal posted there before the
        // checks.
        Thread game = new Thread(() -> { library.removeWebView(); library.removeWebView(); });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlay.getChildCount());
        // With the web view removed, these calls must neither throw nor put anything back into the
        // overlay.
        library.showWebView();
        library.hideWebView();
        library.updateURL(URL);
        activity.onBackPressed();
        assertEquals(0, overlay.getChildCount());
        // Only a new load builds a fresh WebView, and it starts hidden.
        library.loadWebView(10, 20, 300, 400);
        assertNotSame(old, webView());
        assertEquals(View.GONE, webView().getVisibility());
    }

    @Test
    public void openStoreStartsABrowsableViewIntent() {
        // openStore should pass the link on as a browsable VIEW intent, which the shadow records
        // instead of launching.
        String store = "market://details?id=ru.zenvalor.game";
        ((JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("JSInterface")).openStore(store);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(store, started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
