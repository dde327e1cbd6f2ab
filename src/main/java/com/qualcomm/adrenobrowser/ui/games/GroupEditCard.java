/*
 * Lets the user choose which installed games belong to a group and in what order, then saves the
 * result through GamesService. Gaining focus binds the service and listens for package changes.
 * Each connection or package event fetches all games and rebuilds the list adapter, which edits
 * the shared group list in place. Done checks that the group is not empty, shows a progress dialog
 * and passes the list to updateGroup. Cancel rebuilds the group from the snapshot taken in
 * setTarget, and releasing focus undoes the binding and the receiver.
 */
package com.qualcomm.adrenobrowser.ui.games;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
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
import com.qualcomm.adrenobrowser.ui.registration.GroupEntrySelector;
import com.qualcomm.adrenobrowser.ui.view.ProgressDialogHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

public class GroupEditCard extends Card<ArrayList<InstalledGame>> implements View.OnClickListener, ServiceConnection {
	private static final String TAG = GroupEditCard.class.getSimpleName();
	
	/**
	 * Preferences flag set once the help overlay has been shown automatically, so onClaimFocus
	 * shows it no more than once.
	 */
	public static final String KEY_SHOWN_HELP = "edit.didhelp";

	private ProgressDialogHandler progressDialog;
	private ArrayList<InstalledGame> updatedGroup;
	protected Button doneButton, cancelButton;
	
	protected ViewGroup mView;
	private ListView mListView;
	private Spinner mSortSpinner;
	private Button mInfoButton;
	protected TextView mTitle;
	private GamesService gamesService;

	/**
	 * The list being edited; the adapter inserts, removes and reorders entries here directly, so
	 * persistGroup sends whatever the adapter left in it.
	 */
	private ArrayList<InstalledGame> group;
	/**
	 * Copy of the group as given to setTarget, used by Cancel to restore membership.
	 */
	private ArrayList<InstalledGame> originalMembers;
	protected GroupEditorAdapter mAdapter;
	/**
	 * Games from the latest fetch, ordered and matched by title; Cancel keeps only those original
	 * members still found here.
	 */
	protected TreeSet<InstalledGame> mLatestAllGames;
	
