/*
 * Holds one featured game's listing data as mostly final public fields, plus static comparators
 * for ordering lists of games. The full constructor sets every final field, and the copy
 * constructor forwards another game's values to it, which lets FeaturedGameFull build on a plain
 * game. PRIORITY puts uninstalled games before installed ones, then orders by ascending mPriority.
 * EXCLUSIVE and ENHANCED rank by the same two flags with opposite precedence, and RATING sorts
 * highest first. Only mIcon and mGameIntent can change after construction.
 */
package com.qualcomm.adrenobrowser.service.games;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Comparator;

public class FeaturedGame {
	public final String mName;
	// may be missing from the RSS file
	public final String mPublisher;
	public final int mRating;
	public final long mUpdateTime;
	public final String mPrice;
	public final String mIconUrl;

    /**
     * Not final and set by neither constructor, so it starts null and the copy constructor does
     * not carry it over.
     */
    public Bitmap mIcon;

	public final String mPromoImageUrl;
    public final Bitmap mPromoImage;

	public final String mPackageName;

    /**
     * Passes references, not copies, so the promo Bitmap and game Intent are shared with fromGame.
     * mIcon is left null.
     */
    public FeaturedGame(FeaturedGame fromGame) {
		this(fromGame.mName, fromGame.mPublisher,
                fromGame.mPrice, fromGame.mRating,
                fromGame.mIconUrl, fromGame.mPromoImageUrl,
                fromGame.mPromoImage, fromGame.mPackageName, fromGame.mPriority, fromGame.mEnhanced, fromGame.mExclusive,
                fromGame.mGameIntent, fromGame.mUpdateTime, fromGame.mInstalled);
    }
	
	public FeaturedGame(String name, String publisher, String price, int rating, String iconUrl, String promoUrl, Bitmap promoImage, String packageName,
			int priority, boolean enhanced, boolean exclusive, Intent gameIntent, long updateTime, boolean installed) {
		mName = name;
		mPublisher = publisher;
		mPackageName = packageName;
		mGameIntent = gameIntent;
		
		mPrice = price;
		mRating = rating;
		mIconUrl = iconUrl;
		mPromoImageUrl = promoUrl;
        mPromoImage = promoImage;

		mPriority = priority;
		mUpdateTime = updateTime;
		mEnhanced = enhanced;
		mExclusive = exclusive;
		mInstalled = installed;
	}
	
	// Convenience comparators
	
	public static final Comparator<FeaturedGame> compareTitle = new Comparator<FeaturedGame>() {
		public int compare(FeaturedGame o1, FeaturedGame o2) {
			// Case-insensitive name order; both names must be non-null.
			return o1.mName.compareToIgnoreCase(o2.mName);
		}};
	
	public static final Comparator<FeaturedGame> comparePublisher = new Comparator<FeaturedGame>() {
		public int compare(FeaturedGame o1, FeaturedGame o2) {
			// A missing publisher sorts as an empty one.
			String p1 = o1.mPublisher == null ? "" : o1.mPublisher;
			String p2 = o2.mPublisher == null ? "" : o2.mPublisher;
			return p1.compareToIgnoreCase(p2);
		}};
		
   public static final Comparator<FeaturedGame> PRIORITY = new Comparator<FeaturedGame>() {
        public int compare(FeaturedGame o1, FeaturedGame o2) {
        	// installed items are sorted after uninstalled ones
        	boolean i1 = o1.mInstalled;
        	boolean i2 = o2.mInstalled;
        	// Example: an installed game against an uninstalled one returns 1, so it goes after it
        	// whatever their priorities are.
        	if(i1 && !i2)
        		return 1;
        	if(!i1 && i2)
        		return -1;
        	int p1 = o1.mPriority;
        	int p2 = o2.mPriority;
            // Explicit three-way result instead of subtraction. Example: priorities 2 and 5 give
            // -1, so priority 2 sorts first.
            return (p1 > p2? 1 : (p1 < p2? -1 : 0));
            
        }};

    public static final Comparator<FeaturedGame> EXCLUSIVE = new Comparator<FeaturedGame>() {
        public int compare(FeaturedGame o1, FeaturedGame o2) {
        	// exclusive items are sorted first, followed by enhanced.
        	boolean x1 = o1.mExclusive;
        	boolean x2 = o2.mExclusive;
        	// Exclusivity is checked first. Example: an exclusive-only game against an
        	// enhanced-only one returns -1, so the exclusive game leads.
        	if(x1 && !x2)
        		return -1;
        	if(!x1 && x2)
        		return 1;
        	boolean e1 = o1.mEnhanced;
        	boolean e2 = o2.mEnhanced;
        	if(e1 && !e2)
        		return -1;
        	if(!e1 && e2)
        		return 1;
        	// Games with equal flags compare as 0, and Collections.sort is stable, so they keep
        	// their input order.
        	return 0;
            
        }};

    public static final Comparator<FeaturedGame> ENHANCED = new Comparator<FeaturedGame>() {
        public int compare(FeaturedGame o1, FeaturedGame o2) {
        	// enhanced items are sorted first, followed by exclusive.
        	boolean e1 = o1.mEnhanced;
        	boolean e2 = o2.mEnhanced;
        	if(e1 && !e2)
        		return -1;
        	if(!e1 && e2)
        		return 1;
        	// Exclusivity only breaks ties between games whose enhanced flags match.
        	boolean x1 = o1.mExclusive;
        	boolean x2 = o2.mExclusive;
        	if(x1 && !x2)
        		return -1;
        	if(!x1 && x2)
        		return 1;
        	return 0;
            
        }};
    	
    	
    @SuppressWarnings("deprecation")
	@Deprecated
    public static final Comparator<FeaturedGame> PRICE = new Comparator<FeaturedGame>() {
        public int compare(FeaturedGame o1, FeaturedGame o2) {
            // Case-sensitive character-by-character comparison of the price text; both prices must
            // be non-null.
            return o1.mPrice.compareTo(o2.mPrice);
        }};

    public static final Comparator<FeaturedGame> RATING = new Comparator<FeaturedGame>() {
        public int compare(FeaturedGame o1, FeaturedGame o2) {
            // Reversed operands give descending order. Example: ratings 4 and 2 give 2 - 4 = -2,
            // so the 4-rated game comes first.
            return o2.mRating - o1.mRating;
        }};
    
    /**
     * Lower values sort earlier under PRIORITY, but only among games with the same installed
     * state.
     */
    public final int mPriority; 
    public final boolean mExclusive;
    public final boolean mEnhanced;
    public final boolean mInstalled;
    
    /**
     * Not final, so it can be replaced after construction.
     */
    public Intent mGameIntent;

}
