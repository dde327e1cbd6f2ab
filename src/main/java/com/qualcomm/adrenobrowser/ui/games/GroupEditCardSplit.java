/*
 * Lets the user choose which installed games belong to a group, using two side-by-side lists:
 * games in the group (mGroup, kept in the chosen sort order) and games left out (mExcludedGames,
 * kept in title order). On focus it binds to GamesService and listens for package changes, and
 * each successful fetch of all games rebuilds the excluded list as every installed game not in the
 * group. A click either toggles a game directly or runs a transition: begin*Transition inserts the
 * game into the destination list, and endSimpleTransition later removes it from the source list.
 * mTransitionGame stays non-null in between and blocks scroll snapping. Done sends the group to
 * the service and saves the sort, while leaving any other way restores the original group minus
 * uninstalled games.
 */
package com.qualcomm.adrenobrowser.ui.games;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualcomm.adrenobrowser.GameBrowserActivity;
import com.qualcomm.adrenobrowser.HelpOverlayActivity;
import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.service.games.GamesService;
import com.qualcomm.adrenobrowser.service.games.InstalledGame;
import com.qualcomm.adrenobrowser.ui.card.Card;
import com.qualcomm.adrenobrowser.ui.view.ProgressDialogHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A card that displays UI for editing a group of installed games.
 */
public class GroupEditCardSplit extends Card<ArrayList<InstalledGame>> implements View.OnClickListener, AdapterView.OnItemSelectedListener, AbsListView.OnScrollListener, ServiceConnection  {

    /**
     * Preference flag recording that the help overlay has already been opened automatically, so it
     * is shown only once.
     */
    public static final String KEY_SHOWN_HELP = "edit2.didhelp";
    public static final String TAG = GroupEditCardSplit.class.getSimpleName();

    /**
     * Height, in pixels, of the header and footer spacer views added to each list; onScroll keeps
     * these spacers out of view.
     */
    private static final int SPACER_HEIGHT = 1500;
    /**
     * Preference key under which the ordinal of the chosen Sort is stored.
     */
    private static final String KEY_SORT_TYPE = "splitedit.sorttype";

    private ProgressDialogHandler mProgress;
    private GamesService mService;
    private Button mDoneButton;
    private ViewGroup mRootView;
    private Button mCancelButton;
    private Button mInfoButton;
    private Sort mSort = Sort.ALPHA;
    private Spinner mSortSpinner;
    /**
     * The same list object passed to setTarget, so edits change the caller's list directly; it
     * must stay ordered by mSort.mCmp because toggle and the transitions binary-search it with
     * that comparator.
     */
    ArrayList<InstalledGame> mGroup;
    ListView mListViewOut;
    ListView mListViewIn;
    /**
     * Null until the first all-games fetch succeeds; kept ordered by InstalledGame.compareTitle so
     * binary searches with that comparator are valid.
     */
    ArrayList<InstalledGame> mExcludedGames;
    /**
     * Non-null only while a transition is running; onScroll and canTransition both depend on this.
     */
    InstalledGame mTransitionGame;
    /**
     * Both indices are list positions without the header spacer, so the ListView position is one
     * higher.
     */
    int mTransitionInIndex;
    int mTransitionOutIndex;
    /**
     * True when the game is moving into the group and false when it is moving out;
     * endSimpleTransition uses it to pick the source list.
     */
    boolean mTransitioningIn;
    /**
     * Views supplied by beginSlavedTransition that the adapters return at the transition positions
     * instead of binding a fresh row.
     */
    GroupEditItemView mSlavedTransitionIn, mSlavedTransitionOut;
    private final OutGamesAdapter mOutAdapter = new OutGamesAdapter();
    private final InGamesAdapter mInAdapter = new InGamesAdapter();
    /**
     * Copy taken in setTarget, so cancelling can put the group back as it was.
     */
    private ArrayList<InstalledGame> mOriginalGroup;
    /**
     * All installed games from the last fetch, ordered by title; null until a fetch succeeds.
     */
    private TreeSet<InstalledGame> mLatestAllGames;
    /**
     * Set only after the service confirms the update, which tells onReleaseFocus not to restore
     * the original group.
     */
    boolean mDone;

    /**
     * Forwards the service's result for updateGroup to groupUpdateSuccess or groupUpdateFailure.
     */
    private final SuccessAndFailureHandler<ArrayList<InstalledGame>> mGroupUpdateHandler = new SuccessAndFailureHandler<ArrayList<InstalledGame>>() {
        @Override
        public void success(ArrayList<InstalledGame> result) {
            groupUpdateSuccess();
        }

        @Override
        public void failure(Exception e) {
            groupUpdateFailure(e);
        }
    };

