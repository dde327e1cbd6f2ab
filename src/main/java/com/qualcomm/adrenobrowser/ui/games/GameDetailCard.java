package com.qualcomm.adrenobrowser.ui.games;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.HelpOverlayActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.service.games.FeaturedGame;
import com.qualcomm.adrenobrowser.service.games.FeaturedGameFull;
import com.qualcomm.adrenobrowser.service.games.GamesService;
import com.qualcomm.adrenobrowser.service.image.ImageCache;
import com.qualcomm.adrenobrowser.service.image.ImageService;
import com.qualcomm.adrenobrowser.service.image.ImageViewerActivity;
import com.qualcomm.adrenobrowser.service.image.VideoViewerActivity;
import com.qualcomm.adrenobrowser.ui.card.Card;

import java.util.ArrayList;

/**
 * Back face of a featured-game card. The card serves as the ServiceConnection for both
 * GamesService and ImageService, and it tells the two apart by binder type in onServiceConnected.
 */
public class GameDetailCard extends Card<FeaturedGame> implements View.OnClickListener, AdapterView.OnItemClickListener, ServiceConnection, ImageService.ImageListener{
	private static final String TAG = GameDetailCard.class.getSimpleName();

	// initialized in getView()
	private ViewGroup rootView;

	private TextView mTitle;
	private TextView mPublisher;
	private TextView mPrice;
	private ImageView mIcon;
	private ImageView mEnhancedOverlay;
	private RatingBar mRating;

	private Button mInfoButton;
	private Button mGetItButton;
	private Button mBackButton;

	private TextView description;
	private Gallery gallery;
	private ScrollView scroller;

	private FeaturedGameFull fullGame;
	private FeaturedGame baseGame;
	
	public GameDetailCard(GameBrowserActivity context) {
		super(context);
	}

	@Override
	public View getView() {
		// The views are inflated once and then reused for every target. setupHeader does nothing
		// until this method has run.
		if (rootView == null) {
			rootView = (ViewGroup) View.inflate(activity, R.layout.game_details,
					null);
			ViewGroup header = (ViewGroup) rootView.findViewById(R.id.game_details_header);
			
			// MULTIPLY tints the header background drawable with the theme colour but keeps its
			// shading.
			header.getBackground().setColorFilter(activity.getResources().getColor(R.color.generic_theme_white), PorterDuff.Mode.MULTIPLY);

			mTitle = (TextView)header.findViewById(R.id.game_details_header_title);
			mPublisher = (TextView)header.findViewById(R.id.game_details_header_publisher);
			mPrice = (TextView)header.findViewById(R.id.game_details_header_price);
			mIcon = (ImageView)header.findViewById(R.id.game_details_header_icon);
			mRating = (RatingBar)header.findViewById(R.id.game_details_header_rating);
			mEnhancedOverlay = (ImageView) rootView.findViewById(R.id.game_details_enhanced_over);

			mInfoButton = (Button) rootView.findViewById(R.id.game_details_info);
			mGetItButton = (Button) rootView.findViewById(R.id.game_details_button_getit);
			mBackButton = (Button) rootView.findViewById(R.id.game_details_button_done);

			scroller = (ScrollView) rootView.findViewById(R.id.game_details_scroller);
			description = (TextView) scroller.findViewById(R.id.game_details_description);
			gallery = (Gallery) scroller.findViewById(R.id.game_details_screenshots);

			mInfoButton.setOnClickListener(this);
			mGetItButton.setOnClickListener(this);
			mBackButton.setOnClickListener(this);
			gallery.setOnItemClickListener(this);
		}
		return rootView;
	}

