/*
 * Hosts one shared web view overlaid on the activity given to setActivity. loadWebView must run
 * first: it builds the layout and view once, places them, enables scripting, storage and the
 * script bridge, and leaves the view hidden. updateURL, showWebView, hideWebView and removeWebView
 * each post their work to the UI thread and do nothing while the view is null. Back presses, the
 * close-page navigation and script window closes hide the view rather than destroy it.
 */
package ru.zenvalor.integration;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class MoneyMakerWebView {

	private static Activity m_activity = null;
	private static MoneyMakerWebView m_instance = null;
	private WebView m_webView = null;
	private LinearLayout m_webLayout = null;
	public static void setActivity(Activity activity){
		m_activity = activity;
	}
	/**
	 * Creates the single instance on first call; it is returned as Object, so callers must cast.
	 */
	public static Object getMoneyMakerWebView(){
		if(m_instance == null) m_instance = new MoneyMakerWebView();
		return m_instance;
	}
	
	/**
	 * x and y become left and top margins, and width and height the size, in pixels. Calling again
	 * reuses the existing view and only reapplies placement and settings.
	 */
	public void loadWebView(final int x, final int y, final int width, final int height){
		
		if(m_activity == null){
			Log.e("MoneyMakerWebView", "showWebView m_activity is null.");
		} else {
			Log.e("MoneyMakerWebView", "showWebView m_activity is ok.");
		} 
		
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Add webview layout.
				if(m_webLayout == null){
					m_webLayout = new LinearLayout(m_activity);
					m_activity.addContentView(m_webLayout,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
				}
				
				// Add webview.
				if(m_webView== null){
					m_webView = new WebView(m_activity);
					m_webLayout.addView(m_webView);
				}
				
				// Set style of webview.
				LinearLayout.LayoutParams linearParams =
						(LinearLayout.LayoutParams) m_webView.getLayoutParams();
				// Parameters of control that hosts the web view. 
				linearParams.leftMargin = x;
				linearParams.topMargin = y;
				linearParams.width = width;
				linearParams.height = height;
				m_webView.setLayoutParams(linearParams);
				
				m_webView.setBackgroundColor(Color.TRANSPARENT);
				m_webView.getSettings().setJavaScriptEnabled(true);
				// Cached copies are used even when stale; the network is used only when nothing is
				// cached.
				m_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				
				// Html5.
				m_webView.getSettings().setAppCacheEnabled(true);
				m_webView.getSettings().setDomStorageEnabled(true);
				m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				m_webView.getSettings().setSupportMultipleWindows(true);
		    	m_webView.getSettings().setAppCachePath("/data/data/" + 
		    		m_activity.getApplicationContext().getPackageName() + "/cache");

		        JavaScriptInterface jsInterface = new JavaScriptInterface(m_activity);
		        m_webView.getSettings().setJavaScriptEnabled(true);
		        m_webView.addJavascriptInterface(jsInterface, "JSInterface");
		    	
		    	// Stay hidden until showWebView is called.
		    	m_webView.setVisibility(View.GONE);
		    	
		    	m_webView.getSettings().setSupportMultipleWindows(true);
		    	
				// Remote inspection of page content is on only in debuggable builds.
				WebView.setWebContentsDebuggingEnabled(
						(m_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		        
				m_webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						// Navigating to the close page hides the web view.
						if(url.contains("https://integration.service.example/close.html") && (m_instance!=null)){
							m_instance.hideWebView();
						}
						// Returning false lets the view load every URL itself, the close page
						// included.
						return false;
					}
				});
				
				m_webView.setWebChromeClient(new WebChromeClient() {
					
					@Override
				    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
						Log.e("MoneyMakerWebView", "onJsAlert " + url);
						// Alerts are confirmed at once with no dialog; confirms and prompts below
						// are cancelled, so scripts get false and null.
						result.confirm();

						return true;
					}
					@Override
				    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
						Log.e("MoneyMakerWebView", "onJsConfirm " + url);
						result.cancel();
						
						return true;
					}
					@Override
				    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
						Log.e("MoneyMakerWebView", "onJsPromp " + url);
						result.cancel();
						
						return true;
					}
					// Fires when a script closes its window; the view is only hidden.
					public void onCloseWindow(WebView w) {
						Log.e("MoneyMakerWebView", "onCloseWindow");
						hideWebView();						
		            }
		        });
			}
		});
	}
	
	public void updateURL(final String url){
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				if(m_webView == null) return;
				m_webView.loadUrl(url);
			}
		});
	}

	
	public void removeWebView(){
		// Checked before posting to skip needless work, and again inside because an earlier queued
		// removal may already have nulled the view.
		if(m_webLayout == null || m_webView == null) return;
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_webView == null) return;
				m_webLayout.removeView(m_webView);
				m_webView.destroy();
				// Nulling the field lets a later loadWebView build a fresh view in the same
				// layout.
				m_webView = null;
			}
		});
	}
	
	public void showWebView(){
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_webView == null) return;
				m_webView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hideWebView(){
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_webView == null) return;
				m_webView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Static so the activity can call it directly; does nothing before the instance exists.
	 */
	public static void onBackPressed(){
		if(m_instance != null){
			m_instance.hideWebView();
		}
	}
}
