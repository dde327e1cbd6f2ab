/*
 * Keeps decoded images keyed by the MD5 hash of their URL. It looks first in a bundled asset
 * folder and then in a directory on external storage. The constructor picks that directory once.
 * contains and get share the same lookup order: the asset image_cache/<hash><extension> first,
 * then <hash>.png on disk. put writes only the disk copy, always as PNG. Errors in lookup,
 * decoding or writing are swallowed, so callers see false, null or no effect rather than an
 * exception.
 */
package com.qualcomm.adrenobrowser.service.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {
  protected static final String TAG = "ImageCache";
  
  Context MyContext = null;
  /**
   * Directory holding the <hash>.png files; it is set once in the constructor and is non-null
   * after it.
   */
  private File dbDir;
  
  public ImageCache(Context context) {
    MyContext = context;
    dbDir = null;

    //On API Level 9 and above, look up getExternalFilesDir reflectively
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try
      {
        Method Context_getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", String.class);
        // A caught reflection failure, or a null return, leaves dbDir null, so the fallback below
        // is used.
        dbDir = (File)Context_getExternalFilesDir.invoke(context, "databases"); 
      }
      catch (SecurityException e) {}
      catch (NoSuchMethodException e) {}
      catch (IllegalArgumentException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
    }
    
    //Fallback - use a hidden directory on external storage
    if(dbDir == null)
    {    
      dbDir = new File(Environment.getExternalStorageDirectory(), ".adrenobrowser");
      
      // The result of mkdirs is ignored; if creation failed, later writes in put fail with an
      // IOException that put swallows.
      if(!dbDir.exists())
        dbDir.mkdirs();
    }
  }

  private String GetHashString(String sSource)
  {
    String sHashValue = "";
    
    //Create an MD5 hash for the file name
    try 
    {
      MessageDigest MyDigester = MessageDigest.getInstance("MD5");
      MyDigester.update(sSource.getBytes());
      // Signum 1 keeps the digest positive, and toString(16) drops leading zero digits, so a name
      // can be shorter than 32 characters; the same URL always yields the same name.
      sHashValue = new BigInteger(1, MyDigester.digest()).toString(16);
    } 
    catch (NoSuchAlgorithmException e) 
    {
      e.printStackTrace();
    }
    
    return sHashValue;
  }

  public boolean contains(String url){
    if(url == null || url.length() == 0)
      return false;

    String sExtension = "";
    int iLastDot = url.lastIndexOf('.');

    if (iLastDot >= 0) {
      sExtension = url.substring(iLastDot);
    }
    String sHashValue = GetHashString(url);
    //See if the image is stored in the assets
    String sNewURL = ImageService.ASSET_PROTOCOL + "image_cache/" + sHashValue + sExtension;
    try {
      // AssetManager takes relative paths, so the protocol prefix added above is stripped again;
      // the stream is opened only to test that the asset exists.
      MyContext.getAssets().open(sNewURL.substring(ImageService.ASSET_PROTOCOL.length())).close();
      return true;
    } catch (IOException e) {
    }
    
    //See if the image is cached
    File cachedFile = new File(dbDir, sHashValue + ".png");
    // The disk copy ignores the URL's extension because put always writes PNG.
    return cachedFile.exists();
  }
  
  public Bitmap get(String url){    
    Bitmap result = null;

    if(url == null || url.length() == 0)
      return result;

    String sExtension = "";
    int iLastDot = url.lastIndexOf('.');

    if (iLastDot >= 0) {
      sExtension = url.substring(iLastDot);
    }
    String sHashValue = GetHashString(url);
    
    //See if the image is stored in the assets
    String sNewURL = ImageService.ASSET_PROTOCOL + "image_cache/" + sHashValue + sExtension;
    // loadAssetImage returns null for a missing or undecodable asset, which sends the lookup on to
    // the disk copy.
    result = ImageService.loadAssetImage(sNewURL, MyContext.getAssets());
    
    //If it wasn't in the assets, check the cache
    if(result == null)
    {
      File cachedFile = new File(dbDir,sHashValue + ".png");
      if(cachedFile.exists()){
        try {
          // An out-of-memory error during decoding is caught like an I/O error and leaves result
          // null.
          FileInputStream istr = new FileInputStream(cachedFile);
          try {
            result = BitmapFactory.decodeStream(istr);
            // decodeStream returns null for undecodable data; DENSITY_NONE makes the bitmap draw
            // at its pixel size.
            if(result != null)
              result.setDensity(Bitmap.DENSITY_NONE);
          } finally {
            istr.close();
          }
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
        }
      }
    }
    return result;
  }  
  
  /**
   * url must be non-null because it is hashed directly; an existing file for the same URL is
   * overwritten.
   */
  public void put(String url, Bitmap image){
    String sHashValue = GetHashString(url);    
    
    File cachedFile = new File(dbDir,sHashValue + ".png");
    try {
      FileOutputStream buffer = new FileOutputStream(cachedFile);
      try {
        image.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, buffer);
      } finally {
        buffer.close();
      }
    } catch (IOException e) {
    }
  }
}
