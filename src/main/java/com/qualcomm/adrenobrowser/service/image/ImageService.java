package com.qualcomm.adrenobrowser.service.image;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.adrenobrowser.service.ThreadedService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * Background service that serves queued image requests in priority order, from assets or over HTTP
 * with a disk cache.
 */
public class ImageService extends ThreadedService<ImageService.ImageRequest> {
  public static final String ASSET_PROTOCOL = "file:///android_asset/";
  protected static final String TAG = "ImageService";  
  
  public static final String ACTION_PRECACHE_IMAGE = "com.qualcomm.adrenobrowser.ImageService.PRECACHE_IMAGE";
  public static final String KEY_PRIORITY =
      "ImageService.priority";
  
  protected static int threadCount = 0;
  
  /**
   * A priority queue is used internally to control ordering of image requests;
   * this enum lists available priorities in order from high to low. 
   */
  public static enum Priority {
    /**
     * for full-resolution screen shots in the viewer activity
     */
    VIEWER_SCREENSHOT,
    
    /**
     * for app icons in the app list
     */
    DETAIL_CARD_ICON,
    
    /**
     * for small screen shots in the app list
     */
    DETAIL_CARD_SCREENSHOT,
    
    /**
     * for app icons in the featured apps list
     */
    FEATURED_LIST_ICON,
    
    /**
     * for pre-loading promo images
     */
    CACHE_PROMOIMAGE,
    
    /**
     * for pre-loading app icons
     */
    CACHE_ICON,
    
    /**
     * for pre-loading app screen shots
     */
    CACHE_SCREENSHOT;
  }
  
  /**
   * Callback interface for an image request.
   */
  public static interface ImageListener {
    /**
     * Image data is available.
     * @param url the URL (given in a request)
     * @param image the image data available at the specified URL.
     */
    public void imageAvailable(String url, Bitmap image);
    
    /**
     * Image data is unavailable, perhaps due to a network error,
     * 404 error, inaccessible or missing asset, etc. 
     */
    public void imageUnavailable(String url);
  }
  
  /**
   * A description of an ImageService request that abstracts away the details
   * of the processing while providing a simple way to queue requests via
   * methods on the service.
   */
  static class ImageRequest implements Comparable<ImageRequest> {
    /**
     * Shared counter; each new request gets a larger number, used to break priority ties.
     */
    private static int sRequestsMade = 0;
    
    public final String mUrl;  
    public final Priority mPriority;
    public final ImageListener mHandler;
    public final int mRequestNumber;

    public ImageRequest(String url, Priority priority, ImageListener handler) {
      mUrl = url;
      mPriority = priority;
      mHandler = handler;
      mRequestNumber = sRequestsMade++;
    }
    
    @Override
    public boolean equals(Object o) {
      if (o instanceof ImageRequest) {
        ImageRequest other = (ImageRequest) o;
        // Equal when the same listener instance asks for the same URL; priority and request number
        // are ignored.
        return mHandler == other.mHandler && mUrl.equals(other.mUrl);
      } else {
        return false;
      }
    }

    @Override
    public int compareTo(ImageRequest another) {
      // Lower ordinal sorts first, so VIEWER_SCREENSHOT beats CACHE_SCREENSHOT. Within one
      // priority, earlier requests come first.
      if (mPriority != another.mPriority) {
        return mPriority.compareTo(another.mPriority);
      }
      return mRequestNumber - another.mRequestNumber;
    }
  }
  
  /**
   * Binder just returns a typed pointer to this Service object. 
   */
  public class ImageBinder extends Binder {
    public ImageService getService() {
      return ImageService.this;
    }
  }
  
  private final ImageBinder mBinder = new ImageBinder();
  private ImageCache cache;
  
  public ImageService() {
    super("ImageService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    cache = new ImageCache(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      return super.onStartCommand(intent, flags, startId);
    }
    String action = intent.getAction();
    if (action != null && action.equals(ACTION_PRECACHE_IMAGE)) {
      // A precache intent must carry data, since getData() is dereferenced here.
      Log.i(TAG, "Queuing request: " + intent.getData().toString());
      // Precache requests have no listener; the only effect is filling the disk cache. The
      // priority extra must be a valid Priority ordinal and defaults to the lowest one.
      queueRequest(new ImageRequest(
          intent.getDataString(),
          Priority.values()[intent.getIntExtra(KEY_PRIORITY, Priority.CACHE_SCREENSHOT.ordinal())],
          null));
      // Asks the system to restart the service if it is killed.
      return START_STICKY;
    } else {
      return super.onStartCommand(intent, flags, startId);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
   
  /**
   * Queue an image request to obtain image data from a URL. 
   * @param url address of the desired image
   * @param priority the priority of this request as compared to other pending
   * requests
   * @param handler callback object to notify when the image fetch completes
   */
  public void requestImage(String url, Priority priority, ImageListener handler) {
    // Null or empty URLs are dropped, and no listener callback fires for them.
    if (url != null && url.length() != 0) {
      Log.i(TAG, "Queuing request: " + url);
      queueRequest(new ImageRequest(url, priority, handler));
    }
  }

  /**
   * Blocking method used by the thread pool to perform image decode work. 
   */
  @Override
  public void processRequest(ImageRequest req) throws InterruptedException {
    String url = req.mUrl;
    Log.i(TAG, "Processing request: " + req.mUrl);
    // Runs on a pool thread, so listener callbacks are also made off the main thread.
    Bitmap result = getImageBlocking(url, getAssets(), cache);
    if (result != null) {
      if (req.mHandler != null) {
        req.mHandler.imageAvailable(url, result);
      }
    } else {
      if (req.mHandler != null) {
        req.mHandler.imageUnavailable(url);
      }
    }
  }
  
  public static Bitmap getImageBlocking(String url, AssetManager assets, ImageCache cache) {
    // Asset URLs bypass the disk cache; every other URL goes through it.
    return url.startsWith(ASSET_PROTOCOL) ?
        loadAssetImage(url, assets) :
        loadHttpImage(url, cache);
  }
  
  private static Bitmap loadHttpImage(String url, ImageCache cache) {
    // A cache hit skips the network. Only bitmaps that decode successfully are written back.
    Bitmap result = cache.get(url);
    
    if(result == null) {
      try {
        InputStream stream = new URL(url).openStream();
        try {
          result = BitmapFactory.decodeStream(stream);
        } finally {
          stream.close();
        }
        
        if (result != null) {
          // No density, so the bitmap is drawn at its pixel size without scaling.
          result.setDensity(Bitmap.DENSITY_NONE);
          Log.i(TAG, "Adding to cache: " + url);
          cache.put(url, result);
        }
      } catch (ClientProtocolException e) {
        Log.e(TAG, "Image retrieval failed: " + url);
      } catch (IOException e) {
        Log.e(TAG, "Image retrieval failed: " + url);
      } catch (Throwable e) {
        Log.e(TAG, "Image retrieval failed: " + url);
      }
    }
    
    return result;
  }
  
  static Bitmap loadAssetImage(String url, AssetManager assets) {
    Bitmap result;
    try {
      InputStream istr = assets.open(url.substring(ASSET_PROTOCOL.length()));
      try {
        result = BitmapFactory.decodeStream(istr);
        result.setDensity(Bitmap.DENSITY_NONE);
      } finally {
        istr.close();
      }
    } catch (IOException e) {
      result = null;
    } catch (OutOfMemoryError e) {
      result = null;
    }
    return result;
  }
}
