/*
 * Parses the featured-games XML feed with SAX into a list of FeaturedGameFull entries. readFeed
 * resets the parse state and drives the reader, which calls startElement, characters and
 * endElement on this object. Child tags of each item are collected into the mCurrent fields, and
 * the closing item tag turns them into one entry. A root itemlist date no newer than the threshold
 * aborts the parse, and readFeed then returns null. When remote access is allowed, uncached icon,
 * promo, screenshot and video-still URLs are sent to the image service for precaching as they are
 * seen.
 */
package com.qualcomm.adrenobrowser.service.games;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.qualcomm.adrenobrowser.service.image.ImageCache;
import com.qualcomm.adrenobrowser.service.image.ImageService;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * RSS parser to convert the featured games feed to a list of FeaturedGameFull objects.
 */
class RSSHandler extends DefaultHandler {
  static final String TAG = RSSHandler.class.getSimpleName();

  /**
   * Replaced by a new list at the start of each readFeed call, so a list returned earlier is not
   * changed by later parses.
   */
  private ArrayList<FeaturedGameFull> mEntryList;
  private final Context mContext;
  private final AssetManager mAssets;
  private final PackageManager mPackageManager;
  private final ImageCache mImageCache;

  /**
   * True from an item start tag to its end tag; a second item start tag in that span is rejected
   * as nested.
   */
  private boolean mInItem = false;
  /**
   * Names the child tag whose text is being gathered; while it is NONE, character data is dropped.
   */
  private Element mCurrentElement = Element.NONE;
  /**
   * SAX may deliver one element's text in several characters calls, so the pieces are appended
   * here and read when the element ends.
   */
  private final StringBuilder mCurrentItemContents = new StringBuilder();
  /**
   * Shared by the itemlist date check and the per-item date field; a value that fails to parse
   * leaves the target unchanged.
   */
  private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZ");

  /**
   * The fields from here to the rating and flags hold one item's values and are reset each time an
   * item start tag is seen.
   */
  private String mCurrentTitle, mCurrentDescription, mCurrentPublisher, mCurrentPackage;
  private String mCurrentIcon, mCurrentMarketLink, mCurrentPrice, mCurrentPromoImage;
  private final ArrayList<String> mCurrentScreenshots = new ArrayList<String>();
  private final ArrayList<String> mCurrentVideos = new ArrayList<String>();
  private final ArrayList<String> mCurrentVideoStills = new ArrayList<String>();
  private long mCurrentDate;
  private int mCurrentPriority, mCurrentRating;
  private boolean mCurrentEnhanced, mCurrentExclusive;

  /**
   * Epoch milliseconds; a feed dated at or before this is treated as not recent enough.
   */
  private final long mAbortIfOlderThan;
  /**
   * When false, no precache requests are sent and promo images come only from the local cache.
   */
  private final boolean mAllowRemote;

  /**
   * Each constant maps to the local tag name it collects; startElement finds the constant by
   * comparing names.
   */
  private enum Element {
    NONE(""),
    TITLE("label"),
    DESCRIPTION("description"),
    PUBLISHER("publisher"),
    PACKAGE("package"),
    ICON_URL("image"),
    DATE("date"),
    MARKET_LINK("link"),
    PRIORITY("listorder"),
    PRICE("price"),
    ENHANCED("enhanced"),
    EXCLUSIVE("exclusive"),
    RATING("rating"),
    PROMOIMAGE_URL("promoimage"),
    SCREENSHOT_URL("screenshot"),
    VIDEO_URL("video");

    public final String element;

    Element(String eltName) {
      element = eltName;
    }
  }

  /**
   * Thrown from startElement to stop the parse early; readFeed catches it and returns null instead
   * of a list.
   */
  private static class NotRecentEnoughException extends SAXException {
    private static final long serialVersionUID = -6770065033255693493L;
    public NotRecentEnoughException() {
      super();
    }
  }

