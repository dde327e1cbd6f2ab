/*
 * Shows an about page in a WebView with two buttons: OK closes the screen, and the second button
 * toggles the WebView between the about and privacy pages, changing its own label and the window
 * title each time. fShowingAbout records which page is loaded, so the toggle knows which way to
 * switch. Links tapped inside either page open in other apps instead of loading in place.
 */
package com.qualcomm.adrenobrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class AboutActivity extends Activity implements View.OnClickListener
{
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, and the icon drawable can only
        // be set after it, hence this order.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.about);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        webView = (WebView) findViewById(R.id.about_webview);
        webView.setWebViewClient(webClient);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl(getString(R.string.url_about));
        
        Button okButton = (Button) findViewById(R.id.about_ok);
        okButton.setOnClickListener(this);
        
        Button privacyButton = (Button) findViewById(R.id.about_privacy);
        privacyButton.setOnClickListener(this);
	}

 	public void onClick(View view) 
	{
		switch (view.getId())
		{
			case R.id.about_ok:
				// Close the about screen.
				finish();
				break;
				
			// The button label always names the page not being shown, so each switch also resets
			// the label to the other link text.
			case R.id.about_privacy:
				// Switch from About to Privacy Policy
				if(fShowingAbout)
				{
					fShowingAbout = false;
					webView.loadUrl(getString(R.string.url_privacy));
					((Button) findViewById(R.id.about_privacy)).setText(R.string.about_link);
					setTitle(getString(R.string.privacy_dialog_title));
				}
				// Switch from Privacy Policy to About
				else
				{
					fShowingAbout = true;
					webView.loadUrl(getString(R.string.url_about));
					((Button) findViewById(R.id.about_privacy)).setText(R.string.eula_privacy_link);
					setTitle(R.string.about_title);
				}
				break;
		}
	}

	 //==================================
	// Fields
	 //==================================
	private boolean fShowingAbout = true;
	
	public WebView webView;
	private final WebViewClient webClient = new WebViewClient() 
	{
	    // Returns true for every link, so the WebView never navigates by itself. The URL goes out
	    // as an ACTION_VIEW intent, and if no app can handle it the tap does nothing.
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	    	Uri dest = Uri.parse(url);
	    	try
	        {
	    		Intent i = new Intent(Intent.ACTION_VIEW, dest);
	    		startActivity(i);
	        }
	    	catch (ActivityNotFoundException e)
	    	{
	    		
	    	}
	        return true;
	    }
	};
}
