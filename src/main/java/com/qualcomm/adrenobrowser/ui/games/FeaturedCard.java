/*
 * Shows the featured games as a list on the front of a card. When the card gains focus it binds
 * the games and image services. Once both are connected and no adapter exists yet, it fetches the
 * featured games, sorts them and hands them to an adapter that turns the leading negative-priority
 * games into banner rows above ordinary item rows. Taps launch a promoted game's intent, open the
 * help overlay, toggle the categories menu or flip to the back side with the chosen game.
 * Releasing focus unbinds and drops both service references.
 */
package com.qualcomm.adrenobrowser.ui.games;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.HelpOverlayActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.service.games.FeaturedGame;
import com.qualcomm.adrenobrowser.service.games.GamesService;
import com.qualcomm.adrenobrowser.service.image.ImageCache;
import com.qualcomm.adrenobrowser.service.image.ImageService;
import com.qualcomm.adrenobrowser.ui.card.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Featured list on front side of Featured Games card
 */
public class FeaturedCard extends Card<Object> implements AdapterView.OnItemClickListener, View.OnClickListener,
        ServiceConnection {
    public static final String TAG = FeaturedCard.class.getSimpleName();
    /**
     * Preference flag written the first time onClaimFocus opens the help overlay, so later focuses
     * skip it.
     */
    private static final String KEY_SHOWN_HELP = "featured.didhelp";

    /**
     * Kept as GameBrowserActivity rather than Context because the card uses its tracker, its
     * categories controller and its service binding.
     */
    protected final GameBrowserActivity activity;

    // Views & adapters
    private ViewGroup mRootView;
    private ListView mListView;
    private Button mInfoButton;
    private Button mConfigButton;
    /**
     * Null means no list is loaded; onServiceConnected fetches games only while it is null, and
     * fill replaces it with a new adapter.
     */
    private FeaturedAdapter mAdapter;

    // Services
    private GamesService gamesService;
    private ImageService imageService;

    // Image cache (safe to instantiate here - no services required!)
    private ImageCache imageCache;

    public FeaturedCard(GameBrowserActivity context) {
        super(context);
        activity = context;

        imageCache = new ImageCache(context);
    }

    //=========================================================================
    // ACCESSORS
    //=========================================================================

    @Override
    public ViewGroup getView() {
        // Inflates and wires the views only on the first call; later calls return the same root,
        // so listeners are attached once.
        if (mRootView == null) {
            mRootView = (ViewGroup) View.inflate(activity, R.layout.featured_card, null);
            mListView = (ListView) mRootView.findViewById(R.id.featured_card_list);
            mListView.setDivider(null);
            mListView.setOnItemClickListener(this);
            mListView.setVerticalFadingEdgeEnabled(true);
            // Lets focusable children inside rows take focus instead of only whole rows.
            mListView.setItemsCanFocus(true);

            mInfoButton = (Button) mRootView.findViewById(R.id.featured_card_info);
            mInfoButton.setOnClickListener(this);
            mConfigButton = (Button) mRootView.findViewById(R.id.featured_card_config);
            mConfigButton.setOnClickListener(this);
        }

        return mRootView;
    }

    @Override
    protected void firstFocusWithNewTarget(Object target) {
        // Clearing it makes the next onServiceConnected fetch the list again for the new target.
        mAdapter = null; // reset adapter if we have a different list inside
    }

    @Override
    public void onClaimFocus() {
        // Both bindings use this card as the connection, so onServiceConnected runs for each
        // service in whatever order they connect. The same Intent is then retargeted with setClass
        // for the image service and the help overlay.
        Intent i = new Intent(activity, GamesService.class);
        activity.bindService(i, this, Context.BIND_AUTO_CREATE);

        i.setClass(activity, ImageService.class);
        activity.bindService(i, this, Context.BIND_AUTO_CREATE);

        // Did help yet?  Show the first time featured list comes in focus
        SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
        // The flag is committed right after starting the overlay, so only the first focus ever
        // shows it.
        if (!prefs.getBoolean(KEY_SHOWN_HELP, false)) {
            i.setClass(activity, HelpOverlayActivity.class);
            i.putExtra("Help.Overlay", R.layout.help_snapdragon);
            activity.startActivity(i);
            prefs.edit().putBoolean(KEY_SHOWN_HELP, true).commit();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected: " + name.toString());

        // The binder type tells which service connected. Only the image service case refreshes the
        // list, because rows read imageService again when getView binds them.
        if (service instanceof GamesService.GamesBinder) {
            GamesService.GamesBinder b = (GamesService.GamesBinder) service;
            gamesService = b.getService();
            Log.i(TAG, "gamesService: " + gamesService.toString());
        } else if (service instanceof ImageService.ImageBinder) {
            ImageService.ImageBinder b = (ImageService.ImageBinder) service;
            imageService = b.getService();
            Log.i(TAG, "imageService: " + imageService.toString());

            // force UI to redraw with new information
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        // Do not retrieve games if we already have retrieved them (save
        // bandwidth).  Also, wait until we have bound BOTH services before
        // retrieving games - so we meet dependencies
        if (mAdapter == null) {
            // Fetching happens on whichever callback completes the pair. For example, if the games
            // service connects first, nothing is fetched; the image service connecting next
            // triggers retrieveGames.
            if (imageService != null && gamesService != null) {
                Log.i(TAG, "Retrieving games ...");
                retrieveGames();
            } else {
                Log.i(TAG, "NOT retrieving games because don't have both image service and games service");
            }
        } else {
            Log.i(TAG, "NOT retrieving games because adapter has not been initialized");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Gracious - we don't care
    }

    @Override
    public void onReleaseFocus(boolean pausing) {
        // A single unbindService call releases both bindings, since both were made with this same
        // connection.
        activity.unbindService(this);
        imageService = null;
        gamesService = null;
    }

    /**
     * Needs gamesService to be set and is only called once both services are bound. The first
     * request passes false; a successful result goes to fill, which builds a fresh adapter.
     */
    private void retrieveGames() {
        SuccessAndFailureHandler<ArrayList<FeaturedGame>> handler = new SuccessAndFailureHandler<ArrayList<FeaturedGame>>() {
            @Override
            public void success(final ArrayList<FeaturedGame> games) {
                Log.i(TAG, "Retrieved " + games.size() + " games from Games Service");

                // fill uses mListView, which exists only after getView has inflated the card.
                fill(games);
            }

            @Override
            public void failure(final Exception e) {
                Log.e(TAG, activity.getString(R.string.error_get_games_failed), e);

                // On failure the request is made again with true, using this same handler, while
                // the card still holds the service; a later focus loads the games again.
                if (gamesService != null) {
                    gamesService.getFeaturedGames(true, this);
                }
            }
        };
        Log.i(TAG, "Getting Featured games from Games Service...");
        this.gamesService.getFeaturedGames(false, handler);
    }

    @Override
    public boolean hasMenu() {
        return true;
    }

    /**
     * @param entries The data to fill into the list.
     */
    void fill(List<FeaturedGame> entries) {
        // Sorts the given list in place. The adapter promotes only entries at the head of the
        // list, so which games become banners depends on this ordering.
        Collections.sort(entries, FeaturedGame.PRIORITY);

        // Passes a copy, because the adapter removes the promoted games from the list it receives
        // and re-sorts it later.
        mAdapter = new FeaturedAdapter(new ArrayList<FeaturedGame>(entries));
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View selected, int position, long id) {
        // The cast holds because promo rows are disabled through isEnabled, so item clicks come
        // only from FeaturedItemView rows.
        FeaturedItemView fv = (FeaturedItemView) selected;
        flipToBack(0, fv.getGame()); // flip to front-most card

        // Track User Interactions with featured games
        activity.m_GBTracker.TrackFeaturedClick(fv.getGame().mName);
    }

    @Override
    public void onClick(View v) {
        // Buttons are handled first and then fall into the last branch below, where a null tag
        // ends the method.
        if (v.getId() == R.id.featured_card_info) {
            Intent i = new Intent(activity, HelpOverlayActivity.class);
            i.putExtra("Help.Overlay", R.layout.help_snapdragon);
            activity.startActivity(i);
        }

        if (v.getId() == R.id.featured_card_config) {
            activity.getCategoriesController().toggleMenu();
        }

        // Setup flip for game details card
        FeaturedGame g;
        // Item rows carry their game directly, while promo rows and images carry it as the view
        // tag set in getView.
        if (v instanceof FeaturedItemView) {
            g = ((FeaturedItemView)v).getGame();
        } else if (v instanceof ImageView) {
            g = (FeaturedGame) v.getTag();
        } else { // Handle get it case
            g = (FeaturedGame) v.getTag();

            if (g==null) {
                return;
            }
            // Only promoted games (negative priority) that have an intent are started directly.
            // ACTION_VIEW is tracked as a get-it and ACTION_MAIN as a launch. If no activity can
            // handle the intent, the error is logged and the code goes on to flip to the details.
            if ( g.mPriority < 0 && g.mGameIntent != null) {
                try  {
                    // Track User Interactions with featured games
                    if(g.mGameIntent.getAction().equals(Intent.ACTION_VIEW)) {
                        activity.m_GBTracker.TrackFeaturedGetIt(g.mName);
                    }else if(g.mGameIntent.getAction().equals(Intent.ACTION_MAIN)) {
                        activity.m_GBTracker.TrackFeaturedLaunch(g.mName);
                    }

                    activity.startActivity(g.mGameIntent);
                    return;
                } catch (ActivityNotFoundException e)
                {
                    Log.e(TAG, activity.getString(R.string.error_no_market));
                }
            }
        }

        // Track User Interactions with featured games
        activity.m_GBTracker.TrackFeaturedClick(g.mName);

        flipToBack(0, g);
    }

    @Override
    public void onMenuItemClicked(int menuItemId) {
        // Menu choices made before the games are loaded do nothing.
        if (mAdapter == null) {
            return;
        }

        // Each choice re-sorts only the ordinary entries; promo rows keep their place and order at
        // the top. Unknown ids go to the superclass.
        switch (menuItemId) {
            case R.id.featured_menu_items_default:
                mAdapter.sort(FeaturedGame.PRIORITY);
                break;
            case R.id.featured_menu_items_title:
                mAdapter.sort(FeaturedGame.compareTitle);
                break;
            case R.id.featured_menu_items_publisher:
                mAdapter.sort(FeaturedGame.comparePublisher);
                break;
            case R.id.featured_menu_items_price:
                mAdapter.sort(FeaturedGame.PRICE);
                break;
            case R.id.featured_menu_items_rating:
                mAdapter.sort(FeaturedGame.RATING);
                break;
            case R.id.featured_menu_items_exclusive:
                mAdapter.sort(FeaturedGame.EXCLUSIVE);
                break;
            case R.id.featured_menu_items_enhanced:
                mAdapter.sort(FeaturedGame.ENHANCED);
                break;
            default:
                super.onMenuItemClicked(menuItemId);
                break;
        }
    }


    /**
     * Positions 0 to mPromoRows-1 map to mPromoted, and the rest map to mEntries at position minus
     * mPromoRows. For example, with 2 promos and 5 entries the count is 7, and position 3 maps to
     * mEntries.get(1).
     */
    private class FeaturedAdapter extends BaseAdapter {
        private final ArrayList<FeaturedGame> mPromoted;
        private final List<FeaturedGame> mEntries;
        private final int mPromoRows;
        public FeaturedAdapter(List<FeaturedGame> entries)
        {
            // Takes ownership of entries and strips the promoted games from its front.
            mPromoted = new ArrayList<FeaturedGame>(4);
            int at=0, promoRows = 0;
            // Games with negative priority lead the sorted list and become promo rows
            FeaturedGame g = entries.isEmpty() ? null : entries.get(0);
            // Because at stays 0, each pass removes the head; the loop stops at the first
            // non-negative priority or when the list is empty. For example, priorities [-2, -1, 0,
            // 3] give 2 promo rows and leave [0, 3] as entries.
            while ((g!=null) && (g.mPriority < 0))
            {
                mPromoted.add(g);
                promoRows++;
                entries.remove(at);
                if (entries.size()>at) {
                    g = entries.get(0);
                } else
                {
                    g = null;
                }
            }
            mPromoRows = promoRows;
            mEntries = entries;
        }
        public void sort(Comparator<? super FeaturedGame> cmp)
        {
            // Notifying makes the list rebind the visible rows in the new order.
            Collections.sort(mEntries, cmp); // notify on a sort event
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // Reusing convertView relies on getItemViewType giving promo and item rows different
            // types, so the list hands back only a row of the same kind and the cast below holds.
            if (position < mPromoRows) {
                if (convertView == null) {
                    row = View.inflate(activity, R.layout.promo_item, null);
                    row.setOnClickListener(FeaturedCard.this);
                }
                else
                {
                    row = convertView;
                }

                FeaturedGame g = mPromoted.get(position);
                ImageView Image = (ImageView)row.findViewById(R.id.promo_item_image);

                // Bundled banners for specific titles; others use the downloaded promo image
                if(g.mName.equals("Desert Winds")) {
            	    Image.setImageResource(R.drawable.dw_banner);
            	}
            	else if(g.mName.equals("Bunny Maze 3D")) {
                    Image.setImageResource(R.drawable.bm_banner);
            	}
            	else {
            		Image.setImageBitmap(g.mPromoImage);
            	}

                // cross-reference back to the original game for displays
                row.setTag(g);
            } else {
            	// For example, with 2 promo rows, position 2 is the first ordinary entry, index 0.
            	int i = position - mPromoRows;
            	FeaturedItemView ret;
            	if (convertView==null) {
            		ret = (FeaturedItemView) View.inflate(activity, R.layout.featured_item, null);
            		ret.setOnClickListener(FeaturedCard.this);
            	} else {
            		ret = (FeaturedItemView) convertView;
            	}

            	FeaturedGame game = mEntries.get(i);
        		// Passes the current imageService, which is null after focus is released; the row
        		// then shows the default icon.
        		ret.setGame(game, imageService, imageCache);

        		row = ret;
            }
            return row;
        }

        @Override
        public int getCount() {
            return mEntries.size()+mPromoRows;
        }

        @Override
        public Object getItem(int position) {
            Object o;
            if (position < mPromoRows) {
                o = mPromoted.get(position);
            } else {
                int i = position - mPromoRows;
                o = mEntries.get(i);
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            long l;
            if (position < mPromoRows) {
                // Ids come from hashCode, so the stable ids claimed below depend on a game's
                // hashCode not changing across sorts.
                l = mPromoted.get(position).hashCode();
            } else {
                int i = position - mPromoRows;
                l = mEntries.get(i).hashCode();
            }
            return l;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Promo rows are disabled, so list item clicks and selection skip them; they react
            // only through their own click listener.
            return mPromoRows <= 0;
        }
        @Override
        public boolean isEnabled(int position) {
            return position >= mPromoRows;
        }
        @Override
        public int getItemViewType(int position) {
            // Promo rows are type 1 and item rows type 0; both must stay below getViewTypeCount.
            return (position < mPromoRows) ? 1 : 0;
        }
        @Override
        public int getViewTypeCount() {
            return 2; // promo and non-promo
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