	/**
	 * Try and update the header info (make sure rootView is valid)
	 */
	private void setupHeader(){
		// setTarget may run before getView, so both the game and the views must exist before the
		// header is filled.
		if (baseGame != null && rootView != null) {
			mTitle.setText(baseGame.mName);
			mPublisher.setText(baseGame.mPublisher);
			
			// An intent with action MAIN marks an installed game. Any other intent is treated as
			// not installed, so the price is shown.
			if (baseGame.mGameIntent != null) {
				// If this is a launch intent, we installed
				if (baseGame.mGameIntent.getAction().equals("android.intent.action.MAIN")) {
					// Don't display the price (since we already have the game)
					mPrice.setText("");
					
					// Set the Button Text to Launch
					mGetItButton.setText(R.string.launch);
					
					// Enable the button
					mGetItButton.setEnabled(true);
				} else {
					// Game isn't installed
					// Display the price
					mPrice.setText(baseGame.mPrice);
					
					// Set the Button Text to More Info
					mGetItButton.setText(R.string.more_info);
					
					// Check the Intent - if it's a Market Intent change the text
					Uri IntentData = baseGame.mGameIntent.getData();
					// Only a "market" scheme gets the "get game" label. Other data URIs, or none
					// at all, keep "more info".
					if (IntentData != null) {
						String Scheme = IntentData.getScheme();
						if (Scheme != null) {
							if (Scheme.equals("market")) {
								mGetItButton.setText(R.string.get_game);
							}
						}
					}
					
					// Enable the button
					mGetItButton.setEnabled(true);					
				}
			}
			else {
				// No intent - price isn't available
				mPrice.setText("");
				// Set the Button Text to Coming Soon
				mGetItButton.setText(R.string.coming_soon);
				
				// Don't enable the button (no action on trying to buy it)
				mGetItButton.setEnabled(false);					
			}
			
			// The raw mRating value is used as progress, not as a star count.
			mRating.setProgress(baseGame.mRating);
			
			// Check if the baseGame already has an icon, otherwise download the icon.
			Bitmap icon = baseGame.mIcon;
			// A game that already has its icon needs no ImageService binding.
			if (icon != null) {
				mIcon.setImageBitmap(icon);
			}
			else {
				// Clears the previous target's icon, because these views are reused.
				mIcon.setImageBitmap(null);
				
				// Start the image service... to get our icon image
				Intent i = new Intent(activity, ImageService.class);
				// Binding triggers onServiceConnected, which requests mIconUrl. The image
				// callbacks then unbind.
				activity.bindService(i, this, Service.BIND_AUTO_CREATE);

			}
			
			// Set the Enhanched/Exclusive Overlay Image as we already have the details
			mEnhancedOverlay.setImageBitmap(null);
			// Exclusive wins over enhanced. With neither flag set, the overlay stays empty.
			if (baseGame.mExclusive) {
				mEnhancedOverlay.setImageResource(R.drawable.exclusive_over);
			}
			else {
				if (baseGame.mEnhanced) {
					mEnhancedOverlay.setImageResource(R.drawable.enhanced_over);
				}
			}			
		}				
	}
	