  public RSSHandler(Context context, long abortIfOlderThan, boolean allowRemote) {
    super();
    mContext = context;
    mAssets = context.getAssets();
    mPackageManager = context.getPackageManager();
    mImageCache = new ImageCache(context);
    mAbortIfOlderThan = abortIfOlderThan;
    mAllowRemote = allowRemote;
    
    SAXParserFactory spf = SAXParserFactory.newInstance();
    try {
      SAXParser sp = spf.newSAXParser();
      // If creating the parser fails, the error is only logged and mReader is not assigned.
      mReader = sp.getXMLReader();
      mReader.setContentHandler(this);
      // Do not resolve external entities from the feed
      try {
        // Failures to set these features are ignored, so parsing goes on with the parser's default
        // entity handling.
        mReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        mReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch(SAXException e) {}
    } catch(SAXException e) {
      Log.e(TAG, "Could not construct RSSHandler", e);
    } catch(ParserConfigurationException e) {
      Log.e(TAG, "Could not construct RSSHandler", e);
    }
  }
  
  private XMLReader mReader;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // Names are trimmed so surrounding whitespace does not stop a tag from matching.
    localName = localName.trim();
    if(localName.equals("itemlist")) {
      final String date = attributes.getValue("date");
      if(date != null) {
        try {
          Date docDate = mDateFormat.parse(date);
          // Equal counts as too old: a feed date exactly equal to the threshold also aborts. An
          // unparsable date is ignored, and the feed is read.
          if(docDate.getTime() <= mAbortIfOlderThan) {
            throw new NotRecentEnoughException();
          }
        } catch(ParseException e) {}
      }      
    } else if(localName.equals("item")) {
      if(mInItem) {
        throw new SAXException("Nested <item> elements");
      }
      mInItem = true;
      // Clears every value left by the previous item so that missing tags do not inherit old data.
      mCurrentTitle = mCurrentDescription = mCurrentPublisher = mCurrentPackage = null;
      mCurrentIcon = null;
      mCurrentDate = 0;
      mCurrentMarketLink = null;
      // Default list order for items without a listorder tag; only negative values trigger the
      // promo load at the item's end.
      mCurrentPriority = Integer.MAX_VALUE;
      mCurrentPrice = null;
      mCurrentEnhanced = mCurrentExclusive = false;
      mCurrentRating = 0;
      mCurrentPromoImage = null;
      mCurrentScreenshots.clear();
      mCurrentVideos.clear();
      mCurrentVideoStills.clear();

    } else if(mInItem) {
      // Reset first so an unrecognised tag gathers no text and cannot be mistaken for the previous
      // field.
      mCurrentElement = Element.NONE;
      for(Element element : Element.values()) {
        if(localName.equals(element.element)) {
          // The buffer is cleared only when a known tag starts, dropping text from earlier fields.
          mCurrentItemContents.setLength(0);
          mCurrentElement = element;
          break;
        }
      }
      // A video is kept only if its tag has a still attribute. Without one the element is set back
      // to NONE, so the end tag does not match and the video URL is never recorded.
      if(mCurrentElement == Element.VIDEO_URL) {
        // Save the video stills for precaching
        final String imageURI = attributes.getValue("still");
        if(imageURI != null) {
          mCurrentVideoStills.add(imageURI);
          // Cache uncached images
          if(mAllowRemote && !mImageCache.contains(imageURI)) {
            Intent cacher = new Intent("com.qualcomm.adrenobrowser.ImageService.PRECACHE_IMAGE");
            cacher.putExtra("ImageService.priority", ImageService.Priority.CACHE_SCREENSHOT.ordinal());
            cacher.setData(Uri.parse(imageURI));
            mContext.startService(cacher);
          }
        } else {
          mCurrentElement = Element.NONE;
        }
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text outside a recognised field, or between items, is ignored.
    if(mCurrentElement != Element.NONE) {
      mCurrentItemContents.append(ch, start, length);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // End tags outside an item, such as the closing itemlist, need no handling.
    if(!mInItem) return;
      
    localName = localName.trim();
    if(localName.equals("item")) {
      Bitmap promo = null;
      // The promo bitmap is loaded only for a negative list order with a non-empty URL. It is a
      // blocking fetch when remote access is allowed; otherwise it comes from the cache only and
      // may be null.
      if(mCurrentPriority < 0 && mCurrentPromoImage != null && mCurrentPromoImage.length() > 0) {
        // Load the promo image now for games with a negative list order
        if(mAllowRemote) {
          promo = ImageService.getImageBlocking(mCurrentPromoImage, mAssets, mImageCache);
        } else {
          promo = mImageCache.get(mCurrentPromoImage);
        }
      }
      // Fall back to the title as package name
      if(mCurrentPackage == null || mCurrentPackage.length() == 0) {
        // Without a package tag the title is used as the package name for the launch lookup below.
        mCurrentPackage = mCurrentTitle;
      }
      // Explicit launch check
      boolean hasLaunchIntent;
      Intent i = mPackageManager.getLaunchIntentForPackage(mCurrentPackage);
      if(i != null) {
        hasLaunchIntent = true;
      } else {
        hasLaunchIntent = false;
      }
      // If no explicit launch, do we have a market link?
      if(!hasLaunchIntent && mCurrentMarketLink != null && mCurrentMarketLink.length() > 0) {
        i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mCurrentMarketLink));
      }

      // The lists are copied into new arrays because they are cleared and refilled for the next
      // item.
      FeaturedGameFull g = new FeaturedGameFull(mCurrentTitle, mCurrentDescription,
          mCurrentPublisher, mCurrentPrice, mCurrentRating,
          mCurrentIcon, mCurrentPromoImage, promo,
          mCurrentScreenshots.toArray(new String[mCurrentScreenshots.size()]),
          mCurrentVideoStills.toArray(new String[mCurrentVideoStills.size()]),
          mCurrentVideos.toArray(new String[mCurrentVideos.size()]),
          mCurrentPackage, mCurrentPriority, mCurrentEnhanced, mCurrentExclusive, i,
          mCurrentMarketLink, mCurrentDate, hasLaunchIntent);
      mEntryList.add(g);
      // Leaving the item lets the next item start tag pass the nesting check.
      mInItem = false;
    } else {
      // Ignores end tags that do not close the field being collected, such as an unknown tag
      // nested inside it.
      if(!mCurrentElement.element.equals(localName)) return;
      final String data = mCurrentItemContents.toString();
      switch(mCurrentElement) {
      case TITLE:
        mCurrentTitle = data;
        break;
      case DESCRIPTION:
        mCurrentDescription = data;
        break;
      case PUBLISHER:
        mCurrentPublisher = data;
        break;
      case PACKAGE:
        mCurrentPackage = data;
        break;
      case ICON_URL:
        mCurrentIcon = data;
        if(mAllowRemote && !mImageCache.contains(data)) {
          Intent cacher = new Intent("com.qualcomm.adrenobrowser.ImageService.PRECACHE_IMAGE");
          cacher.putExtra("ImageService.priority", ImageService.Priority.CACHE_ICON.ordinal());
          cacher.setData(Uri.parse(data));
          mContext.startService(cacher);
        }
        break;
      case DATE:
        try {
          // A malformed date keeps the reset value of 0.
          mCurrentDate = mDateFormat.parse(data).getTime();
        } catch(ParseException e) {}
        break;
      case MARKET_LINK:
        mCurrentMarketLink = data;
        break;
      case PRIORITY:
        try {
          // A non-numeric list order keeps Integer.MAX_VALUE from the item reset.
          mCurrentPriority = Integer.parseInt(data);
        } catch(NumberFormatException e) {}
        break;
      case PRICE:
        mCurrentPrice = data;
        break;
      case ENHANCED:
        // Only the exact text 1 sets the flag; any other value, including true, leaves it false.
        mCurrentEnhanced = data.equals("1");
        break;
      case EXCLUSIVE:
        mCurrentExclusive = data.equals("1");
        break;
      case RATING:
        try {
          final float outOfFive = Float.parseFloat(data);
          // Converts a rating out of five to a whole number by multiplying by 20 and truncating:
          // 3.5 gives 70 and 4.33 gives 86. Unparsable text keeps 0.
          mCurrentRating = (int) (outOfFive * 20);
        } catch(NumberFormatException e) {}
        break;
      case PROMOIMAGE_URL:
        mCurrentPromoImage = data;
        // Unlike icons and screenshots, an empty promo URL is not sent for precaching.
        if(mAllowRemote && mCurrentPromoImage != null && mCurrentPromoImage.length() > 0 &&
            !mImageCache.contains(data)) {
          Intent cacher = new Intent("com.qualcomm.adrenobrowser.ImageService.PRECACHE_IMAGE");
          cacher.putExtra("ImageService.priority", ImageService.Priority.CACHE_PROMOIMAGE.ordinal());
          cacher.setData(Uri.parse(data));
          mContext.startService(cacher);
        }
        break;
      case SCREENSHOT_URL:
        mCurrentScreenshots.add(data);
        if(mAllowRemote && !mImageCache.contains(data)) {
          Intent cacher = new Intent("com.qualcomm.adrenobrowser.ImageService.PRECACHE_IMAGE");
          cacher.putExtra("ImageService.priority", ImageService.Priority.CACHE_SCREENSHOT.ordinal());
          cacher.setData(Uri.parse(data));
          mContext.startService(cacher);
        }
        break;
      case VIDEO_URL:
        mCurrentVideos.add(data);
        break;
      case NONE:
        break;
      }
    }
  }

  /**
   * Returns null when the feed is not recent enough; other SAX errors, such as nested items, and
   * I/O errors are passed to the caller.
   */
  public ArrayList<FeaturedGameFull> readFeed(InputStream stream) throws IOException,
      SAXException { 
    final InputSource input = new InputSource(stream);
    
    // Ensure only one thread is reading the feed at the same time
    synchronized(this) {
      mEntryList = new ArrayList<FeaturedGameFull>();
      mInItem = false;
      mCurrentElement = Element.NONE;
      // Clears state left by an earlier parse that ended in an exception partway through an item.
      mCurrentItemContents.setLength(0);
      try {
        mReader.parse(input);
      } catch(NotRecentEnoughException e) {
        return null;
      }
      return mEntryList;
    }
  }
}
