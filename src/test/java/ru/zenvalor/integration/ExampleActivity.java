// Plays the game's part: hands its activity to the library and drives the web view as the game's native code would.
package ru.zenvalor.integration;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands in for the game: passes its activity to the library and drives the web view the way the
 * game's native code would.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library must hold the activity before the instance is requested and laid out.
        MoneyMakerWebView.setActivity(this);
        MoneyMakerWebView webView = (MoneyMakerWebView) MoneyMakerWebView.getMoneyMakerWebView();
        webView.loadWebView(10, 20, 300, 400);
        webView.updateURL(getIntent().getDataString());
        webView.showWebView();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default, so a back press hides the web view and the activity is not
        // finished.
        MoneyMakerWebView.onBackPressed();
    }
}
