/*
 * Shows the user's game group as a list card and keeps it in step with the games service. Gaining
 * focus binds the service, may show a one-time help overlay and registers for group-change
 * broadcasts, and losing focus undoes the binding and the registration. The service connection and
 * each broadcast ask the service to look up the group, and a shared handler either refreshes the
 * list or installs the new list and may flip to the edit card. Menu items sort the list in place
 * and store the choice, which item taps read to re-sort after a launch raises a game's count.
 */
package com.qualcomm.adrenobrowser.ui.games.group;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.AboutActivity;
import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.HelpOverlayActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.notification.SuccessAndFailureDialogWrapper;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.service.games.GamesService;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.games.GroupCompositeCardBuilder;
import com.qualcomm.adrenobrowser.ui.games.GroupEditCardSplit;

import java.util.ArrayList;
import java.util.Collections;

public class GroupCard extends Card<ArrayList<InstalledGame>> implements AdapterView.OnItemClickListener, View.OnClickListener, ServiceConnection
{
    /**
     * Preference flag set once this card's help overlay has been shown.
     */
    private static final String KEY_SHOWN_HELP = "pyramid.didhelp"; 

    @SuppressWarnings("unused")
    private static final String TAG = GroupCard.class.getSimpleName();

    /**
     * Current target list; null until a lookup succeeds, and it is the same list the adapter
     * reads, so in-place sorts show up in the rows.
     */
    private ArrayList<InstalledGame> group;
    
    private ViewGroup mRootView;
    private ViewAnimator mSplashAnimator;
    private ListView mListView;
    private Button mInfoButton;
    private Button mConfigButton;
    private MyGamesAdapter mAdapter;

    /**
     * Set in onServiceConnected and cleared in onReleaseFocus.
     */
    GamesService mService;
    /** Set when the activity is restored with the editor open. */
    public boolean mEditWhenLoaded;
    
    SuccessAndFailureHandler<ArrayList<InstalledGame>> groupUpdatedHandler = 
            new SuccessAndFailureHandler<ArrayList<InstalledGame>>()
    {
        @Override
        public void success(ArrayList<InstalledGame> target)
        {
            // Each success moves past the splash, even one that only refreshes the rows.
            mSplashAnimator.setDisplayedChild(1);
            activity.closeSplashScreen();

            // The same list instance means the contents changed in place, so a refresh is enough.
            // A new list replaces the target, and an empty group or a restored editor opens the
            // edit card.
            if(target == group) // both the same
            {
                mAdapter.notifyDataSetChanged();
            }
            else
            {
                setTarget (target);
                mAdapter.setGames(target);
                if(target.size() == 0 || mEditWhenLoaded)
                    showGroupEditCard(target);
                // The restore flag is used up by the first replacing list, whether or not the edit
                // card opened.
                mEditWhenLoaded = false;
            }
        }

        @Override
        public void failure(Exception e)
        {
            Log.e(TAG, "group lookup failed??", e);
            // A failed lookup is retried at once with no delay, with no limit on attempts, while
            // the card still holds the service.
            if(mService != null)
                mService.lookupGroup(this, 0);
        }
    };
    
    public GroupCard(GameBrowserActivity context)
    {
        super(context);
    }

    @Override
    public ViewGroup getView()
    {
        // Views are built once and reused; displayGroupMembers needs mListView, so getView must
        // run before a non-null target is set.
        if(mRootView == null)
        {
            mRootView = (ViewGroup) View.inflate(activity, R.layout.pyramid_card, null);
            
            mListView = (ListView)mRootView.findViewById(R.id.pyramid_grid);
            mListView.setDivider(null);
            mListView.setOnItemClickListener(this);
            mListView.setVerticalFadingEdgeEnabled(true);
            mListView.setItemsCanFocus(true);
            
            mSplashAnimator = (ViewAnimator) mRootView.findViewById(R.id.pyramid_animator);

            mInfoButton = (Button)mRootView.findViewById(R.id.pyramid_card_info);
            mInfoButton.setOnClickListener(this);

            mConfigButton = (Button)mRootView.findViewById(R.id.pyramid_card_config);
            mConfigButton.setOnClickListener(this);
        }

        return mRootView;
    }