	@Override
	public void setTarget(FeaturedGame target) {
		// Only stores the game. The header is refreshed in firstFocusWithNewTarget.
		baseGame = target;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {

		case R.id.game_details_info:
			Intent i = new Intent(activity, HelpOverlayActivity.class);
			i.putExtra("Help.Overlay", R.layout.help_game_details);
			activity.startActivity(i);
			break;
		case R.id.game_details_button_done:
			flipToFront();
			break;
		case R.id.game_details_button_getit:
			if (baseGame == null)
			{
				break;
			}
			try {
				// Track Feature Game "Get It"
				if (baseGame.mGameIntent.getAction().equals("android.intent.action.VIEW")) {
					activity.m_GBTracker.TrackFeaturedGetIt(baseGame.mName);
				}
				// Track Feature Game Launch
				else if (baseGame.mGameIntent.getAction().equals("android.intent.action.MAIN")) {
					activity.m_GBTracker.TrackFeaturedLaunch(baseGame.mName);
				}				
				activity.startActivity(baseGame.mGameIntent);	
			}
			catch (ActivityNotFoundException e) {
				// This shouldn't happen, but if it does do something sane.
				Log.e(TAG, activity.getString(R.string.error_no_market));
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View clickedItem, int position, long id) {
		Object tag = clickedItem.getTag();
		// Screenshots carry an intent tag only once their image has loaded, so clicks on unloaded
		// screenshots are ignored. Video items are always tagged.
		if (tag != null && tag instanceof Intent) {
			// Videos come first in the gallery. The tracked indices are 1-based: with 2 videos,
			// position 3 is reported as image 2. The gallery only has items after success() has
			// set fullGame.
			int iNumVideos = fullGame.mVideoUrls == null ? 0 : fullGame.mVideoUrls.length;
			
			if (position < iNumVideos) {
				activity.m_GBTracker.TrackFeaturedViewVideo(baseGame.mName, position + 1);
			} else {
				activity.m_GBTracker.TrackFeaturedViewImage(baseGame.mName, position - iNumVideos + 1);				
			}
			
			Intent i = (Intent) tag;
			try {
				activity.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Couldn't handle click", e);
			}
		}
	}

	@Override
	protected void firstFocusWithNewTarget(FeaturedGame target) {

		// Both services are bound with this same connection. The intent object is reused with only
		// its class changed.
		Intent i = new Intent(activity, GamesService.class);
		activity.bindService(i, this, Service.BIND_AUTO_CREATE);
		
		i.setClass(activity, ImageService.class);
		activity.bindService(i, this, Service.BIND_AUTO_CREATE);
		
		// Hides the previous game's details until mGameHandler delivers the new ones.
		gallery.setVisibility(View.GONE);
		description.setText("");
		
		setupHeader();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (service instanceof ImageService.ImageBinder) {
			final ImageService.ImageBinder b = (ImageService.ImageBinder) service;
			b.getService().requestImage(baseGame.mIconUrl, ImageService.Priority.DETAIL_CARD_ICON, this);
		} else if (service instanceof GamesService.GamesBinder) {
			final GamesService.GamesBinder b = (GamesService.GamesBinder) service;			
			b.getService().getFeaturedGameDetails(baseGame, mGameHandler);
		}
	}

	@Override
	public void imageAvailable(final String url, final Bitmap result) {
		// Image callbacks are posted to the view, so the icon is set on the UI thread. The card
		// unbinds after the icon arrives.
		rootView.post(new Runnable() {
			
			@Override
			public void run() {
				mIcon.setImageBitmap(result);
				
				// Unbind from ImageService
				activity.unbindService(GameDetailCard.this);				
			}
		});
	}

	@Override
	public void imageUnavailable(String url) {
		// A failed icon leaves the icon empty and still unbinds.
		rootView.post(new Runnable() {
			
			@Override
			public void run() {
				mIcon.setImageBitmap(null);
				
				// Unbind from ImageService
				activity.unbindService(GameDetailCard.this);				
			}
		});
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {}

	/**
	 * success() assigns fullGame before it builds the adapter, because onItemClick reads
	 * fullGame.mVideoUrls.
	 */
	private SuccessAndFailureHandler<FeaturedGameFull> mGameHandler = new SuccessAndFailureHandler<FeaturedGameFull>() {
		@Override
		public void success(FeaturedGameFull t) {
			// The full game is used for supplemental information only;
			// baseGame keeps the intents.
			
			fullGame = t;		

			// Starts the new game's details at the top.
			scroller.scrollTo(0, 0);
			description.setText(t.mDescription);
			
			gallery.setAdapter(new ScreenshotAdapter(activity, fullGame, gallery));
			gallery.setVisibility(View.VISIBLE);

			// Select the second item by default.
			if (1 < gallery.getCount()){
				gallery.setSelection(1);
			}
		}

		@Override
		public void failure(Exception e) {
			// No error message is shown; return to the front of the card.
			flipToFront();
		}
	};

	@Override
	public void onReleaseFocus(boolean pausing) {
		super.onReleaseFocus(pausing);
		
	}



	/**
	 * Gallery items in order: video stills, then screenshots. mUrls and mImages run parallel by
	 * position. A null in mImages means the image has not loaded or failed yet.
	 */
	static class ScreenshotAdapter extends BaseAdapter implements ServiceConnection, ImageService.ImageListener {

		private final Gallery mView;
		private Context mContext;
		private ImageCache mImageCache;
		private ArrayList<String> mUrls;
		private ArrayList<Drawable> mImages;
		private String[] mVideos;

		private Drawable mFailureImage;
		/**
		 * Counts image requests still unanswered. The adapter unbinds from ImageService when the
		 * count reaches zero.
		 */
		private int mRequestsOut;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ImageService.ImageBinder b = (ImageService.ImageBinder) service;
			final ImageService imageService = b.getService();
			
			for (String url : mUrls) {
				imageService.requestImage(url, ImageService.Priority.DETAIL_CARD_SCREENSHOT, this);
				mRequestsOut++;
			}
			// With no images to wait for, the binding is released at once.
			if (mRequestsOut == 0) {
				mContext.unbindService(this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		public ScreenshotAdapter(Context context, FeaturedGameFull game, Gallery view) {
			mContext = context;
			mRequestsOut = 0;
			mView = view;
			mImageCache = new ImageCache(mContext);

			String[] stills = game.mVideoStillUrls;
			String[] urls = game.mScreenshotUrls;

			// Null arrays become empty, so the loops and lengths below need no null checks.
			if (stills == null) {
				stills = new String[0];
			}
			if (urls == null) {
				urls = new String[0];
			}
			
			// The connection callback arrives later on the main thread, after this constructor has
			// filled mUrls.
			Intent i = new Intent(context, ImageService.class);
			context.bindService(i, this, Service.BIND_AUTO_CREATE);

			// Calculate size of arrays and positions of stuff
			mUrls = new ArrayList<String>(urls.length + stills.length);
			mImages = new ArrayList<Drawable>(urls.length + stills.length);

			// Add empty drawables for the placeholders for the videos.
			for (String still : stills) {
				mUrls.add(still);
				// No image placeholders for VIDEOS
				mImages.add(null);
			}

			// add in the URLs for the screenshots. 
			for (String url : urls) {
				mUrls.add(url);
				// put the placeholder imager into our list
				mImages.add(null);
			}

			// Let's copy the array - let's make sure it isn't null as well
			String[] videos = game.mVideoUrls;
			if (videos == null) {
				mVideos = new String[0];	
			}
			else {
				mVideos = videos.clone();
			}
		}

		// So this returns how many items in our gallery.
		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the URL hash, so duplicate URLs share an id.
			return mUrls.get(position).hashCode();
		}
		
		// We have either a video item or a still item.
		// These are the only 2 types of items so we know
		// how many types of items we have to display.
		private static final int GALLERY_VIDEO = 0;
		private static final int GALLERY_IMAGE = 1;
		
		@Override
		public int getItemViewType(int position) {
			// Video items are first.
			return (position < mVideos.length) ?
					GALLERY_VIDEO : GALLERY_IMAGE;
		}

		@Override
		public int getViewTypeCount() {
			// We only display 2 type of items in this tab - video and images
			return 2;
		}
		

		/**
		 * Get the display view for this item
		 */
		@Override
		public View getView( final int position, final View convertView, ViewGroup parent) {
			// loaded drawable for this position, if any
			Drawable item = mImages.get(position);
			View ret;
			ImageView img;
			// video placeholder
			if (position < mVideos.length) {
				
				// The video layout's root is checked as a FrameLayout, and screenshots use a bare
				// ImageView. The instanceof checks keep the two view types from being swapped.
				if (convertView instanceof FrameLayout) {
					ret = convertView;
				} else {
					ret = View.inflate(mContext, R.layout.gallery_video_item, null);
				}
				
				img = (ImageView) ret.findViewById(R.id.video_item_image);
				
				// The video intent is set whether or not its still has loaded.
				Uri vid = Uri.parse(mVideos[position]);

				Intent i = new Intent(mContext, VideoViewerActivity.class);
				i.setData(vid);
				ret.setTag(i);
			} 
			// Still Image (Screen Shot)
			else {
				// If we have a converted view - and it's an image
				// view then we can use it.
				if (convertView instanceof ImageView){
					ret = convertView;
					img = (ImageView) ret;
				}
				else {
					// Otherwise, lets create an ImageView
					img = new ImageView(mContext);
					Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT);
					img.setLayoutParams(params);
					img.setAdjustViewBounds(true);
					ret = img;
				}

				if (item == null) {
					ret.setTag(null);
				} else {
					Intent i = new Intent(mContext, ImageViewerActivity.class);
					i.setData(Uri.parse(mUrls.get(position)));
					ret.setTag(i);
				}
				
			}

			// Information to make the view look 'sane'.
			int dim = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_screenshot_height);

			// Nothing is loaded yet, so the image cache is tried. A cached bitmap sets the width
			// from its aspect ratio. Otherwise a dim×dim placeholder is shown.
			if (item == null) {
				ViewGroup.LayoutParams lparams = img.getLayoutParams();
				Bitmap tempBitmap = mImageCache.get(mUrls.get(position));
				if (tempBitmap != null) {
					// For example, an 800×480 bitmap with dim 200 gives aspect 1.667 and width
					// 333.
					float aspect = (float) tempBitmap.getWidth()
							/ tempBitmap.getHeight();
					lparams.width = (int) (dim * aspect);
					lparams.height = dim;
					img.setImageBitmap(tempBitmap);
				} else {
					lparams.height = dim;
					lparams.width = dim;
					img.setImageResource(R.drawable.media_download);
				}
				
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				img.setLayoutParams(lparams);

			} else {
				// aspect = the apect of our image 
				float aspect = (float) item.getIntrinsicWidth()
						/ item.getIntrinsicHeight();
				ViewGroup.LayoutParams lparams = img.getLayoutParams();
				// we want to be filling the vertical space with 100% the width
				// given by the aspect we calculated
				lparams.width = (int) (dim * aspect);
				lparams.height = dim;
				
				img.setImageDrawable(item);
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				img.setLayoutParams(lparams);
			}

			return ret;
		}

		@Override
		public void imageAvailable(final String url, final Bitmap result) {
			mView.post(new Runnable() {

				@Override
				public void run() {
					imageSuccess(url, result);
				}
			});
		}

		/*This function runs on UiThread */
		void imageSuccess(String url, Bitmap result) {
			// indexOf matches the first occurrence only, so a duplicate URL fills only its first
			// slot.
			int i = mUrls.indexOf(url);
			if (i >= 0) {
				mImages.set(i, new BitmapDrawable(result));
				// update view
				notifyDataSetChanged();
			}
			// The request is counted even when its URL is not found. The binding is released after
			// the last answer.
			if (--mRequestsOut <= 0) {
				mContext.unbindService(this);
			}
		}

		@Override
		public void imageUnavailable(final String url) {
			mView.post(new Runnable() {

				@Override
				public void run() {
					imageFailure(url);
				}
			});
		}
		
		/*This function runs on UiThread */
		void imageFailure(String url) {
			int i = mUrls.indexOf(url);
			if (i >= 0) {
				// The failure drawable is loaded once and shared by every failed slot.
				if (mFailureImage == null) {
					mFailureImage = mContext.getResources().getDrawable(R.drawable.media_failed);
				}
				mImages.set(i, mFailureImage);
				notifyDataSetChanged();
			}
			if (--mRequestsOut <= 0) {
				mContext.unbindService(this);
			}
		}
	}
}
