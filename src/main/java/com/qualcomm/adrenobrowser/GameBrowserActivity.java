package com.qualcomm.adrenobrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.analytics.GameBrowserTracker;
import com.qualcomm.adrenobrowser.service.games.GamesService;
import com.qualcomm.adrenobrowser.ui.card.CardSlider;
import com.qualcomm.adrenobrowser.ui.card.DoubleSidedCard;
import com.qualcomm.adrenobrowser.ui.controller.CategoriesController;
import com.qualcomm.adrenobrowser.ui.menu.MenuBar;

import java.util.Random;

/**
 *  GameBrowserActivity
 *  
 *  This is the main activity for the app.
 *  
 */
public class GameBrowserActivity extends Activity implements  MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    public static final String TAG = GameBrowserActivity.class.getSimpleName();
    static int s_nextCardIndex = 1;
    public static final String PREFS_NAME = "GameBrowserPrefs";
    public static final String KEY_ALLOWED_TO_RUN = "may.run";
    private MediaPlayer m_startupPlayer1 = null;
    private MediaPlayer m_startupPlayer2 = null;
    private CardSlider m_cardSlider;
    private CategoriesController m_categoriesController;
    private MediaPlayer m_videoBackgroundPlayer;
    private VideoView m_videoBackground;
    private BackgroundView m_glBackground;
    private MenuBar m_menuBar;
    private View m_navBarView;
    public GameBrowserTracker m_GBTracker = null;
    public static  String ModelString;
    public static  String ModelStringHTML;
    private  ViewAnimator m_SplashAnimator;
    private  SplashHandler m_SplashHandler = new SplashHandler();

    private boolean mEatAllTouches;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Resources res = getResources();


        // Figure out if we're running on a Fluid platform
        String ModelString = android.os.Build.MODEL;
        // For example, a model of "Nexus One" gives "nexus_one".
        ModelStringHTML = ModelString.replace(" ", "_");
        ModelStringHTML = ModelStringHTML.toLowerCase();

        String strBrand = android.os.Build.BRAND;
        String strDevice = android.os.Build.DEVICE;
        String strManufacturer = android.os.Build.MANUFACTURER;
        String strProduct = android.os.Build.PRODUCT;
        // A Fluid device has the brand "qcomm" or a device name starting with "msm". On such
        // devices analytics are not started and the EULA is skipped.
        Boolean FluidFlag = (strBrand.equals("qcomm")) || ( strDevice.indexOf("msm") == 0) ;


        // Start analytics tracking
        m_GBTracker = new GameBrowserTracker(this);

        if(m_GBTracker != null && !FluidFlag)
        {
            m_GBTracker.TrackStartApplication();
        }
        else
        {
            Log.e(TAG, "Analytics NOT started on Fluid device!");
        }


        // Ask the GamesService to preload the featured games in the background.
        Intent serviceIntent = new Intent(this, GamesService.class);
        // The service tells requests apart by this action string, so both sides must use exactly
        // the same text.
        serviceIntent.setAction("com.qualcomm.adrenobrowser.GamesService.PRELOAD_FEATURED");
        startService(serviceIntent);


        // Force portrait orientation if the resources ask for it
        if ( res.getBoolean(R.bool.force_portrait)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Check the dialog state - EULA and "asked to remember" checkbox:
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, 0);
        // Until this flag is true, each launch either sets it (Fluid) or opens the EULA. The
        // answer comes back in onActivityResult, and the main screen below is still built in the
        // meantime.
        if ( prefs.getBoolean( KEY_ALLOWED_TO_RUN, false ) == false) {

            if ( FluidFlag ) {
                Log.e(TAG, "EULA NOT displayed on Fluid device!");
                // Update the dialog state in the preferences
                prefs.edit().putBoolean( KEY_ALLOWED_TO_RUN, true).commit();
            } else {
                // Pop up a dialog try to verify EULA
                Intent intent = new Intent(this, SnapdragonEulaActivity.class);
                startActivityForResult(intent, 0);
            }
        }

        // Set up startup sound.
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The startup sound is set up only in normal ringer mode, not silent or vibrate, and only
        // on a fresh start, not a restore from saved state.
        int iRingerMode = audio.getRingerMode();

    	if(iRingerMode == AudioManager.RINGER_MODE_NORMAL && savedInstanceState == null)
    	{
    		m_startupPlayer1 = MediaPlayer.create(this, R.raw.byyourcommand);
    		m_startupPlayer1.setOnCompletionListener(this);
    	}
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        m_SplashAnimator = (ViewAnimator) findViewById(R.id.splash_animator);

    	// Check if we are using a native-rendered background or a video.
    	View bgview = findViewById(R.id.background_view);
    	// The layout decides the background. A BackgroundView gets the GL lifecycle calls, a
    	// VideoView gets surface callbacks, and any other view leaves both fields null.
    	if(bgview instanceof BackgroundView)
    	{
    		m_glBackground = (BackgroundView) bgview;
    	}
    	else if(bgview instanceof VideoView)
    	{
    		m_videoBackground = (VideoView) bgview;
    		m_videoBackground.getHolder().addCallback(this);
    	}

    	// Initialize Nav Bar
    	m_navBarView = findViewById(R.id.root_layout_navbar);
    	m_menuBar = new MenuBar(m_navBarView);
    	
    	// Create card slider.  This is where all of the major widgets on the screen live.
        ViewAnimator cardHolder = (ViewAnimator) findViewById(R.id.animator_card);
        m_cardSlider = new CardSlider(this, cardHolder);

    	// The CategoriesController is the main class that gives the app its app-specific nature.
        // Pass the categories a hook to the navbar, so it can do configuration.
    	setCategoriesController(new CategoriesController(this, m_cardSlider, m_menuBar));
    	
    	// The menu bar follows category changes, and the controller is told when a card animation
    	// ends.
    	m_categoriesController.addCategoryTransitionListener(m_menuBar);
    	m_cardSlider.addAnimationCompleteListener(m_categoriesController);

    	// Default to the first category the user sees
        if (savedInstanceState == null)
        {
            // Set only on a fresh start, so a restored activity keeps its saved category.
            final int iMyGamesCard = 0;
            m_categoriesController.setTarget( iMyGamesCard );
        }

        // WORKAROUND: if on any device the splash screen appears stuck over other
        // content for more than x milliseconds, this timer will forcibly hide the splash
        long KillTime = getResources().getInteger(R.integer.splash_screen_deadman_ms);
        // Fallback timer: once splash_screen_deadman_ms has passed, the splash is hidden even if
        // nothing else hid it.
        m_SplashHandler.KillSplashInTime(KillTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, 0);
        // Any result other than RESULT_OK closes the app, including a back press on the EULA
        // screen. The flag then stays false, so the EULA shows again on the next launch.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Update the dialog state in the preferences
                prefs.edit().putBoolean( KEY_ALLOWED_TO_RUN, true).commit();
                break;

            default:
                // "Reject" was pressed, kill the application.
                finish();
                break;
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    	getCategoriesController().start();

    	if(m_glBackground != null)
    	{
    		m_glBackground.onResume();
    	}

	   	// Play startup sounds
    	Random r = new Random();
    	r.nextInt(2);
    	int iWhich = 0;
    	
    	if(iWhich == 0)
    	{
    		// The player is cleared when it finishes, so the sound plays through once and does not
    		// restart on later resumes.
    		if(m_startupPlayer1 != null)
    		{
    			m_startupPlayer1.start();
    		}
    	}
    	else
    	{
    		if(m_startupPlayer2 != null)
    		{
    			m_startupPlayer2.start();
    		}
    	}
    }
    
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	try
    	{
    		if(m_videoBackgroundPlayer == null)
    		{
    			// Set properties
    			m_videoBackgroundPlayer.setLooping(true);
    			m_videoBackgroundPlayer.setVolume(0.0f, 0.0f);
    		}
    		else
    		{
    			// Reset player by calling prepare on it
    			m_videoBackgroundPlayer.prepare();
    		}
    		
    		// Set output display
    		m_videoBackgroundPlayer.setDisplay(holder);
    		
    		// Start video
    		m_videoBackgroundPlayer.start();
    	}
    	catch (Exception e)
    	{
    		// If the video cannot be started, a plain white background is shown instead.
    		m_videoBackground.setBackgroundColor(Color.WHITE);
    	}
 	}

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
 	}

    // Intercept all events going to native land.
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	// Always attempt to dispatch touch events to OpenGL if it is running.
    	if(m_glBackground != null)
    	{
    		// The GL background sees every touch first, even those that are dropped below.
    		m_glBackground.previewTouchEvent(ev);
    	}
    	
    	// If we are dropping ALL events, bail.
    	if(mEatAllTouches)
    	{
    		// Returning true marks the event as handled, so no view receives it.
    		return true;
    	}
    	
    	// Else, Dispatch the event to Java land.
    	return super.dispatchTouchEvent(ev);
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Need to reclaim video player
        if(m_videoBackgroundPlayer != null)
        {
    		m_videoBackgroundPlayer.release();
    		// Cleared so that onDestroy does not release the same player again.
    		m_videoBackgroundPlayer = null;
        }
     }

    @Override
	protected void onPause() 
    {
    	if(m_glBackground != null)
    	{
    		m_glBackground.onPause();
    	}
        getCategoriesController().onReleaseFocus(true);
        super.onPause();
	}
    
	protected void onDestroy() 
    {
        if (m_videoBackgroundPlayer != null) {
            m_videoBackgroundPlayer.release();
        }
        // The tracker is always created in onCreate, so no null check is needed here.
        m_GBTracker.onDestroy();

        if(m_glBackground != null)
        {
            m_glBackground.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // While a card shows its back side, Back flips it to the front instead of leaving the
        // activity.
        if (m_exposedBack != null)
        {
            m_exposedBack.flipToFront();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private DoubleSidedCard<?> m_exposedBack;
    public void backBecomesVisible(DoubleSidedCard<?> ds)
    {
        m_exposedBack = ds;
    }

    /* Called every time the options menu is about to be shown. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the options menu would open, the controller's own menu is toggled instead.
        getCategoriesController().toggleMenu();
        return false;
    }
    
    public void setCategoriesController(CategoriesController categoriesController)
    {
    	m_categoriesController = categoriesController;
    }
    
    public CategoriesController getCategoriesController()
    {
    	return m_categoriesController;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	m_categoriesController.onSaveInstanceState(savedInstanceState);

    	super.onSaveInstanceState(savedInstanceState);
    }

    /**
    	 * Restores the categories state when the activity is recreated.
    	 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	m_categoriesController.onRestoreInstanceState(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    public MenuBar getNavBar() {
        return m_menuBar;
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// If this was the back button, attempt to lower any open menus.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first closes any open menu. Any other key returns false without reaching the
			// superclass.
			if(m_menuBar.lowerAllMenus())
			{
				return true;
			}
	        else
	        {
	            return super.onKeyDown(keyCode, event);
	        }
		}
		
		return false;
	}

    /**
     * Called when a Media application has finished playing.
     */
	public void onCompletion(MediaPlayer mp) 
	{
		// When either startup sound finishes, both references are cleared so neither starts again
		// in onResume.
		if(mp == m_startupPlayer1 || mp == m_startupPlayer2)
		{
			m_startupPlayer1 = null;
			m_startupPlayer2 = null;
		}
	}

    /**
     * While true, every touch event is dropped except the copy sent to the GL background.
     */
    public void eatAllTouches(boolean eatAll) 
    {
        mEatAllTouches = eatAll;
    }


    class SplashHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Hide the splash screen now.
            closeSplashScreen();
            super.handleMessage(msg);
        }

        public void KillSplashInTime(long delayMS)
        {
            // Only one kill message is ever pending: any earlier one is removed before the new
            // delay starts.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMS);
        }
    }

    public void closeSplashScreen()
    {
        // Switching the animator to child 1 hides the splash.
        m_SplashAnimator.setDisplayedChild(1);
    }

}
