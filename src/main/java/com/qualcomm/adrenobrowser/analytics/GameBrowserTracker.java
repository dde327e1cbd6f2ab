/*
 * Client side of the analytics service: the constructor binds the given activity to
 * AnalyticsService, and the Messenger received on connection is kept in mService. Each Track
 * method builds a Message whose what is an Event ordinal. Some methods also put a details string
 * in the bundle under KEY_DETAILS, and some put an integer in arg1, then send it. Until the
 * connection arrives, and after a disconnect, mService is null and every Track call silently drops
 * its event. The owner must call onDestroy to release the binding.
 */
package com.qualcomm.adrenobrowser.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.qualcomm.adrenobrowser.GameBrowserActivity;

public class GameBrowserTracker implements ServiceConnection {
	
	/**
	 * Activity that owns the binding; it is used both to bind and to unbind.
	 */
	GameBrowserActivity m_Context;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the null check in every
	 * Track method depends on this.
	 */
	private Messenger mService;

	public GameBrowserTracker(GameBrowserActivity act) {
		m_Context = act;
		
		// Bind to the service
		Intent intentLaunch = new Intent(act, AnalyticsService.class);
		// Binding is asynchronous, and BIND_AUTO_CREATE starts the service if needed, so Track
		// calls made right after construction are dropped until the connection arrives.
		m_Context.bindService(intentLaunch, this, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Wraps the service's binder so messages can be sent to its TaskHandler.
		mService = new Messenger(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clears the Messenger so Track calls stop sending, then requests a fresh binding that
		// will set it again on reconnection.
		if (mService != null) {
			mService = null;
			Intent intentLaunch = new Intent(m_Context, AnalyticsService.class);
			m_Context.bindService(intentLaunch, this, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Unbinds using this same object as the connection, which is how bindService was called; must
	 * run before the activity goes away.
	 */
	public void onDestroy() {
		// Unbind from the service
		m_Context.unbindService(this);
	}
	
	/*
	 * Public API, aka, a pass-through mechanism
	 */
	public void TrackStartApplication() {
		if (mService != null) {
			// The message has no target handler of its own; only what is set, carrying the ordinal
			// that AnalyticsService turns back into an Event.
			Message msg = Message.obtain(null, AnalyticsService.Event.START_APP.ordinal());
			try {
				// RemoteException means the service side is gone; the event is dropped and the
				// caller is not told.
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackMyGamesFocus() {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.FOCUS_MYGAMES.ordinal());
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackNewsFocus() {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.FOCUS_NEWS.ordinal());
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackFeaturedFocus() {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.FOCUS_FEATURED.ordinal());
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackMyGamesLaunch(String sWhich) {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.LAUNCH_GAME.ordinal());
			// getData creates the bundle if the message has none, and the service reads this
			// string back under the same key.
			msg.getData().putString(AnalyticsService.KEY_DETAILS, sWhich);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackMyGamesEdit() {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.EDIT_GAMES.ordinal());
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackNewsRead() {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.READ_NEWS_ARTICLE.ordinal());
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackFeaturedClick(String sWhich) {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.READ_FEATURED_ITEM.ordinal());
			msg.getData().putString(AnalyticsService.KEY_DETAILS, sWhich);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackFeaturedViewVideo(String sWhich, int iWhich) {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.VIEW_VIDEO.ordinal());
			msg.getData().putString(AnalyticsService.KEY_DETAILS, sWhich);
			// arg1 becomes the event's numeric value on the service side.
			msg.arg1 = iWhich;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackFeaturedViewImage(String sWhich, int iWhich) {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.VIEW_IMAGE.ordinal());
			msg.getData().putString(AnalyticsService.KEY_DETAILS, sWhich);
			msg.arg1 = iWhich;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackFeaturedGetIt(String sWhich) {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.GET_FEATURED_ITEM.ordinal());
			msg.getData().putString(AnalyticsService.KEY_DETAILS, sWhich);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

	public void TrackFeaturedLaunch(String sWhich) {
		if (mService != null) {
			Message msg = Message.obtain(null, AnalyticsService.Event.LAUNCH_FEATURED_ITEM.ordinal());
			msg.getData().putString(AnalyticsService.KEY_DETAILS, sWhich);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// Ignore
			}
		}
	}

}