    @Override
    public void onClaimFocus()
    {
        Intent i = new Intent(activity, GamesService.class);
        // Binding is asynchronous; the group is looked up only once onServiceConnected delivers
        // the service.
        activity.bindService(i, this, Context.BIND_AUTO_CREATE);
        
        super.onClaimFocus();
        SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", 
                Context.MODE_PRIVATE);
        // The overlay shows only when may.run is set, this card's help has not been shown and the
        // edit card's help already has; the commit stores the flag so it appears once.
        if(prefs.getBoolean( "may.run", false )
                && !prefs.getBoolean(KEY_SHOWN_HELP, false)
                && prefs.getBoolean(GroupEditCardSplit.KEY_SHOWN_HELP, false))
        {
            // The intent has already been used for bindService, so it can be retargeted at the
            // overlay activity.
            i.setClass(activity, HelpOverlayActivity.class);
            i.putExtra("Help.Overlay", R.layout.help_games1);
            activity.startActivity(i);
            prefs.edit().putBoolean(KEY_SHOWN_HELP, true).commit();
        }
        
        // also listen for changes to the group selection
        IntentFilter filter = new IntentFilter("com.qualcomm.adrenobrowser.GamesService.GROUP_CHANGED");
        // Removed again in onReleaseFocus, so broadcasts are heard only while the card has focus.
        activity.registerReceiver(mGroupChangedReceiver, filter);
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        GamesService.GamesBinder binder = (GamesService.GamesBinder)service;
        mService = binder.getService();
        
        // The lookup gets the splash duration from resources, or 0 with no activity.
        int duration = 0;
        if(activity != null)
            duration = activity.getResources().getInteger(R.integer.splash_screen_duration_ms);

