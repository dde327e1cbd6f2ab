/*
 * Extends a featured game with a description, a link and arrays of screenshot, video still and
 * video URLs, for work on a single game. One constructor wraps an existing FeaturedGame through
 * the copy constructor. The other takes every field directly. Both clone the three arrays, so
 * later writes to the caller's arrays do not reach this object. A null array throws
 * NullPointerException.
 */
package com.qualcomm.adrenobrowser.service.games;

import android.content.Intent;
import android.graphics.Bitmap;

/** This is a FeaturedGame with all the details filled in, for when only a
 * single game is being worked on.  
 */
public class FeaturedGameFull extends FeaturedGame {
    public final String mDescription;
    public final String mLink;

    public final String[] mScreenshotUrls;
    public final String[] mVideoStillUrls;
    public final String[] mVideoUrls;

    public FeaturedGameFull(FeaturedGame inGame, String description, 
    		String[] screenshotUrls, String[] videoStillUrls, String[] videoUrls, String link) {

        // Copies the base fields by reference. mIcon is not carried over.
        super(inGame);
        mDescription = description;
        // The clone is shallow, which is enough because String elements cannot be changed.
        mScreenshotUrls = screenshotUrls.clone();
        mVideoStillUrls = videoStillUrls.clone();
        mVideoUrls = videoUrls.clone();
        mLink = link;
    }
    
    public FeaturedGameFull(String name, String description, String publisher,
            String price, int rating, String iconUrl,
            String promoImageUrl, Bitmap promoImage, String[] screenshotUrls,
            String[] videoStillUrls, String[] videoUrls,
            String packageName, int priority, boolean enhanced,
            boolean exclusive, Intent gameIntent, String link, long updateTime, boolean installed) {

        super(name, publisher, price, rating, iconUrl, promoImageUrl, promoImage,
                packageName, priority, enhanced, exclusive, gameIntent, updateTime, installed);

        mDescription = description;
        mScreenshotUrls = screenshotUrls.clone();
        mVideoStillUrls = videoStillUrls.clone();
        mVideoUrls = videoUrls.clone();
        mLink = link;
    }
}
