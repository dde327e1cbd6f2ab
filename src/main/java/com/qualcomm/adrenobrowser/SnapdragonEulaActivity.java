/*
 * Shows the license agreement in a WebView and reports the user's choice as the activity result:
 * Accept sets RESULT_OK, Reject sets RESULT_CANCELED, and both finish. A GLSurfaceView is present
 * so that onSurfaceCreated can read the GL vendor and renderer strings on the render thread. If
 * those fail the Qualcomm and Adreno checks, a blocking dialog is posted to the UI thread and it
 * closes the screen. The privacy button toggles the page, tracked by fShowingEULA.
 */
package com.qualcomm.adrenobrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *  SnapdragonEulaActivity
 *  
 *  Shows the license agreement for the application and performs Snapdragon compatibility checks
 *  on the hardware.
 *  
 */
public class SnapdragonEulaActivity extends Activity implements View.OnClickListener, 
                                                                GLSurfaceView.Renderer
{
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTitle(R.string.eula_dialog_title);
        setContentView(R.layout.accept_eula);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        webView = (WebView) findViewById(R.id.eula_webview);
        webView.setWebViewClient(webClient);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl(getString(R.string.url_eula));

        Button acceptButton = (Button) findViewById(R.id.EulaAccept);
        acceptButton.setOnClickListener(this);
        
        Button rejectButton = (Button) findViewById(R.id.EulaReject);
        rejectButton.setOnClickListener(this);
        
        Button privacyButton = (Button) findViewById(R.id.eula_privacy);
        privacyButton.setOnClickListener(this);

        mGlView = (GLSurfaceView) findViewById(R.id.eula_glview);
        
        mGlView.setRenderer(this);
        // Frames are drawn only on request and onDrawFrame is empty, so beyond the hardware check
        // at surface creation the view renders nothing.
        mGlView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

	/**
	 * GLSurfaceView needs onResume and onPause forwarded to start and stop its render thread.
	 */
	protected void onResume() {
		mGlView.onResume();
		super.onResume();
	}

	protected void onPause() {
		mGlView.onPause();
		super.onPause();
	}

    public void onClick(View view) 
	{
		switch (view.getId())
		{
			case R.id.EulaAccept:
				// User agreed to the EULA.
				setResult(Activity.RESULT_OK);
				finish();
				break;
				
			case R.id.EulaReject:
				// User reject EULA - exit app
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
				
			case R.id.eula_privacy:
				// Switch from EULA to Privacy Policy
				if(fShowingEULA)
				{
					fShowingEULA = false;
					webView.loadUrl(getString(R.string.url_privacy));
					((Button) findViewById(R.id.eula_privacy)).setText(R.string.eula_eula_link);
					setTitle(getString(R.string.privacy_dialog_title));
				}
				// Switch from Privacy Policy to EULA
				else
				{
					fShowingEULA = true;
					webView.loadUrl(getString(R.string.url_eula));
					((Button) findViewById(R.id.eula_privacy)).setText(R.string.eula_privacy_link);
					setTitle(getString(R.string.eula_dialog_title));
				}
				break;
		}
	}
    
	 //==================================
	// Fields
	 //==================================
	// The OpenGL ES view
	private GLSurfaceView mGlView;
	private boolean fShowingEULA = true;

	public WebView webView;
	private final WebViewClient webClient = new WebViewClient() 
	{
	    // Every link goes out as an ACTION_VIEW intent, and true keeps the WebView on the current
	    // page. A link no app can open is ignored.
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
	
	/**
	 * Called from the GL thread, so the dialog is built inside runOnUiThread. It is not
	 * cancelable. Okay finishes without setting a result, which the caller receives as
	 * RESULT_CANCELED, the same as Reject.
	 */
	protected void displayCheckFailedDialog(final int msg)
	{
		// need to be in one of the main threads to post our message
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(msg)
				    	.setTitle(R.string.no_snapdragon_title)
				    	.setIcon(R.drawable.icon)
				    	.setCancelable(false)
				    	.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								activity.finish();
							}
				    	});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	// Verify that we are running on a snapdragon phone

    	// GL_VENDOR is expected to be "Qualcomm"
    	String glVendor = gl.glGetString(GL10.GL_VENDOR);
    	
    	// The vendor match ignores case, and a null string counts as a failure.
    	if (glVendor == null || glVendor.equalsIgnoreCase("Qualcomm") == false) {
    		displayCheckFailedDialog(R.string.no_snapdragon_msg);
    	} else {
    		// GPU is good enough? 
    		String glRenderer = gl.glGetString(GL10.GL_RENDERER);
    		if (glRenderer == null || glRenderer.startsWith("Adreno") == false) {
	    		displayCheckFailedDialog(R.string.not_enough_adreno);
    		} else {
    			boolean bAdreno200 = false;
    			int currentPosition = -1;
    			// Tries the digits '0' to '9' in order, taking only the first occurrence of each,
    			// and keeps the first one preceded by a space. For "Adreno (TM) 205", the '0' at
    			// 13 follows '2' and is skipped, '1' is absent, and the '2' at 12 follows a space,
    			// so the search stops at 12.
    			for (char digit = '0'; digit <= '9'; digit++) {
    				currentPosition = glRenderer.indexOf(digit);
    				if (currentPosition > 0 && glRenderer.charAt(currentPosition-1) == ' ') {
    					break;
    				} else {
    					currentPosition = -1;
    				}
    			}
    			if (currentPosition < 0) {
    				displayCheckFailedDialog(R.string.not_enough_adreno);
    				return;
    			} else {
    				// Extends past the first digit to the end of the digit run. In the example
    				// above finishPosition ends at 15, giving the substring "205".
    				int finishPosition = currentPosition+1;
    				while (finishPosition < glRenderer.length()) {
    					char c = glRenderer.charAt(finishPosition);
    					if (c < '0' || c > '9') {
    						break;
    					}
    					finishPosition++;
    				}
    				int value = 0;
    				// The substring holds only digits, so this throws only when the run is too
    				// long for an int, leaving value at 0, which fails the check.
    				try {
    					value = Integer.parseInt(glRenderer.substring(currentPosition, finishPosition));
    				} catch (NumberFormatException e) {
    					// ignore
    				}
    				// Renderer numbers of 205 and above pass, so "205" sets bAdreno200, while a
    				// renderer reporting 200 reaches the dialog.
    				if (value >= 205) {
    					bAdreno200 = true;
    				}
    			}
    			
    			if (bAdreno200 == false) {
    				displayCheckFailedDialog(R.string.not_enough_adreno);
    			}
    		}
    	}
    }
}
