/*
 * Exposes one script-callable method that hands a URL to the system as a browsable view intent,
 * started from the held activity.
 */
package ru.zenvalor.integration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    private Activity activity;

    public JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openStore(String url) {
        Uri siteUri = Uri.parse(url);
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, siteUri);
        openLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing component and selector lets the system resolve the target.
        openLinkIntent.setComponent(null);
        openLinkIntent.setSelector(null);
        activity.startActivity(openLinkIntent);
    }
}
