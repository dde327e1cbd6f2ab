package com.qualcomm.adrenobrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 *  HelpOverlayActivity
 *  
 *  Provides a handful of full-screen "help" overlays to explain how the application works.
 *  The layout to show is passed in the intent.
 *
 */

public class HelpOverlayActivity extends Activity
{
    
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The layout id comes from the KEY_OVERLAY_LAYOUT extra and defaults to help_snapdragon.
        int iOverlayToShow = getIntent().getIntExtra(KEY_OVERLAY_LAYOUT, R.layout.help_snapdragon);
        setContentView(iOverlayToShow);
	}
 
	public boolean onTouchEvent(MotionEvent e)
	{
		switch(e.getAction())
		{
		
		// The overlay closes when the finger lifts rather than on touch-down, so the whole gesture
		// is used up here.
		case MotionEvent.ACTION_UP:
			// In general, any time the user touches the screen this overlay is dismissed
			this.finish();
			break;
		}
		return true;
	}
	
	public static final String KEY_OVERLAY_LAYOUT = "Help.Overlay";
}
