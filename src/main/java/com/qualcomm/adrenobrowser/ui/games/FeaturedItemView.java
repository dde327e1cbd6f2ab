/*
 * One ordinary row of the featured list. setGame fills the text views from a FeaturedGame and
 * resolves the icon from the game itself, then the shared ImageCache, then by asking the
 * ImageService, which later calls imageAvailable. Child views are looked up in onFinishInflate, so
 * the row must be inflated from a layout before setGame is called. mGame links binding and the
 * asynchronous callback, and since rows are reused, callbacks compare URLs against the current
 * game before drawing.
 */
package com.qualcomm.adrenobrowser.ui.games;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.games.FeaturedGame;
import com.qualcomm.adrenobrowser.service.image.ImageCache;
import com.qualcomm.adrenobrowser.service.image.ImageService;

public class FeaturedItemView extends RelativeLayout implements ImageService.ImageListener {
    @Override
    public void imageUnavailable(String url) {
    }

    @Override
    public void imageAvailable(final String url, final Bitmap result) {
        // The row may have been rebound to another game since the request, so the bitmap is stored
        // and drawn only if the URL matches the current game. Posting moves the drawing onto the
        // view's UI thread.
        if (url.equals(mGame.mIconUrl)) {
            // cache icon in item
            mGame.mIcon =  result;
            post(new Runnable() {
                @Override
                public void run() {
                    // checked again here, as the row may have been rebound since
                    if (url.equals(mGame.mIconUrl)) {
                        mImage.setImageBitmap(result);
                    }
                }
            });
        }
    }
    private ImageView mImage;
    private TextView mTitle;
    private TextView mPublisher;
    private TextView mPrice;
    private RatingBar mRating;
    private ImageView mEnhancedOverlay;
    private FeaturedGame mGame;
    private Context mContext;

    public FeaturedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FeaturedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturedItemView(Context context) {
        super(context);
        // Only this constructor sets mContext; the two constructors used by inflation leave it
        // null.
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        // In the layout editor the lookups are skipped.
        if (!isInEditMode()) {
            mImage = (ImageView) findViewById(R.id.featured_item_icon);
            mTitle = (TextView) findViewById(R.id.featured_item_title);
            mPublisher = (TextView) findViewById(R.id.featured_item_publisher);
            mPrice = (TextView) findViewById(R.id.featured_item_price);
            mRating = (RatingBar) findViewById(R.id.featured_item_rating);
            mEnhancedOverlay = (ImageView) findViewById(R.id.featured_item_enhanced_over);

            // Sets the bar's scale to 0 to 100; the bar clamps larger ratings to 100.
            mRating.setMax(100);
            super.onFinishInflate();
        }
    }

    public void setGame(FeaturedGame game, ImageService service, ImageCache cache) {
        mGame = game;

        mTitle.setText(game.mName);
        mPublisher.setText(game.mPublisher);
        mPrice.setText(game.mPrice);
        // rating is set but the bar is kept hidden
            mRating.setProgress(game.mRating);
            mRating.setVisibility(View.GONE);

        // The icon is resolved in order: the bitmap already stored on the game, then the cache,
        // then the image service.
        Bitmap image = game.mIcon;
        if (image==null)
        {
            // Load image from cache first, if available _AND_
            //      if image service exists
            if (service != null) {
                // Try loading image from cache
                Bitmap tempBitmap = cache.get(game.mIconUrl);
                if (tempBitmap != null) {
                    mImage.setImageBitmap(tempBitmap);
                } else {
                    // could not find an icon, rely on image service
                    mImage.setImageResource(R.drawable.icon);
                    // The placeholder stays until imageAvailable replaces it; this row registers
                    // as the listener for the request.
                    service.requestImage(game.mIconUrl,
                            ImageService.Priority.FEATURED_LIST_ICON, this);
                }
            } else {
                // Without a service the icon is not requested; it is fetched only when setGame
                // runs again with a service, for example after the card notifies the adapter that
                // the image service has connected.
                mImage.setImageResource(R.drawable.icon);
            }
        } else {
            // cached in game
            mImage.setImageBitmap(image);
        }

        // Exclusive takes precedence over enhanced. Setting a null bitmap clears an overlay left
        // over from a reused row.
        if(game.mExclusive) {
        	mEnhancedOverlay.setImageResource(R.drawable.exclusive_over);
        } else if(game.mEnhanced) {
        	mEnhancedOverlay.setImageResource(R.drawable.enhanced_over);
        } else {
        	mEnhancedOverlay.setImageBitmap(null);
        }
    }

    public FeaturedGame getGame() {
        return mGame;
    }
}
