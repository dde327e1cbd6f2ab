/*
 * Android service that answers requests about installed and featured games. Each request becomes a
 * Task queued with queueRequest, processRequest runs it, and the task reports through its
 * SuccessAndFailureHandler. The service lists launcher activities and keeps the group of installed
 * games in GamesDatabase. It also caches the featured list: a remote RSS download is tried at most
 * every 12 hours, stored in the database, and the bundled asset feed is the fallback. Package
 * added and removed intents update the group and broadcast BROADCAST_GROUP_CHANGED. The service's
 * own monitor guards featuredGames and featuredGamesRequested, and readers wait while a fetch
 * runs.
 */
package com.qualcomm.adrenobrowser.service.games;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.service.ThreadedService;
import com.qualcomm.adrenobrowser.ui.games.GroupEditCardSplit;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GamesService extends ThreadedService<GamesService.Task<?>> {
	public static final String TAG = GamesService.class.getSimpleName();
	
	/**
	 * When true, featured tasks skip the network and read only the database or the bundled feed.
	 */
	static final boolean DEBUG_FORCE_LOCAL = false; // always use local data for testing, regardless of network state

    public static final String ACTION_PRECACHE_FEATURED = "com.qualcomm.adrenobrowser.GamesService.PRELOAD_FEATURED";
    public static final String BROADCAST_GROUP_CHANGED = "com.qualcomm.adrenobrowser.GamesService.GROUP_CHANGED";

    public static final String KEY_MYGAMES_CREATED = "mygames.exists";
    /**
     * Set to the start time of every remote attempt, whether it succeeds or not, and compared with
     * FEATURED_UPDATE_INTERVAL.
     */
    static final String KEY_LAST_FEATURED_DOWNLOAD = "featured.last_download"; // basically a cooldown
    /**
     * Set only after a remote feed parses to a non-null list, and passed to gamesFromRemoteRss as
     * ifLaterThan.
     */
    static final String KEY_LAST_FEATURED_UPDATE = "featured.last_good_rss";
	/**
	 * 12 hours: 1000 * 60 * 60 * 12 = 43,200,000 ms.
	 */
	private static final long FEATURED_UPDATE_INTERVAL = 1000 * 60 * 60 * 12;
    
    private final GamesBinder mBinder = new GamesBinder();
    
    /**
     * Hands bound clients the service instance itself, so they call its public methods directly.
     */
    public class GamesBinder extends Binder {
        public GamesService getService() {
            return GamesService.this;
        }
    }
    
    public GamesService() {
    	super(TAG);
    }
    
    private Locale mLocale;

    /**
     * Last sorted featured list. Null means the next getFeaturedGames call queues a fetch. Read
     * and written under the service's monitor.
     */
    ArrayList<FeaturedGame> featuredGames;

    GamesDatabase dbHelper;
    
    /**
     * Set while a featured games request is being processed.
     */   
    boolean featuredGamesRequested;
    
    // keeps the featured list across service restarts
    static WeakReference<ArrayList<FeaturedGame>> lastFeatured;

	@Override
    public void onCreate() {
        super.onCreate();
        // The weak reference may have been cleared, in which case featuredGames stays null.
        if(lastFeatured != null)
        	featuredGames = lastFeatured.get();
        // Kept so onConfigurationChanged can tell when the locale really changed.
        mLocale = getResources().getConfiguration().locale;
        dbHelper = new GamesDatabase(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
    	final GamesService me = this;
    	// A sticky service restarted by the system can receive a null intent. It is passed to the
    	// superclass without touching getAction.
    	if(intent == null)
    		return super.onStartCommand(intent, flags, startId);
    	String action = intent.getAction();
    	if(action != null) {
    		if(action.equals(ACTION_PRECACHE_FEATURED)) { // cache featured games for later launch
    			// No handler, so the list only lands in featuredGames for later callers.
    			me.getFeaturedGames(false, null);
    			return START_STICKY;
    		}
    		if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {
    			// Package broadcasts carry a package: URI, and its scheme-specific part is the
    			// package name.
    			final String pkg = intent.getData().getSchemeSpecificPart();
    			// An add flagged as replacing is an update of a package already present, so it is
    			// routed to onPackageChanged, which only logs.
    			if(intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
        			queueRequest(new Task<Object>(null) {
        				@Override
    	        		protected Object getResult() throws InterruptedException, SAXException, IOException {
        					me.onPackageChanged(pkg);
    	        			return null;
    	        		}});
    			} else {
        			queueRequest(new Task<Object>(null) {
        				@Override
    	        		protected Object getResult() throws InterruptedException, SAXException, IOException {
        					me.onPackageAdded(pkg);
    	        			return null;
    	        		}});
    			}
    			return START_STICKY;
    		}
    		if(action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
    			final String pkg = intent.getData().getSchemeSpecificPart();
    			queueRequest(new Task<Object>(null) {
    				@Override
	        		protected Object getResult() throws InterruptedException, SAXException, IOException {
    					me.onPackageChanged(pkg);
	        			return null;
	        		}});
    			return START_STICKY;
    		}
    		if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
    			// A removal that is part of a replacement is skipped, so updating a game does not
    			// drop it from the group.
    			if(intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
    				return super.onStartCommand(intent, flags, startId);
    			
    			final String pkg = intent.getData().getSchemeSpecificPart();
    			queueRequest(new Task<Object>(null) {
    				@Override
	        		protected Object getResult() throws InterruptedException, SAXException, IOException {
    					me.onPackageRemoved(pkg);
	        			return null;
	        		}});
    			return START_STICKY;
    		}
    	}
   		return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
    public IBinder onBind(Intent i) {
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Invalidate cached game list if locale changes.
    	if(!mLocale.equals(newConfig.locale))
    		synchronized(this) {
    			// Waits for an in-flight fetch to finish, so its result cannot be stored after the
    			// list is cleared. An interrupt is ignored and the flag is checked again.
    			while(featuredGamesRequested) {
    				try {
						this.wait();
					} catch (InterruptedException ignore) {
					}
    			}
	   			// With the list null, the next getFeaturedGames call queues a task, and its remote
	   			// request uses the new locale.
	   			featuredGames = null;
	   			mLocale = newConfig.locale;
    		}
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.close();
        // Nulled after closing, so the helper is not used again by this instance.
        dbHelper = null;
        if(featuredGames != null) {
        	// Handed on weakly so a later instance can reuse the list if it is still in memory.
        	lastFeatured = new WeakReference<ArrayList<FeaturedGame>>(featuredGames);
        	featuredGames = null;
        }
    }
    
	@Override
	public void processRequest(Task r) throws InterruptedException {
		// SAX and IO failures are reported to the handler inside run. InterruptedException and
		// unchecked exceptions propagate from here.
		r.run();
	}

    /**
     * Obtains all launcher activities except those of this application
     */
    public void getAllGames(final SuccessAndFailureHandler<ArrayList<InstalledGame>> handler) {
    	queueRequest(new Task<ArrayList<InstalledGame>>(handler) {
			@Override
    		public ArrayList<InstalledGame> getResult() {
				return getAllGamesInternal();
    		}
    	});
    }

    /**
     * Serves the cached list or queues a fetch. The handler may be null, as in the precache path.
     */
    public void getFeaturedGames(final boolean forceLocal, final SuccessAndFailureHandler<ArrayList<FeaturedGame>> handler) {
    	final SharedPreferences prefs = getSharedPreferences("GameBrowserPrefs", MODE_PRIVATE);
    	long now = System.currentTimeMillis();
    	// only check against last update time, not last good update time,
    	// to ensure that we don't repeatedly suffer retry penalties on no network.
    	long last = prefs.getLong(KEY_LAST_FEATURED_DOWNLOAD, 0);
    	synchronized(GamesService.this) {
    		// The cache is used only when both hold. Example: a download attempt 3 h ago with a
    		// cached list calls handler.success directly on the calling thread. After 13 h, a task
    		// is queued instead.
    		if((now - last) < FEATURED_UPDATE_INTERVAL
    			&& featuredGames != null) {
    			Log.i(TAG,"Featured Games already has list of games to return");
    			if(handler != null) {
    				Log.i(TAG, "Featured Games already has list of games and handler to return");
    				handler.success(featuredGames);
    			}
    			return;
    		}
    	}
    	
    	queueRequest(new Task<ArrayList<FeaturedGame>>(handler) {
    		@Override
    		protected ArrayList<FeaturedGame> getResult() throws SAXException, IOException {
    			synchronized(GamesService.this) {
    				// Makes onConfigurationChanged and onPackageAdded wait until this fetch
    				// completes.
    				featuredGamesRequested = true;
    			}
    			try {
    				long started = System.currentTimeMillis();
    				if(!forceLocal && !DEBUG_FORCE_LOCAL) {
    					// record the attempt first so a missing network is not retried on every request
    					prefs.edit().putLong(KEY_LAST_FEATURED_DOWNLOAD, started).commit();
    					try {
    						// A null result leaves both the database and the last-good time
    						// untouched.
    						ArrayList<FeaturedGameFull> remote = gamesFromRemoteRss(prefs.getLong(KEY_LAST_FEATURED_UPDATE, 0));
    						if(remote != null) {
    							dbHelper.updateFeaturedGames(remote);
    							prefs.edit().putLong(KEY_LAST_FEATURED_UPDATE, started).commit();
    						}
    					} catch(SAXException e) {
    						Log.w(TAG, "Bad featured games feed", e);
    					} catch(IOException e) {
    						Log.w(TAG, "Unable to download featured games", e);
    					}
    				}
    				ArrayList<FeaturedGame> featured = dbHelper.getFeaturedGames(false);
    				// Errors from reading the bundled feed are not caught here. They reach
    				// Task.run and are sent to the handler as a failure.
    				if(featured == null) {
    					// nothing stored yet, fall back to the bundled list
    					ArrayList<FeaturedGameFull> local = gamesFromLocalRss();
    					// Storing the bundled list means later calls find it in the database.
    					dbHelper.updateFeaturedGames(local);
    					featured = new ArrayList<FeaturedGame>(local);
    				}
    				// Uninstalled games first, then ascending priority.
    				Collections.sort(featured, FeaturedGame.PRIORITY);
    				synchronized(GamesService.this) {
    					featuredGames = featured;
    				}
    				return featured;
    			} finally {
    				// Runs even when an exception is thrown, so waiters in onConfigurationChanged
    				// and onPackageAdded are always released.
    				synchronized(GamesService.this) {
    					featuredGamesRequested = false;
    					GamesService.this.notifyAll();
    				}
    			}
    	}});
    }
    
    public void getFeaturedGameDetails(final FeaturedGame inGame, SuccessAndFailureHandler<FeaturedGameFull> handler) {
    	// An already full game is returned at once on the calling thread. Otherwise the details
    	// come from the database on the request queue. The handler must be non-null in the first
    	// branch.
    	if(inGame instanceof FeaturedGameFull)
    		handler.success((FeaturedGameFull)inGame);
    	else
	    	queueRequest(new Task<FeaturedGameFull>(handler) {
				@Override
	    		protected FeaturedGameFull getResult() throws InterruptedException, SAXException, IOException {	    					
					return dbHelper.getFeaturedGameDetails(inGame);
	    		}
	    	});
    }
    
    public void lookupGroup(SuccessAndFailureHandler<ArrayList<InstalledGame>> handler, int MinTime) {
    	// Captured when the request is made, not when the task runs, so time spent waiting in the
    	// queue counts toward MinTime.
    	long StartTime=System.currentTimeMillis();
    	//Find the final timer value, which will be used to determine if the search was to quick.
    	final long FinalMin=MinTime;
    	queueRequest(new Task<ArrayList<InstalledGame>>(handler) {
    		@Override
    		public ArrayList<InstalledGame> getResult() throws InterruptedException {
    	    			ArrayList<InstalledGame> result = dbHelper.getGroup(getPackageManager());
    	    			SharedPreferences prefs = getSharedPreferences("GameBrowserPrefs", MODE_PRIVATE);
    	    			GroupEditCardSplit.Sort sort = GroupEditCardSplit.getSort(prefs);
						// A null comparator keeps the database order.
						if(sort.mCmp != null)
    	    				Collections.sort(result, sort.mCmp);
    	    			long EndTime=System.currentTimeMillis();
    	    			long DiffTime=EndTime-StartTime;
    	    			
    	    			//The search took less time than the start up wait time, so wait until
    	    			//start up wait time and then return the list.
    	    			if (DiffTime<FinalMin)
    	    			{
    	    				long SleepTime=FinalMin-DiffTime;
    	    				Thread.sleep(SleepTime);
    	    			}
					return result;
    		}
    	});
    }
    
    public void updateGroup(final ArrayList<InstalledGame> group, SuccessAndFailureHandler<ArrayList<InstalledGame>> handler) {
    	queueRequest(new Task<ArrayList<InstalledGame>>(handler) {
    		@Override
    		public ArrayList<InstalledGame> getResult() {
				// The same list object is passed back to the handler after it is written to the
				// database.
				dbHelper.updateGroup(group);
    			return group;
    	}});
    }

    public void updateGameLaunchCount(final InstalledGame game) {
	    	// Runs with no handler, so the caller gets no result or failure.
	    	queueRequest(new Task<Object>(null) {
				@Override
	     	protected Object getResult() throws InterruptedException, SAXException, IOException {
					dbHelper.updateLaunchCount(game);
	    			return null;
	    	}});
	    }
    
    // Convenience code    
    
    private String getReferenceName(String packageName, String className) {
    	// String.valueOf turns a null package name into "null" instead of throwing.
    	return new StringBuilder(String.valueOf(packageName)).append('/').append(className).toString();
    }

    /**
     * Runs on the calling thread. Each launcher activity outside this package becomes an
     * InstalledGame with a launch intent aimed at that exact component.
     */
    ArrayList<InstalledGame> getAllGamesInternal() {
		ArrayList<InstalledGame> games = new ArrayList<InstalledGame>();
		PackageManager pm = getPackageManager();
		
		Intent finderIntent = new Intent(Intent.ACTION_MAIN)
								.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> activities = pm.queryIntentActivities(finderIntent, 0);
    	
		String myPackage = getPackageName();
    	
		for(ResolveInfo resolve : activities) {
			ActivityInfo activity = resolve.activityInfo;
			if(activity != null) {
				try {
					if(!activity.packageName.equals(myPackage)) {
						ComponentName cmpName
							= new ComponentName(activity.packageName, activity.name);
						
						// cloneFilter keeps only the MAIN action and LAUNCHER category, and the
						// component then pins the intent to one activity.
						Intent cmd = finderIntent.cloneFilter().setComponent(cmpName);
						// NEW_TASK is added so the intent can be started from outside an activity.
						cmd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						String appLabel = (String)activity.loadLabel(pm);
						Drawable oneIcon = pm.getActivityIcon(cmpName);
						
						games.add(new InstalledGame(appLabel, oneIcon, activity.packageName, activity.name, cmd, 0, -1));
					}
					
				} catch (PackageManager.NameNotFoundException e) {
					// Only the activity whose icon lookup failed is skipped, and the loop goes on.
					Log.e(TAG, "Badly formed ComponontName", e);
				}
			}
		}
		
		return games;
	}

    /**
     * Returns the trimmed text of the first child of the first matching descendant. Example:
     * <title> Foo </title> gives "Foo". A missing element or a null node value is caught as
     * NullPointerException and gives "".
     */
    private String getItemValue(Node node, String item) {
		String s = "";

		try {
			Element oneElement = (Element)node;
			Element itemElement = (Element)oneElement.getElementsByTagName(item).item(0);
			NodeList oneList = itemElement.getChildNodes();
			if (oneList.getLength() == 0) {
				s = "";
			} else {
				s = oneList.item(0).getNodeValue().trim();
			}
		} catch (NullPointerException e) {
			// missing element or value: fall back to an empty string
		}

		return s;
	}
    
    private String[] getItemValueArray(Node node,String item){
    	String[] retValues;
    	try {
    		Element oneElement = (Element)node;
    		NodeList oneList = oneElement.getElementsByTagName(item);
    		// One entry per matching element, in document order.
    		retValues = new String[oneList.getLength()];
    		for (int i = 0; i < oneList.getLength(); i++){
    			Element child = (Element)oneList.item(i);
    			NodeList sublist = child.getChildNodes();
    			if (sublist.getLength() == 0){
    				retValues[i] = "";
    			} else {
    				retValues[i] = sublist.item(0).getNodeValue().trim();
    			}
    		}
    	} catch (NullPointerException e) {
    		// A single missing value discards every entry collected so far and returns an empty
    		// array.
    		retValues = new String[0];
    	}
    	
    	return retValues;
    }
  
    private String[] getItemAttributeArray(Node node,String item,String attribute){
    	String[] retValues;
    	try {
    		Element oneElement = (Element)node;
    		NodeList oneList = oneElement.getElementsByTagName(item);
    		retValues = new String[oneList.getLength()];
    		for (int i = 0; i < oneList.getLength(); i++){
    			Element child = (Element)oneList.item(i);
    			// An element without the attribute throws NullPointerException, so the whole
    			// result becomes an empty array.
    			retValues[i] = child.getAttributes().getNamedItem(attribute).getNodeValue();
    		}
    	} catch (NullPointerException e) {
    		retValues = new String[0];
    	}
    	
    	return retValues;
    }



    /** Obtains a String for a Remote reference to the featured games RSS file */
    private String getRssRequestAddress() {
    	StringBuilder requestBuilder = new StringBuilder(getString(R.string.url_featured));
    	Configuration config = getResources().getConfiguration();
    	// The mask keeps only the screen-size bits of screenLayout for the switch below.
    	int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	/* Example filter
    	 * locale=en_US
    	 * &screensize=xlarge 
    	 * &androidapi=11
    	 * &model=SGT10
    	 */
    	requestBuilder.append("?locale=").append(Uri.encode(config.locale.toString()));
    	switch(screenSize) {
    	case Configuration.SCREENLAYOUT_SIZE_SMALL:
    		requestBuilder.append("&screensize=small");
    		break;
    	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
    		requestBuilder.append("&screensize=normal");
    		break;
    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
    		requestBuilder.append("&screensize=large");
    		break;
    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
    		requestBuilder.append("&screensize=xlarge");
    		break;
    	// An undefined size adds no screensize parameter at all.
    	case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
    		break;
    	}
    	requestBuilder.append("&androidapi=").append(Build.VERSION.SDK_INT);
    	requestBuilder.append("&model=").append(GameBrowserActivity.ModelStringHTML);
    	Log.i(TAG,"Featured Games Request String: "+requestBuilder.toString());
    	return requestBuilder.toString();
    }


    
    /** Downloads a Game List from a remote server. Using a remote server allows games
     * to change dynamically without installing updates.

     * @return List of FeaturedGames
     */
    ArrayList<FeaturedGameFull> gamesFromRemoteRss(long ifLaterThan) throws SAXException, IOException {
    	URL url = new URL(getRssRequestAddress());

    	URLConnection urlConnection = url.openConnection();
    	// Both the connect timeout and the read timeout are 5 seconds. A timeout or connection
    	// failure surfaces as IOException to the featured task, which logs it.
    	urlConnection.setConnectTimeout(5000);
    	urlConnection.setReadTimeout(5000);
    	InputStream feed = urlConnection.getInputStream();

		// The remote read passes ifLaterThan and true. The bundled read below passes 0 and false.
		RSSHandler parser = new RSSHandler(this, ifLaterThan, true);

		return parser.readFeed(feed);
    }
 
    /** Reads the Game List bundled in the application's assets.
     */
    ArrayList<FeaturedGameFull> gamesFromLocalRss() throws SAXException, IOException {
    	AssetManager assets = getAssets();
    	InputStream feed = assets.open(getString(R.string.local_featured));
    	RSSHandler parser = new RSSHandler(this, 0, false);
    	return parser.readFeed(feed);
    }


    /**
     * When the package was a known uninstalled game, the database re-adds it and a broadcast
     * follows. Otherwise the package is matched against the featured list by package name, and a
     * match is added to the group as an InstalledGame.
     */
    void onPackageAdded(String pkg) throws InterruptedException, SAXException, IOException {
		// check uninstalled games
		if(!dbHelper.reAddGameIfUninstalled(pkg)) {
			// check featured games
			ArrayList<FeaturedGame> featured;
			synchronized(this) {
				// Waits for an in-flight fetch so it reads the finished list. An interrupt
				// propagates out of the task.
				while(featuredGamesRequested) {
					wait();
				}
				featured = featuredGames;
			}
			if(featured == null) {
				featured = dbHelper.getFeaturedGames(false);
			}
			// Same bundled-feed fallback as the featured fetch, which also seeds the database.
			if(featured == null) {
				// no stored list: use the bundled one
				ArrayList<FeaturedGameFull> local = gamesFromLocalRss();
				dbHelper.updateFeaturedGames(local);
				featured = new ArrayList<FeaturedGame>(local);
			}
			FeaturedGame fgame = null;
			for(FeaturedGame g : featured) {
				if(pkg.equals(g.mPackageName)) {
					fgame = g;
					break;
				}
			}
			if(fgame != null) {
				// hopefully there will be a launch intent
				PackageManager pm = getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(pkg);
				// A featured package with no launch intent is not added.
				if(intent == null)
					return;
				
				ComponentName cname = intent.getComponent();
				InstalledGame igame;
				
				try {
					igame = new InstalledGame(
							pm.getActivityInfo(cname, 0).loadLabel(pm),
							pm.getActivityIcon(intent),
							cname.getPackageName(),
							cname.getClassName(),
							intent,
							0,
							-1);
				} catch (PackageManager.NameNotFoundException e) {
					// If the activity vanished between lookups, the game is not added and nothing
					// is broadcast.
					return;
				}
				// A broadcast is sent only when the database actually added the game, so a
				// duplicate causes none.
				if(dbHelper.addGameIfUnknown(igame)) {
					Intent bcast = new Intent(BROADCAST_GROUP_CHANGED);
					sendBroadcast(bcast);
				}
			}
		} else {
			Intent bcast = new Intent(BROADCAST_GROUP_CHANGED);
			sendBroadcast(bcast);
		}
	}
	
	void onPackageChanged(String pkg) {
		Log.d(TAG, "Changed: " + pkg);
	}
	
	void onPackageRemoved(String pkg) {
		// A broadcast is sent only when the database reports that it removed something.
		if(dbHelper.removeUninstalledPackage(pkg)) {
			Intent bcast = new Intent(BROADCAST_GROUP_CHANGED);
			sendBroadcast(bcast);
		}
	}
	
	/**
	 * One queued unit of work. Subclasses supply getResult, and run sends its outcome to the
	 * optional handler.
	 */
	static abstract class Task<T> implements Comparable<Task<?>> {
		
		private final SuccessAndFailureHandler<T> mHandler;
		
		public Task(SuccessAndFailureHandler<T> handler) {
			mHandler = handler;
		}
		
		/**
		 * With a handler, the order is sendStarting, getResult, sendSuccess, then afterResult. On
		 * a SAX or IO error, sendFailure is called and afterResult is skipped. Without a handler,
		 * such errors are dropped silently.
		 */
		public final void run() throws InterruptedException {
			try {
				if(mHandler != null) {
					mHandler.sendStarting();
					T result = getResult();
					mHandler.sendSuccess(result);
					afterResult(result);
				} else {
					afterResult(getResult());
				}
			} catch (SAXException e) {
				if(mHandler != null)
					mHandler.sendFailure(e);				
			} catch (IOException e) {
				if(mHandler != null)
					mHandler.sendFailure(e);
			}
		}
		
		/**
		 * Every task compares equal to every other, so this method ranks no task ahead of another.
		 */
		public int compareTo(Task<?> another) {
			// all requests have equal priority
			return 0;
		}		
		
		protected abstract T getResult() throws InterruptedException, SAXException, IOException;
		
		/**
		 * Called only after a successful result, and after the handler has been sent success.
		 */
		protected void afterResult(T result) {
			// do nothing
		}
	}
   
}
