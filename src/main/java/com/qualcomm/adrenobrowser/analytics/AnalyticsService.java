/*
 * Runs a bound Android service that turns numbered event messages from app code into Google
 * Analytics page views and events. Clients bind and get a Messenger whose handler, TaskHandler,
 * receives each message. TaskHandler reads the message's what field as an Event ordinal and maps
 * it to a category and action string from resources. Where the event has them, it also takes a
 * details string from the message bundle and an integer value from arg1, then records one tracker
 * event. The tracker session is opened in onCreate and stopped in onDestroy, so messages are only
 * handled while a session is open.
 */
package com.qualcomm.adrenobrowser.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.qualcomm.adrenobrowser.R;

public class AnalyticsService extends Service {

	/**
	 * Bundle key under which senders put the details string for events that carry one, and under
	 * which TaskHandler reads it back.
	 */
	public final static String KEY_DETAILS = "details";
	
	/**
	 * Events travel as ordinal values, so the order of these constants is the wire format shared
	 * by senders and TaskHandler.
	 */
	enum Event {
		START_APP,
		FOCUS_MYGAMES,
		FOCUS_NEWS,
		FOCUS_FEATURED,
		LAUNCH_GAME,
		EDIT_GAMES,
		READ_NEWS_ARTICLE,
		READ_FEATURED_ITEM,
		VIEW_VIDEO,
		VIEW_IMAGE,
		GET_FEATURED_ITEM,
		LAUNCH_FEATURED_ITEM
	}

	/**
	 * Shared tracker, assigned in onCreate and used by every branch of TaskHandler; it is null
	 * until onCreate runs.
	 */
	GoogleAnalyticsTracker mTracker;
	
	/**
	 * The Messenger's binder is handed to every client, so all clients' messages arrive at one
	 * TaskHandler on the main thread, where the service and this field are created.
	 */
	private final Messenger mMessenger = new Messenger(new TaskHandler());
	
	@Override
	public void onCreate() {
		super.onCreate();
    	mTracker = GoogleAnalyticsTracker.getInstance();
    	// The account id comes from resources, and 60 is passed as the tracker's dispatch period
    	// in seconds.
    	mTracker.startNewSession(getString(R.string.ga_account), 60, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns the same binder, so every client shares one handler and one session.
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Ends the tracker session before the service is torn down.
		mTracker.stopSession();
		super.onDestroy();
	}

	class TaskHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Events that supply no details or value are recorded with an empty details string and
			// a value of 0.
			int nValue = 0;
			String sCategory = "";
			String sAction = "";
			String sDetails = "";
			
			// Precondition: what must be a valid ordinal from 0 to 11, since values() is indexed
			// directly and any other number throws ArrayIndexOutOfBoundsException here, before the
			// switch.
			Event e = Event.values()[msg.what];

			switch (e) {
				case START_APP:
					sCategory = getString(R.string.ga_category_application);
					sAction = getString(R.string.ga_action_started);
					break;
					
				case FOCUS_MYGAMES:
					// The three focus events record a page view in addition to the event logged at
					// the end.
					mTracker.trackPageView(getString(R.string.ga_page_mygames));
					sCategory = getString(R.string.ga_category_application);
					sAction = getString(R.string.ga_action_mygames);
					break;
				
				case FOCUS_NEWS:
					mTracker.trackPageView(getString(R.string.ga_page_news));
					sCategory = getString(R.string.ga_category_application);
					sAction = getString(R.string.ga_action_news);
					break;
				
				case FOCUS_FEATURED:
					mTracker.trackPageView(getString(R.string.ga_page_featured));
					sCategory = getString(R.string.ga_category_application);
					sAction = getString(R.string.ga_action_featured);
					break;

				case LAUNCH_GAME:
					sCategory = getString(R.string.ga_category_mygames);
					sAction = getString(R.string.ga_action_mygames_launched);
					// If the sender put no details string in the bundle, getString returns null
					// and null is passed to the tracker.
					sDetails = msg.getData().getString(KEY_DETAILS);
					break;
					
				case EDIT_GAMES:
					sCategory = getString(R.string.ga_category_mygames);
					sAction = getString(R.string.ga_action_mygames_edit);
					break;

				case READ_NEWS_ARTICLE:
					sCategory = getString(R.string.ga_category_news);
					sAction = getString(R.string.ga_action_news_read);
					break;
					
				case READ_FEATURED_ITEM:
					sCategory = getString(R.string.ga_category_featured);
					sAction = getString(R.string.ga_action_featured_click);
					sDetails = msg.getData().getString(KEY_DETAILS);
					break;

				case VIEW_VIDEO:
					sCategory = getString(R.string.ga_category_featured);
					sAction = getString(R.string.ga_action_featured_view_video);
					sDetails = msg.getData().getString(KEY_DETAILS);
					// arg1 carries the numeric value; for example, TrackFeaturedViewVideo("clip",
					// 3) arrives here with nValue 3.
					nValue = msg.arg1;
					break;

				case VIEW_IMAGE:
					sCategory = getString(R.string.ga_category_featured);
					sAction = getString(R.string.ga_action_featured_view_image);
					sDetails = msg.getData().getString(KEY_DETAILS);
					nValue = msg.arg1;
					break;

				case GET_FEATURED_ITEM:
					sCategory = getString(R.string.ga_category_featured);
					sAction = getString(R.string.ga_action_featured_get_it);
					sDetails = msg.getData().getString(KEY_DETAILS);
					break;

				case LAUNCH_FEATURED_ITEM:
					sCategory = getString(R.string.ga_category_featured);
					sAction = getString(R.string.ga_action_featured_launch);
					sDetails = msg.getData().getString(KEY_DETAILS);
					break;
					
				default:
					// Ignore unhandled events
					return;
					
			}
			
			// Exactly one tracker event is recorded for each message that reaches this line.
			mTracker.trackEvent(sCategory, sAction, sDetails, nValue);
		}

	}

}