        // A group is requested only when none has loaded yet; otherwise the existing rows are just
        // redrawn.
        if (null == group)
        {
            mService.lookupGroup(groupUpdatedHandler, duration);
        }
        if (null != mAdapter)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }

    @Override
    public void onReleaseFocus(boolean pausing)
    {
        // Must follow onClaimFocus, since unregisterReceiver and unbindService throw
        // IllegalArgumentException for a receiver or connection that is not registered. Clearing
        // mService stops later broadcasts and failure retries from asking for lookups.
        activity.unregisterReceiver(mGroupChangedReceiver);
        activity.unbindService(this);
        mService = null;
        
        super.onReleaseFocus(pausing);
    }

    private BroadcastReceiver mGroupChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every group-change broadcast starts a full lookup through the shared handler, which
            // then refreshes or replaces the list.
            int duration = 0;
            if(activity != null)
                duration = activity.getResources().getInteger(R.integer.splash_screen_duration_ms);
            
            if(mService != null)
                mService.lookupGroup(groupUpdatedHandler, duration);
        }
    };
    
    public SuccessAndFailureDialogWrapper<ArrayList<InstalledGame>> getLoadGroupHandler ()
    {
        // Each call builds a new wrapper bound to this activity and the loading strings.
        return new SuccessAndFailureDialogWrapper<ArrayList<InstalledGame>>(activity, R.string.please_wait, R.string.loading_group, false);
    }

    @Override
    public void setTarget(ArrayList<InstalledGame> target)
    {
        // A null target clears the group and leaves the list views untouched.
        this.group = target;
        if(target != null)
            displayGroupMembers(target);
    }

    @Override
    protected void firstFocusWithNewTarget(ArrayList<InstalledGame> target)
    {
        // Opens the editor only when a loaded group is empty; a group that is still null leaves
        // the card as it is.
        if(group != null && group.size() == 0)
            showGroupEditCard(target);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.pyramid_card_info)
        {
            Intent i = new Intent(activity, HelpOverlayActivity.class);
            i.putExtra("Help.Overlay", R.layout.help_games1);
            activity.startActivity(i);
        }
        else if(v.getId() == R.id.pyramid_card_config)
        {
            activity.getCategoriesController().toggleMenu();
        }
    }

    @Override
    public void onMenuItemClicked(int itemId)
    {
        // Every menu action needs a loaded group; before the first lookup succeeds only an error
        // dialog appears.
        if (null == group)
        {
            showFailureDialog(R.string.error_group_not_loaded_yet);
        }
        else
        {
            SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", 
            
                    Context.MODE_PRIVATE);
            switch (itemId)
            {
            case R.id.mygames_menu_items_edit:
                activity.m_GBTracker.TrackMyGamesEdit();
                showGroupEditCard(group);
                break;
            case R.id.mygames_menu_items_sort_title:
                // Sorting changes the shared list in place and stores the choice that onItemClick
                // reads later.
                GroupEditCardSplit.setSort(prefs, GroupEditCardSplit.Sort.ALPHA);
                Collections.sort(group, InstalledGame.compareTitle);
                displayGroupMembers(group);
                break;
            case R.id.mygames_menu_items_sort_launches:
                GroupEditCardSplit.setSort(prefs, GroupEditCardSplit.Sort.LAUNCHES);
                Collections.sort(group, InstalledGame.compareLaunches);
                displayGroupMembers(group);
                break;
            case R.id.mygames_menu_items_about:
                Intent intent = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent);
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View selected, int position, long id)
    {
        Object obj = adapterView.getItemAtPosition(position);
        if((obj != null) && (obj instanceof InstalledGame))
        {
            InstalledGame g = (InstalledGame)obj;
            activity.m_GBTracker.TrackMyGamesLaunch(g.mName.toString());
            Intent launchIntent = g.mGameIntent;
            if(launchIntent != null)
            {
                try
                {
                    activity.startActivity(launchIntent);
                    // The count rises only after startActivity returns; a missing activity lands
                    // in the catch and leaves the count unchanged.
                    g.mLaunchCount++;
                    SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", 
                            Context.MODE_PRIVATE);

                    // the launch count changed, so re-sort when sorting by launches
                    if(GroupEditCardSplit.getSort(prefs) == GroupEditCardSplit.Sort.LAUNCHES)
                    {
                        // A higher count can move the launched game when sorting by launches, so
                        // the list is re-sorted before the service gets the new count.
                        Collections.sort(group, InstalledGame.compareLaunches);
                        mAdapter.notifyDataSetChanged();
                    }

                    mService.updateGameLaunchCount(g);
                }
                catch(ActivityNotFoundException e)
                {
                    showFailureDialog(R.string.error_game_not_launched);
                }
            }
        }
    }
    
    public void showGroupEditCard(ArrayList<InstalledGame> target)
    {
        flipToBack(GroupCompositeCardBuilder.EDIT_GROUP, target);
    }

    @Override
    public boolean hasMenu()
    {
        return true;
    }
    
    public void displayGroupMembers(ArrayList<InstalledGame> group_)
    {
        // The adapter is created once and then retargeted, and it is reattached to the list on
        // each call.
        if(mAdapter == null)
        {
            mAdapter = new MyGamesAdapter(group_);
        }
        else
        {
            mAdapter.setGames(group_);
        }
        mListView.setAdapter(mAdapter);
    }
    
    private class MyGamesAdapter extends BaseAdapter
    {
        private ArrayList<InstalledGame> mEntries;

        public MyGamesAdapter(ArrayList<InstalledGame> entries)
        {
            super();
            mEntries = entries;
        }
        
        public void setGames(ArrayList<InstalledGame> entries)
        {
            if(entries != mEntries)
                mEntries = entries;
            // Notifies even for the same list, so an in-place sort still redraws.
            notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout ret;
            
            // Rows are recycled when possible, so each field, the watermark included, is rewritten
            // for every position.
            if(convertView == null)
                ret = (RelativeLayout) View.inflate(activity, R.layout.mygames_item, null);
            else
                ret = (RelativeLayout) convertView;
            
            InstalledGame game = mEntries.get(position);
            
            ImageView watermark = (ImageView) ret.findViewById(R.id.mygames_item_watermark);
            ImageView image = (ImageView) ret.findViewById(R.id.mygames_item_image);
            TextView text = (TextView) ret.findViewById(R.id.mygames_item_title);
            
            text.setText(game.mName);
            image.setImageDrawable(game.mIcon);
            // One watermark at most, picked in the order exclusive, enhanced, featured; clearing
            // it otherwise stops a recycled row from keeping an old badge.
            if(game.mExclusive)
                watermark.setImageResource(R.drawable.mygames_watermark_exclusive);
            else if(game.mEnhanced)
                watermark.setImageResource(R.drawable.mygames_watermark_enhanced);
            else if(game.mFeatured)
                watermark.setImageResource(R.drawable.mygames_watermark_featured);
            else
                watermark.setImageBitmap(null);
            
            return ret;
        }
        
        @Override
        public int getCount()
        {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids come from each game's mId; because hasStableIds returns true, they must stay
            // unique and fixed for each game.
            return mEntries.get(position).mId;
        }
        
        @Override
        public boolean areAllItemsEnabled() { return true; }

        @Override
        public boolean isEnabled(int position) { return true; }

        @Override
        public int getItemViewType(int position) { return 0; }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public boolean hasStableIds() { return true; }
    }
}