    /**
     * Forwards the result of getAllGames, so the excluded list is rebuilt on each successful
     * fetch.
     */
    private final SuccessAndFailureHandler<ArrayList<InstalledGame>> mAllGamesHandler = new SuccessAndFailureHandler<ArrayList<InstalledGame>>() {
        @Override
        public void success(ArrayList<InstalledGame> result) {
            getAllGamesSuccess(result);
        }

        @Override
        public void failure(Exception e) {
            getAllGamesFailure();
        }
    };

    /**
     * Any package add, change or removal triggers a fresh fetch of all games, which recomputes the
     * excluded list.
     */
    private final BroadcastReceiver mPackageListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // Being replaced; if we handled the ADDED we'll just catch the
                // next message
                return;
            }

            // The service reference is cleared on release and disconnect, so a broadcast arriving
            // then is ignored.
            if (mService != null) {
                mService.getAllGames(mAllGamesHandler);
            }
        }
    };

    /**
     * Turns the stored ordinal back into a Sort, defaulting to ALPHA when nothing is stored; the
     * stored value depends on the declaration order of Sort.
     */
    public static Sort getSort(SharedPreferences prefs) {
        return Sort.values()[prefs.getInt(KEY_SORT_TYPE, Sort.ALPHA.ordinal())];
    }
    /**
     * Same stored value as getSort, used directly as the spinner position because the spinner
     * lists Sort.values() in order.
     */
    public static int getSortIndex(SharedPreferences prefs) {
        return prefs.getInt(KEY_SORT_TYPE, Sort.ALPHA.ordinal());
    }

    public static void setSort(SharedPreferences prefs, Sort sort) {
        // commit writes the preference synchronously before returning.
        prefs.edit().putInt(KEY_SORT_TYPE, sort.ordinal()).commit();
    }

    public GroupEditCardSplit(GameBrowserActivity context) {
        super(context);
    }

    @Override
    public void onClaimFocus() {
        super.onClaimFocus();
        // Reset so that a release without a successful update restores the original group.
        mDone = false;

        activity.bindService(new Intent(activity, GamesService.class), this, Context.BIND_AUTO_CREATE);
        IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_CHANGED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so the filter only matches them once this
        // scheme is added.
        f.addDataScheme("package");
        activity.registerReceiver(mPackageListener, f);

        final SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
        mSortSpinner.setSelection(getSortIndex(prefs));

        // The help overlay opens automatically only when the may.run flag is set and it has not
        // been shown before.
        if (prefs.getBoolean("may.run", false) && !prefs.getBoolean(KEY_SHOWN_HELP, false)) {
            Intent i = new Intent(activity, HelpOverlayActivity.class);
            i.putExtra("Help.Overlay", R.layout.help_games2);
            activity.startActivity(i);
            prefs.edit().putBoolean(KEY_SHOWN_HELP, true).commit();
        }
    }

    @Override
    public void onReleaseFocus(boolean pausing) {
        activity.unbindService(this);
        activity.unregisterReceiver(mPackageListener);
        mService = null;
        // A pause keeps the edits in progress; a real release without a completed update puts the
        // original group back.
        if (!pausing && !mDone) {
            // Restore the group
            mGroup.clear();

            // Need to exclude items that have been uninstalled while
            // the dialog was up, once the list of installed games has come.
            for (InstalledGame g : mOriginalGroup) {
                // When no fetch has arrived yet every original game is kept; otherwise only games
                // still installed are restored.
                if (mLatestAllGames == null || mLatestAllGames.contains(g)) {
                    mGroup.add(g);
                }
            }
        }
        mInAdapter.notifyDataSetChanged();
        super.onReleaseFocus(pausing);
    }

    @Override
    public void onServiceConnected(ComponentName cname, IBinder binder) {
        GamesService.GamesBinder b = (GamesService.GamesBinder) binder;
        mService = b.getService();
        mService.getAllGames(mAllGamesHandler);
    }

    @Override
    public void onServiceDisconnected(ComponentName cname) {
        mService = null;
    }

    @Override
    public void setTarget(ArrayList<InstalledGame> target) {
        if (target != null) {
            mGroup = target;
            mOriginalGroup = new ArrayList<InstalledGame>(mGroup);
            if (target.size() > 0) {
                mCancelButton.setVisibility(View.VISIBLE);
            } else {
                mCancelButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the card cannot flip.
        if (!canFlip()) {
            return;
        }
        switch (v.getId()) {
        case R.id.group_edit_info:
            Intent intent = new Intent(activity, HelpOverlayActivity.class);
            intent.putExtra("Help.Overlay", R.layout.help_games2);
            activity.startActivity(intent);
            break;

        case R.id.group_edit_header_button_done:
            // An empty group is rejected with an error dialog instead of being sent to the
            // service.
            if (mGroup.size() > 0) {
                mProgress.showDialog(R.string.updating_group_title, R.string.please_wait);
                mService.updateGroup(mGroup, mGroupUpdateHandler);

                final SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
                // The sort choice is saved only when Done is pressed.
                setSort(prefs, mSort);
            } else {
                showFailureDialog(R.string.error_group_empty, false);
            }
            break;

        case R.id.group_edit_header_button_cancel:
            flipToFront();
            break;

        case R.id.group_edit_item_button:
            // The item button's tag holds its row view, which supplies the game to toggle.
            GroupEditItemView item = (GroupEditItemView) v.getTag();
            toggle(item.getGame());
            break;

        default:
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSort = Sort.values()[position];
        Collections.sort(mGroup, mSort.mCmp);
        mInAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Not used
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // We're doing an animation; don't fight things
        if (mTransitionGame != null)
            return;

        // The header and footer are large spacers; keep them out of view by
        // snapping the list to its first or last game when one shows up.
        if (totalItemCount > 2) {
            ListView lv = (ListView) view;
            if (firstVisibleItem == 0) {
                // exactly at beginning; skip past the header
                lv.setSelectionFromTop(1, 0);
            } else if (firstVisibleItem == 1) {
                // If there's some part of the header in view, eat it!
                View topRow = view.getChildAt(0);
                // The last visible row is checked to tell whether it is a game or the footer
                // spacer.
                View bottomRow = view.getChildAt(visibleItemCount - 1);
                if (!(bottomRow instanceof GroupEditItemView)) {
                    // When bottomRow is not a game, it's the bottom footer.
                    // We already have a footer by definition, so no further
                    // judgement required.
                    return;
                }
                // Pixels of the top row scrolled above the list's top edge.
                int offTop = -topRow.getTop();
                if (offTop == 0) {
                    // We're already good (though in some situations this will
                    // be called before the scroll took effect.
                    return;
                }
                // Distance from the bottom row's top to the list's bottom edge. For example, with
                // a height of 800, offTop of 30 and the bottom row's top at 700, offBottom is 100,
                // so the list snaps to the first game.
                int offBottom = view.getHeight() - bottomRow.getTop();
                if (offTop < offBottom) {
                    // Closer to the start; go to the first game
                    lv.setSelectionFromTop(1, 0);
                } else {
                    // closer to the end
                    lv.setSelectionFromTop(totalItemCount - 1, view.getHeight());
                }
            } else {
                // First visible plus visible count reaching the total means the footer spacer is
                // on screen.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // The footer is visible. If all games fit on screen, move
                    // to the start; otherwise pin the last game to the bottom.
                    if (firstVisibleItem <= visibleItemCount && totalItemCount - 2 < visibleItemCount) {
                        // Move to start
                        lv.setSelectionFromTop(1, 0);
                    } else {
                        lv.setSelectionFromTop(totalItemCount - 1, view.getHeight());
                    }
                } // Else safe
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Not used
    }

    @Override
    public View getView() {
        // The views are built once and reused by later calls.
        if (mRootView == null) {
            mRootView = (ViewGroup) View.inflate(activity, R.layout.group_edit_split, null);
            mListViewOut = (ListView) mRootView.findViewById(R.id.group_edit_list_out);
            mListViewIn = (ListView) mRootView.findViewById(R.id.group_edit_list_in);
            // Add header and footer spacers used by onScroll
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, SPACER_HEIGHT);
            // Each spacer gets its own View because a view can have only one parent, while the
            // layout params object is shared.
            View spacer = new View(activity);
            spacer.setLayoutParams(params);
            mListViewOut.addHeaderView(spacer);
            spacer = new View(activity);
            spacer.setLayoutParams(params);
            mListViewOut.addFooterView(spacer);
            spacer = new View(activity);
            spacer.setLayoutParams(params);
            mListViewIn.addHeaderView(spacer);
            spacer = new View(activity);
            spacer.setLayoutParams(params);
            mListViewIn.addFooterView(spacer);
            // The header and footer are added before setAdapter, which older ListView versions
            // require.
            mListViewOut.setAdapter(mOutAdapter);
            mListViewIn.setAdapter(mInAdapter);
            mListViewOut.setOnScrollListener(this);
            mListViewIn.setOnScrollListener(this);
            mSortSpinner = (Spinner) mRootView.findViewById(R.id.group_edit_sort_spinner);
            // Built from Sort.values(), so spinner positions match enum ordinals.
            SortAdapter sortAdapter = new SortAdapter(activity, R.layout.group_sort_item, Sort.values());
            sortAdapter.setDropDownViewResource(R.layout.group_sort_dialog_item);
            mSortSpinner.setAdapter(sortAdapter);
            mSortSpinner.setOnItemSelectedListener(this);
            mDoneButton = (Button) mRootView.findViewById(R.id.group_edit_header_button_done);
            mDoneButton.setOnClickListener(this);
            mInfoButton = (Button) mRootView.findViewById(R.id.group_edit_info);
            mInfoButton.setOnClickListener(this);
            mCancelButton = (Button) mRootView.findViewById(R.id.group_edit_header_button_cancel);
            mCancelButton.setOnClickListener(this);
            mProgress = new ProgressDialogHandler(activity);
        }

        return mRootView;
    }

    @Override
    public boolean hasMenu() {
        return false;
    }

    /**
     * Moves the game between the group and the excluded list.
     */
    void toggle(InstalledGame game) {
        // Each binary search uses the comparator its list is sorted by. A negative result encodes
        // the insertion point as -(point) - 1. For example, excluded titles [A, C] with game B
        // give j = -2, so B is inserted at index 1.
        int i = Collections.binarySearch(mGroup, game, mSort.mCmp);
        int j = Collections.binarySearch(mExcludedGames, game, InstalledGame.compareTitle);
        // The game moves only when it is found in exactly one list; being in both lists or in
        // neither leaves both lists unchanged.
        if (i >= 0 && j < 0) {
            mGroup.remove(i);
            mExcludedGames.add(-j - 1, game);
        } else if (i < 0 && j >= 0) {
            mGroup.add(-i - 1, game);
            mExcludedGames.remove(j);
        } else {
            return;
        }
        mInAdapter.notifyDataSetChanged();
        mOutAdapter.notifyDataSetChanged();
    }

    public enum Sort {
        /**
         * Declaration order sets both the stored ordinal and the spinner position, so reordering
         * entries changes what saved preferences mean.
         */
        ALPHA(R.string.sort_title, InstalledGame.compareTitle),
        LAUNCHES(R.string.sort_launches, InstalledGame.compareLaunches);

        public final int mResId;
        public final Comparator<InstalledGame> mCmp;

        Sort(int resId, Comparator<InstalledGame> cmp) {
            mResId = resId;
            mCmp = cmp;
        }
    }

    private static class SortAdapter extends ArrayAdapter<Sort> {

        public SortAdapter(Context context, int textViewResourceId, Sort[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);
            if (ret instanceof TextView) {
                ((TextView) ret).setText(getContext().getString(Sort.values()[position].mResId));
            }

            return ret;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View ret = super.getDropDownView(position, convertView, parent);
            if (ret instanceof TextView) {
                ((TextView) ret).setText(getContext().getString(Sort.values()[position].mResId));
            }
            return ret;
        }
    }

    private class OutGamesAdapter extends BaseAdapter {
        /**
         * Binds mExcludedGames; positions here do not count the header spacer, which the ListView
         * adds itself.
         */
        @Override
        public int getCount() {
            // Zero rows until the first all-games fetch has filled the list.
            return mExcludedGames == null ? 0 : mExcludedGames.size();
        }

        @Override
        public Object getItem(int position) {
            return mExcludedGames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each game's mId.
            return mExcludedGames.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupEditItemView ret;
            // While a slaved transition runs, its supplied view fills the destination slot rather
            // than a recycled row.
            if (position == mTransitionOutIndex && mSlavedTransitionOut != null) {
                ret = mSlavedTransitionOut;
            } else {
                if (convertView == null) {
                    ret = (GroupEditItemView) View.inflate(activity, R.layout.group_edit_split_out_item, null);
                    ret.setCard(GroupEditCardSplit.this);
                } else {
                    ret = (GroupEditItemView) convertView;
                }

                InstalledGame g = mExcludedGames.get(position);
                ret.setGame(g, false);
                // When the game is moving out, its newly inserted row here is switched to child 0.
                if (!mTransitioningIn && g == mTransitionGame) {
                    ret.setDisplayedChild(0);
                }
            }

            return ret;
        }
    }

    private class InGamesAdapter extends BaseAdapter {
        /**
         * Binds mGroup in its current sort order; positions do not count the header spacer.
         */
        @Override
        public int getCount() {
            return mGroup == null ? 0 : mGroup.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroup.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mGroup.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupEditItemView ret;
            if (position == mTransitionInIndex && mSlavedTransitionIn != null) {
                ret = mSlavedTransitionIn;
            } else {
                if (convertView == null) {
                    ret = (GroupEditItemView) View.inflate(activity, R.layout.group_edit_split_in_item, null);
                    ret.setCard(GroupEditCardSplit.this);
                } else {
                    ret = (GroupEditItemView) convertView;
                }

                InstalledGame g = mGroup.get(position);
                ret.setGame(g, true);
                // When the game is moving in, its newly inserted row here is switched to child 0.
                if (mTransitioningIn && g == mTransitionGame) {
                    ret.setDisplayedChild(0);
                }
            }

            return ret;
        }
    }

    /**
     * @return true if the previous transition has already completed
     */
    public boolean canTransition() {
        // A single transition runs at a time; mTransitionGame is cleared in endSimpleTransition.
        return mTransitionGame == null;
    }

    public void beginSimpleTransition(GroupEditItemView v) {
        // Touches are swallowed until endSimpleTransition re-enables them. The game is inserted
        // into the destination list but not yet removed from the source, so both lists hold it
        // until the transition ends.
        final InstalledGame game = v.getGame();
        activity.eatAllTouches(true);
        mTransitionGame = game;
        mTransitionInIndex = Collections.binarySearch(mGroup, game, mSort.mCmp);
        mTransitionOutIndex = Collections.binarySearch(mExcludedGames, game, InstalledGame.compareTitle);
        int targetY = v.getTop();
        // The game belongs to the excluded list, so it moves in.
        if (mTransitionInIndex < 0 && mTransitionOutIndex >= 0) {
            // This is the most likely case: the user wouldn't be clicking on
            // the item to ask for a toggle if it weren't _in_ the list.
            mTransitioningIn = true;
            // Converts the negative search result into the insertion index.
            mTransitionInIndex = -mTransitionInIndex - 1;
            mGroup.add(mTransitionInIndex, game);
            // Work around a race condition: invalidating the data set on the
            // ListView
            // will scroll it to the top if any movements (or fling motions) had
            // been
            // queued up before the user's click on the button registered. So
            // dispatch a
            // cancel event to the list so it can clean up.
            haltScroll(mListViewIn);
            mInAdapter.notifyDataSetChanged();
        } else if (mTransitionOutIndex < 0 && mTransitionInIndex >= 0) {
            // Track whether we're moving in or out.
            mTransitioningIn = false;
            mTransitionOutIndex = -mTransitionOutIndex - 1;
            mExcludedGames.add(mTransitionOutIndex, game);
            // See above
            haltScroll(mListViewOut);
            mOutAdapter.notifyDataSetChanged();
        } else {
            // double-invalidation? State sync corruption?
            throw new RuntimeException("Included and excluded games out of sync!");
        }

        // Both lists scroll so the game's row in each sits at the clicked row's height; the +1
        // skips the header spacer.
        mListViewIn.setSelectionFromTop(mTransitionInIndex + 1, targetY);
        mListViewOut.setSelectionFromTop(mTransitionOutIndex + 1, targetY);
    }

    public void endSimpleTransition() {
        // Removes the game from its source list by the index stored at the start, so neither list
        // may change between begin and end.
        if (mTransitioningIn) {
            mExcludedGames.remove(mTransitionOutIndex);
            mOutAdapter.notifyDataSetChanged();
        } else {
            mGroup.remove(mTransitionInIndex);
            mInAdapter.notifyDataSetChanged();
        }

        activity.eatAllTouches(false);
        mTransitionGame = null;
        // Trigger re-scroll in case we had hit an end
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                int firstVisible = mListViewIn.getFirstVisiblePosition();
                int totalVisible = mListViewIn.getLastVisiblePosition() - firstVisible + 1;
                // Adds two for the header and footer spacers, matching the count the ListView
                // reports.
                int totalCount = mGroup.size() + 2;
                onScroll(mListViewIn, firstVisible, totalVisible, totalCount);

                firstVisible = mListViewOut.getFirstVisiblePosition();
                totalVisible = mListViewOut.getLastVisiblePosition() - firstVisible + 1;
                totalCount = mExcludedGames.size() + 2;
                onScroll(mListViewOut, firstVisible, totalVisible, totalCount);
            }
        });
    }

    /**
     * Kicks the transition animation off.
     */
    public void beginSlavedTransition(GroupEditItemView inView, GroupEditItemView outView) {
        final InstalledGame game = inView.getGame();
        mTransitionGame = game;
        mSlavedTransitionIn = inView;
        mSlavedTransitionOut = outView;
        mTransitionInIndex = Collections.binarySearch(mGroup, game, mSort.mCmp);
        mTransitionOutIndex = Collections.binarySearch(mExcludedGames, game, InstalledGame.compareTitle);
        int targetY;
        if (mTransitionInIndex < 0 && mTransitionOutIndex >= 0) {
            // This is the most likely case: the user wouldn't be clicking on
            // the item to ask for a toggle if it weren't _in_ the list.
            targetY = outView.getTop();
            mTransitioningIn = true;
            mTransitionInIndex = -mTransitionInIndex - 1;
            mGroup.add(mTransitionInIndex, game);
            // Work around a race condition: invalidating the data set on the
            // ListView
            // will scroll it to the top if any movements (or fling motions) had
            // been
            // queued up before the user's click on the button registered. So
            // dispatch a
            // cancel event to the list so it can clean up.
            haltScroll(mListViewIn);
            mInAdapter.notifyDataSetChanged();
        } else if (mTransitionOutIndex < 0 && mTransitionInIndex >= 0) {
            // The game is a member of the group and moves out of it.
            targetY = inView.getTop();
            mTransitioningIn = false;
            mTransitionOutIndex = -mTransitionOutIndex - 1;
            mExcludedGames.add(mTransitionOutIndex, game);
            // See above
            haltScroll(mListViewOut);
            mOutAdapter.notifyDataSetChanged();
        } else {
            // double-invalidation? State sync corruption?
            throw new RuntimeException("Included and excluded games out of sync!");
        }

        // The +1 in each position skips the header spacer.
        mListViewIn.setSelectionFromTop(mTransitionInIndex + 1, targetY);
        mListViewOut.setSelectionFromTop(mTransitionOutIndex + 1, targetY);
    }

    /**
     * Clears the slaved views and finishes the transition.
     *
     * @param transitionIn whether the game moved into the group
     */
    public void endSlavedTransition(boolean transitionIn) {
        mTransitioningIn = transitionIn;
        mSlavedTransitionIn = null;
        mSlavedTransitionOut = null;
        endSimpleTransition();
    }

    protected void getAllGamesFailure() {
        // A failed fetch is retried only while no excluded list exists yet and the service is
        // still bound; later failures leave the current list in place.
        if (mExcludedGames == null && mService != null) {
            mService.getAllGames(mAllGamesHandler);
        }
    }

    protected void getAllGamesSuccess(ArrayList<InstalledGame> result) {
        // The set is ordered and de-duplicated by title, so games whose titles compare equal count
        // as one. Removing the group leaves exactly the excluded games, already in title order.
        // Adding the group back afterwards makes mLatestAllGames hold every installed game for the
        // restore check in onReleaseFocus.
        mLatestAllGames = new TreeSet<InstalledGame>(InstalledGame.compareTitle);
        mLatestAllGames.addAll(result);
        for (InstalledGame g : mGroup) {
            mLatestAllGames.remove(g);
        }

        mExcludedGames = new ArrayList<InstalledGame>(mLatestAllGames);
        mLatestAllGames.addAll(mGroup);
        mOutAdapter.notifyDataSetChanged();
        // It's only now we'll have a gamelist
        mListViewOut.setSelectionFromTop(1, 0);
    }

    protected void groupUpdateFailure(Exception e) {
        // The progress dialog is dismissed, and the error dialog shown, while the card stays open
        // so the user can retry.
        mProgress.dismissDialog();
        showFailureDialog(e, true);
    }

    protected void groupUpdateSuccess() {
        mProgress.dismissDialog();
        // mDone is set before flipping, so a later onReleaseFocus keeps the edited group instead
        // of restoring the original.
        mDone = true;
        flipToFront();
    }

    private static void haltScroll(ListView v) {
        // Send a fake down and cancel to stop any running scroll or fling.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent cancel = MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        v.onTouchEvent(down);
        v.onTouchEvent(cancel);
    }
}