	private SuccessAndFailureHandler<ArrayList<InstalledGame>> updateGroupHandler;
	private final BroadcastReceiver mPackageListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A removal flagged EXTRA_REPLACING is one half of a package update, and the matching
			// add broadcast triggers the refresh instead.
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
					&&
					intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) 
			{
				//Replacing
			} else {
				// gamesService is null before the connection arrives and after onReleaseFocus; the
				// refetch ends in setupGroupList, which replaces the adapter.
				if (gamesService != null) {
					gamesService.getAllGames(mAllGamesListener);
				}
			}
		}
	};
	
	private final SuccessAndFailureHandler<ArrayList<InstalledGame>> mAllGamesListener = new SuccessAndFailureHandler<ArrayList<InstalledGame>>() {
		@Override public void failure(final Exception e) {
		}
		@Override public void success(ArrayList<InstalledGame> allGames) {
			setupGroupList(allGames);
		}
	};
	
	public GroupEditCard(GameBrowserActivity context) {
		super(context);
	}
	
	
	
	protected void persistGroup()
	{
		if(validateGroup(group))
		{
			progressDialog.showDialog(R.string.updating_group_title,
					R.string.please_wait, updateGroupHandler);

			// The handler built in setupSpecialHandlers reports the outcome: success flips the
			// card to the front, and failure re-enables the buttons and shows the error.
			gamesService.updateGroup(group,
					updateGroupHandler);
			
			// The chosen sort order is saved together with the group, once the list that
			// chooses it has come.
			SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
			if (mAdapter != null)
				GroupEditCardSplit.setSort(prefs, mAdapter.mSort);
		}
		else{
			// onClick disabled both buttons before calling here, and validateGroup has already
			// shown its error, so the buttons must come back for another try.
			doneButton.setEnabled(true);
			cancelButton.setEnabled(true);
		}
	}
	
	protected void setupGroupList(ArrayList<InstalledGame> allGames) {
		// A fresh adapter is built for every fetch, but it works on the same group list, so edits
		// made so far are kept; its constructor drops members that are no longer installed.
		mAdapter = new GroupEditorAdapter(activity, mListView, group, allGames, mSortSpinner);
		mSortSpinner.setOnItemSelectedListener(mAdapter);
		mListView.setAdapter(mAdapter);
		
		// The title comparator makes contains match by title, the same key the adapter uses to
		// find games.
		mLatestAllGames = new TreeSet<InstalledGame>(InstalledGame.compareTitle);
		mLatestAllGames.addAll(allGames);
	}

	@Override
	public void onClaimFocus() {
		enableButtons();
		// Binding finishes asynchronously in onServiceConnected, which fetches the games; until
		// then the list has no adapter.
		Intent i = new Intent(activity, GamesService.class);
		activity.bindService(i, this, Context.BIND_AUTO_CREATE);
		IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		f.addAction(Intent.ACTION_PACKAGE_CHANGED);
		f.addAction(Intent.ACTION_PACKAGE_REMOVED);
		f.addDataScheme("package");
		activity.registerReceiver(mPackageListener, f);
		super.onClaimFocus();
		
		SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
		// The overlay opens on its own only once may.run is set and only the first time; commit
		// writes the flag before returning.
		if(prefs.getBoolean("may.run", false) && !prefs.getBoolean(KEY_SHOWN_HELP, false)) {
			// Reuses the service intent by switching its target class to the overlay.
			i.setClass(activity, HelpOverlayActivity.class);
			i.putExtra("Help.Overlay", R.layout.help_games2);
			activity.startActivity(i);
			prefs.edit().putBoolean(KEY_SHOWN_HELP, true).commit();
		}
	}
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		GamesService.GamesBinder b = (GamesService.GamesBinder) service;
		gamesService = b.getService();
		gamesService.getAllGames(mAllGamesListener);
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
	}

	@Override
	public void onReleaseFocus(boolean pausing) {
		// Undoes the bind and the receiver from onClaimFocus, so focus gains and releases must
		// pair up; unregistering a receiver that is not registered throws.
		activity.unbindService(this);
		activity.unregisterReceiver(mPackageListener);
		// Clearing the reference stops late package broadcasts from calling the unbound service.
		gamesService = null;
		super.onReleaseFocus(pausing);
	}

	@Override
	protected void failureDialogDismissed(boolean canceled) {
		// When the failure dialog reports canceled, the card flips back to the front; otherwise it
		// stays open for more editing.
		if (canceled) {
			flipToFront();
		}
	}

	@Override
	public void setTarget(ArrayList<InstalledGame> target) {
		if (target != null) {
			group = target;
			// Snapshot taken before any edit, because the adapter changes group in place.
			originalMembers = new ArrayList<InstalledGame>(group);
			// A new, empty group has nothing to restore, so Cancel is hidden.
			cancelButton.setVisibility(group.size() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View getView() {
		if (mView == null) {
			mView = (ViewGroup) View.inflate(activity, R.layout.group_edit, null);
			mListView = (ListView) mView.findViewById(R.id.group_edit_list);
			mListView.setItemsCanFocus(true);
			
			mSortSpinner = (Spinner) View.inflate(activity, R.layout.group_sort_spinner, null);
			// Each item shows the string from its Sort's mResId rather than the enum's toString
			// text.
			ArrayAdapter<GroupEditCardSplit.Sort> sortAdapter = new ArrayAdapter<GroupEditCardSplit.Sort>(activity, R.layout.group_sort_item, GroupEditCardSplit.Sort.values()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final View ret = super.getView(position, convertView, parent);
					if (ret instanceof TextView) {
						((TextView) ret).setText(getContext().getString(GroupEditCardSplit.Sort.values()[position].mResId));
					}
					return ret;
				}
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					final View ret = super.getDropDownView(position, convertView, parent);
					if (ret instanceof TextView) {
						((TextView) ret).setText(getContext().getString(GroupEditCardSplit.Sort.values()[position].mResId));
					}
					return ret;
				}
			};
			sortAdapter.setDropDownViewResource(R.layout.group_sort_dialog_item);
			mSortSpinner.setAdapter(sortAdapter);
			SharedPreferences prefs = activity.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
			// Restores the saved sort before any adapter exists, because the adapter reads its
			// starting order from the spinner's selected item.
			mSortSpinner.setSelection(GroupEditCardSplit.getSortIndex(prefs));
			
			// The spinner becomes a list header so it scrolls with the games; this runs before
			// setupGroupList gives the list its adapter.
			mListView.addHeaderView(mSortSpinner);
			
			mInfoButton = (Button) mView.findViewById(R.id.group_edit_info);
			mInfoButton.setOnClickListener(this);

			ViewGroup cardHeader = (ViewGroup) mView.findViewById(R.id.group_edit_header);
			// Tints the header background by multiplying it with the theme white.
			cardHeader.getBackground().setColorFilter(activity.getResources().getColor(R.color.generic_theme_white), PorterDuff.Mode.MULTIPLY);

			doneButton = (Button) cardHeader.findViewById(R.id.group_edit_header_button_done);
			doneButton.setOnClickListener(this);

			cancelButton = (Button) cardHeader.findViewById(R.id.group_edit_header_button_cancel);
			cancelButton.setOnClickListener(this);

			mTitle = (TextView) cardHeader.findViewById(R.id.group_edit_header_title);

			progressDialog = new ProgressDialogHandler(activity);
			setupSpecialHandlers();
			// Hides Cancel for an empty group, as setTarget does.
			if(group!=null && group.size()==0)
				cancelButton.setVisibility(View.GONE);
		}
		return mView;
	}

	protected void setupSpecialHandlers() {
		updateGroupHandler = new SuccessAndFailureHandler<ArrayList<InstalledGame>>() {
			@Override
			public void failure(Exception e) {
				Log.e(TAG, "Update Group Handler " + e.getMessage());
				dismissProgressDialog();
				enableButtons();
				resetUpdatedGroup();
				showFailureDialog(e, true);
			}

			@Override
			public void success(ArrayList<InstalledGame> t) {
				Log.d(TAG, "Update Group Success");
				dismissProgressDialog();
				flipToFront(); //dont enable buttons
				resetUpdatedGroup();
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (canFlip()) {
			switch (v.getId()) {
			case R.id.group_edit_info:
				Intent intent=new Intent(activity,HelpOverlayActivity.class);
				intent.putExtra("Help.Overlay", R.layout.help_games2);
				activity.startActivity(intent);
				break;
			case R.id.group_edit_header_button_done:
				// The buttons stay disabled until the save fails or validation rejects the group;
				// a successful save leaves them off.
				disableButtons();
				Log.d(TAG, "Group Edit Done Button Clicked");
				hideKeyboard();
				persistGroup();
				break;
			case R.id.group_edit_header_button_cancel: {
				// Without an adapter the games have not been fetched, so there is no title set to
				// filter against and Cancel does nothing.
				if (mAdapter != null) {
					if (canFlip()) {
						disableButtons();
						flipToFront();
						
						// Rebuilds the group in place from the snapshot and drops games
						// uninstalled since; for example, originals A, B and C with B gone give A
						// and C.
						group.clear();
						for (int i = 0; i < originalMembers.size(); ++i)
						{
							final InstalledGame g = originalMembers.get(i);
							if (mLatestAllGames.contains(g)) {
								group.add(g);
							}
						}
						mAdapter.onCancel();
					}
				}
				break;
			}
			}
		}
	}

	protected void dismissProgressDialog() {
		progressDialog.dismissDialog();
	}

	protected boolean validateGroup(ArrayList<InstalledGame> members) {
		boolean ret = true;
		// An empty group is rejected and an error dialog is shown.
		if (members.size() < 1) {
			ret = false;
			showFailureDialog(R.string.error_group_empty, false);
		}
		return ret;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	protected void disableButtons() {
		if (doneButton != null) {
			doneButton.setEnabled(false);
		}
		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}
	}

	protected void enableButtons() {
		if (doneButton != null) {
			doneButton.setEnabled(true);
		}
		if (cancelButton != null) {
			cancelButton.setEnabled(true);
		}
	}

	private void setUpdatedGroup(ArrayList<InstalledGame> updatedGroup) {
		this.updatedGroup = updatedGroup;
	}

	private void resetUpdatedGroup() {
		setUpdatedGroup(null);
	}
	
	/**
	 * Shows the group and every installed game in one list. Row 0 is the current divider, rows 1
	 * to n are the n members, row n+1 is the more divider, and each later row maps to one
	 * title-sorted game. Games already in the group keep a hidden row in the lower part, so
	 * positions stay fixed. For example, 2 members among 5 games give a count of 9, and row 4 maps
	 * to game 0.
	 */
	private static class GroupEditorAdapter extends BaseAdapter implements GroupEntrySelector.Listener, AdapterView.OnItemSelectedListener {
		private static final long VIBRATE_LENGTH = 50;
		
		private final Context mContext;
		private final ListView mListView;
		private final ArrayList<InstalledGame> mAllApps;
		private final ArrayList<InstalledGame> mIncludedApps;
		/**
		 * mIncludedFlags[i] is true when mAllApps.get(i) is in the group; indexes follow the title
		 * order of mAllApps.
		 */
		private final boolean[] mIncludedFlags;
		private final Vibrator mVibrator;
		private final int mHighlightColor;
		GroupEditCardSplit.Sort mSort;
		/**
		 * The game last moved into or within the group, drawn in the highlight colour.
		 */
		private InstalledGame mLastMoved;
		private enum ViewTypes {
			DIVIDER,
			GAME_LINE,
			NULL_LINE,
		}
		public GroupEditorAdapter(final Context context, final ListView listView, final ArrayList<InstalledGame> games, final ArrayList<InstalledGame> allGames, final Spinner sortSpinner) {
			mContext = context;
			mListView = listView;
			mAllApps = new ArrayList<InstalledGame>(allGames);
			mIncludedApps = games;
			mIncludedFlags = new boolean[allGames.size()];
			mSort = (GroupEditCardSplit.Sort) sortSpinner.getSelectedItem();
			mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			mHighlightColor = context.getResources().getColor(R.color.movedItemHighlight);
			
			final TreeSet<InstalledGame> missingGames = new TreeSet<InstalledGame>(InstalledGame.compareTitle);
			// Sorting by title lets binarySearch find each member's flag index.
			Collections.sort(mAllApps, InstalledGame.compareTitle);
			for (final InstalledGame g : games) {
				final int i = Collections.binarySearch(mAllApps, g, InstalledGame.compareTitle);
				if (i >= 0) {
					mIncludedFlags[i] = true;
				} else {
					missingGames.add(g);
				}
			}
			// Members missing from the installed games are removed from the caller's list itself,
			// not only from this view.
			games.removeAll(missingGames);
		}
		@Override
		public int getCount() {
			return mIncludedApps.size() + mAllApps.size() + 2; //+1 for the top bar, plus one for the "more" bar
		}
		@Override
		public int getItemViewType(final int position) {
			if (position == 0 || position == mIncludedApps.size() + 1) {
				return ViewTypes.DIVIDER.ordinal();
			} else if (position <= mIncludedApps.size()) {
				return ViewTypes.GAME_LINE.ordinal();
			} else {
				// Subtracting the members and both dividers gives the index into mAllApps.
				final int excludedPosition = position - mIncludedApps.size() - 2;
				if (mIncludedFlags[excludedPosition]) {
					return ViewTypes.NULL_LINE.ordinal();
				} else {
					return ViewTypes.GAME_LINE.ordinal();
				}
			}
		}
		@Override
		public int getViewTypeCount() {
			return ViewTypes.values().length;
		}
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		@Override
		public boolean isEnabled(final int position) {
			// No row is selectable as a list item; changes come through the GroupEntrySelector
			// listener instead.
			return false;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public Object getItem(final int position) {
			final int size = mIncludedApps.size();
			if (position == 0 || position == size + 1) {
				return null;
			} else if (position <= size) {
				return mIncludedApps.get(position - 1);
			} else {
				final int excludedPosition = position - size - 2;
				if (mIncludedFlags[excludedPosition]) {
					return null;
				} else {
					return mAllApps.get(excludedPosition);
				}
			}
		}
		@Override
		public long getItemId(final int position) {
			final Object o = getItem(position);
			if (o == null || !(o instanceof InstalledGame)) {
				// Dividers and hidden rows report -1.
				return -1;
			} else {
				return ((InstalledGame) o).mId;
			}
		}
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			if (position == 0) {
				final View ret;
				// Both dividers share one layout, so the label that does not belong to this
				// divider is always hidden.
				if (convertView != null) {
					ret = convertView;
					ret.findViewById(R.id.label_current).setVisibility(View.VISIBLE);
				} else {
					ret = View.inflate(mContext, R.layout.group_entry_divider, null);
				}
				ret.findViewById(R.id.label_more).setVisibility(View.INVISIBLE);
				return ret;
			} else if (position == mIncludedApps.size() + 1) {
				final View ret;
				if (convertView != null) {
					ret = convertView;
					ret.findViewById(R.id.label_more).setVisibility(View.VISIBLE);
				} else {
					ret = View.inflate(mContext, R.layout.group_entry_divider, null);
				}
				ret.findViewById(R.id.label_current).setVisibility(View.INVISIBLE);
				return ret;
			} else {
				final Object obj = getItem(position);
				final View ret;
				if (obj == null) {
					if (convertView != null) {
						ret = convertView;
					} else {
						// The hidden row of an included game is a one-pixel, GONE view, so it
						// takes no visible space.
						ret = new View(mContext);
						ret.setLayoutParams(new AbsListView.LayoutParams(0, 1));
						ret.setVisibility(View.GONE);
					}
				} else {
					final InstalledGame game = (InstalledGame) obj;
					final GroupEntrySelector selector;
					if (convertView != null && convertView instanceof GroupEntrySelector) {
						selector = (GroupEntrySelector) convertView;
					} else {
						selector = (GroupEntrySelector) View.inflate(mContext, R.layout.group_entry_selector, null);
					}
					if (position <= mIncludedApps.size() && game == mLastMoved) {
						selector.setBackgroundColor(mHighlightColor);
					} else {
						selector.setBackgroundDrawable(null);
					}
					// For group rows, position - 1 is the member's index in mIncludedApps.
					selector.setGame(game, position - 1);
					selector.setChosen(position <= mIncludedApps.size());
					selector.setListener(this);
					selector.setCanMoveUp(false);
					selector.setCanMoveDown(false);
					ret = selector;
				}
				return ret;
			}
		}
		@Override
		public void in(final InstalledGame game) {
			final int i = Collections.binarySearch(mAllApps, game, InstalledGame.compareTitle);
			if (i >= 0 && !mIncludedFlags[i]) {
				// Inserts at the place the current sort implies, since binarySearch returns
				// -(insertion point) - 1; for example, j = -3 puts the game at index 2. A game
				// that compares equal to a member under this sort is not added.
				final int j = Collections.binarySearch(mIncludedApps, game, mSort.mCmp);
				if (j < 0) {
					mIncludedApps.add(-j - 1, game);
					mIncludedFlags[i] = true;
					mLastMoved = game;
					notifyDataSetChanged();
					mVibrator.vibrate(VIBRATE_LENGTH);
				}
			}
		}
		@Override
		public void out(final InstalledGame game, final int position) {
			// position is taken as the member's index in mIncludedApps.
			final int i = Collections.binarySearch(mAllApps, game, InstalledGame.compareTitle);
			if (i >= 0 && mIncludedFlags[i]) {
				mIncludedApps.remove(position);
				mIncludedFlags[i] = false;
				mLastMoved = null;
				notifyDataSetChanged();
				mVibrator.vibrate(VIBRATE_LENGTH);
			}
		}
		@Override
		public void up(final InstalledGame game, int position, int offset) {
			// Swaps only while the game is still at that index, so a stale row cannot swap the
			// wrong pair.
			if (game == mIncludedApps.get(position)) {
				mIncludedApps.set(position, mIncludedApps.get(position - 1));
				mIncludedApps.set(position - 1, game);
				notifyDataSetChanged();
				mVibrator.vibrate(VIBRATE_LENGTH);
				mListView.setSelectionFromTop(position, offset);
				mLastMoved = game;
			}
		}
		@Override
		public void down(final InstalledGame game, int position, int offset) {
			if (game == mIncludedApps.get(position)) {
				mIncludedApps.set(position, mIncludedApps.get(position + 1));
				mIncludedApps.set(position + 1, game);
				notifyDataSetChanged();
				mVibrator.vibrate(VIBRATE_LENGTH);
				mListView.setSelectionFromTop(position + 2, offset);
				mLastMoved = game;
			}
		}
		public void onCancel() {
			mAllApps.clear();
			mAllApps.addAll(mIncludedApps);
			for (int i = 0; i < mIncludedApps.size(); ++i) {
				mIncludedFlags[i] = true;
			}
			mLastMoved = null;
			notifyDataSetChanged();
		}
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// A new sort reorders the current members, and later inserts through in rely on this
			// order.
			mSort = (GroupEditCardSplit.Sort) parent.getSelectedItem();
			Collections.sort(mIncludedApps, mSort.mCmp);
			notifyDataSetChanged();
		}
		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			//Do nothing...
		}
	}
}
