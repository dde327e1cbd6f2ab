/*
 * Stores the user's game group and the featured-game catalog in one SQLite database managed
 * through SQLiteOpenHelper. The entries table holds launchable activities with a display order, an
 * included state and a launch count. getGroup joins entries to the featured table and skips any
 * activity the PackageManager can no longer find. updateGroup, addGameIfUnknown and the install
 * and uninstall helpers rewrite entry rows. The featured table, whose screenshots and videos are
 * keyed by its ROWID, is replaced in bulk by updateFeaturedGames and read back by getFeaturedGames
 * and getFeaturedGameDetails, while onUpgrade steps old schemas forward and clears the saved feed
 * download times.
 */
package com.qualcomm.adrenobrowser.service.games;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.qualcomm.adrenobrowser.service.image.ImageCache;
import com.qualcomm.adrenobrowser.service.image.ImageService;

import java.util.ArrayList;

public class GamesDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ad_br_groups.db";
	/**
	 * Raising this runs onUpgrade with the stored version as oldVersion, so the switch there needs
	 * a case for the previous value; otherwise the default branch drops and recreates the tables.
	 */
	private static final int DATABASE_VERSION = 14;


	// Note that "updated" is a stricter constraint than "installed." The "updated" flag is set up while iterating through the list.
	// "updated" can denote whether an app is no longer in the featured list.
	private static final String FEATURED_TABLE_NAME = "featured";
	/**
	 * ROWID is SQLite's implicit row id: the featured table's primary key is the TEXT package
	 * name, so this is not a declared column, but it is the value screenshot and video rows
	 * reference.
	 */
	private static final String FEATURED_COLUMN_ID = "ROWID";
	private static final String FEATURED_COLUMN_LABEL = "label";
	private static final String FEATURED_COLUMN_DESCRIPTION = "description";
	private static final String FEATURED_COLUMN_PUBLISHER = "publisher";
	private static final String FEATURED_COLUMN_PRICE = "price";
	private static final String FEATURED_COLUMN_RATING = "rating";
	private static final String FEATURED_COLUMN_IMAGE = "image_url";
	private static final String FEATURED_COLUMN_PACKAGE = "package_name";
	private static final String FEATURED_COLUMN_MARKET = "market_url";
	private static final String FEATURED_COLUMN_DATE = "date";
	private static final String FEATURED_COLUMN_PRIORITY = "priority";
	private static final String FEATURED_COLUMN_FLAGS = "flags";
	private static final String FEATURED_COLUMN_PROMOIMAGE = "promoimage";
	/**
	 * updateFeaturedGames sets this to 0 on every row and then to 1 for each package in the
	 * incoming list; rows still at 0 afterwards are deleted along with their media.
	 */
	private static final String FEATURED_COLUMN_UPDATED = "updated";

	// these should be a bitmask.
	private static final int FEATURED_FLAG_ENHANCED = 0x01;
	/**
	 * Bits of the flags column: a value of 3 means enhanced and exclusive, 1 means only enhanced,
	 * and 0 means neither.
	 */
	private static final int FEATURED_FLAG_EXCLUSIVE = 0x02;

	private static final String SCREENSHOT_TABLE_NAME = "screenshots";
	private static final String SCREENSHOT_COLUMN_URL = "image_url";
	/**
	 * Holds the owning featured row's ROWID, not its package name.
	 */
	private static final String SCREENSHOT_COLUMN_PACKAGE_ID = "package_id";

	private static final String VIDEO_TABLE_NAME = "videos";
	private static final String VIDEO_COLUMN_VIDEO_URL = "video_url";
	private static final String VIDEO_COLUMN_STILL_URL = "still_url";
	private static final String VIDEO_COLUMN_PACKAGE_ID = "package_id";


	private static final String ENTRIES_TABLE_NAME = "entries";
	private static final String ENTRIES_COLUMN_ID = "_id";
	private static final String ENTRIES_COLUMN_PACKAGE = "package_name";
	private static final String ENTRIES_COLUMN_CLASS = "class_name";
	private static final String ENTRIES_COLUMN_ORDER = "game_order";
	/**
	 * 1 means the entry is shown in the group, 0 means updateGroup left it out, and -1 means its
	 * package was uninstalled; getGroup reads only rows at 1.
	 */
	private static final String ENTRIES_COLUMN_INCLUDED = "included";
	private static final String ENTRIES_COLUMN_LAUNCH_COUNT = "launch_count";

	/**
	 * Column list for the group query. Each constant's ordinal is its index in query and in the
	 * result cursor, so getGroup reads columns through ordinal() and the constants' order defines
	 * the column order.
	 */
	private enum QueryGroupEntries {
		PACKAGE("entries.package_name"),
		CLASS("entries.class_name"),
		LAUNCH_COUNT("entries.launch_count"),
		ID("entries._id"),
		/**
		 * Comes from the left-joined featured row, so it is NULL for entries whose package is not
		 * featured.
		 */
		FLAGS("featured.flags");

		static final String join = ENTRIES_TABLE_NAME+" LEFT JOIN "+FEATURED_TABLE_NAME+" ON "
				+ENTRIES_TABLE_NAME+"."+ENTRIES_COLUMN_PACKAGE+"="+FEATURED_TABLE_NAME+"."+FEATURED_COLUMN_PACKAGE;
		/**
		 * Filled by the static block below. The enum constants are created before this initializer
		 * and the block run, so values() is already usable there.
		 */
		static final String[] query = new String[QueryGroupEntries.values().length];

		final String name;

		QueryGroupEntries(String colName) {
			name = colName;
		}

		static {
			int i = 0;
			// Puts each column name at its constant's ordinal; for example, CLASS with ordinal 1
			// puts entries.class_name at index 1.
			for (QueryGroupEntries column : values()) query[i++] = column.name;
		}
	}
	/**
	 * Serves both as the group filter in getGroup and as the selection of currently included rows
	 * that updateGroup resets to 0.
	 */
	private static final String QUERY_GROUP_ENTRIES_WHERE = "included=1";
	private static final String QUERY_GROUP_ENTRIES_ORDER = ENTRIES_COLUMN_ORDER;

	// Used for finding out information about an entry before adding it to the darned group again.
	private static final String[] QUERY_GROUP_ENTRY_ID_LAUNCHES = { ENTRIES_COLUMN_ID, ENTRIES_COLUMN_LAUNCH_COUNT };
	/**
	 * Package plus class name identifies one activity row; both arguments must be supplied in that
	 * order.
	 */
	private static final String QUERY_GROUP_SINGLE_ENTRY_WHERE_BY_PACKAGE_CLASS = ENTRIES_COLUMN_PACKAGE+"=? AND "+ENTRIES_COLUMN_CLASS+"=?";
	private static final String QUERY_GROUP_SINGLE_ENTRY_WHERE_BY_ID = ENTRIES_COLUMN_ID+"=?";

	private static final String[] QUERY_FEATURED_GAME_DATE_ID = { FEATURED_COLUMN_DATE, FEATURED_COLUMN_ID };
	private static final String[] QUERY_FEATURED_GAME_FLAGS = { FEATURED_COLUMN_FLAGS };
	/**
	 * Uses the same ordinal-as-column-index pattern, read by getFeaturedGames. Sorting by
	 * ascending priority puts negative-priority rows first; those are the only rows whose promo
	 * image is loaded.
	 */
	private enum QueryAllFeaturedGames {
		LABEL(FEATURED_COLUMN_LABEL),
		PUBLISHER(FEATURED_COLUMN_PUBLISHER),
		PRICE(FEATURED_COLUMN_PRICE),
		RATING(FEATURED_COLUMN_RATING),
		IMAGE_URL(FEATURED_COLUMN_IMAGE),
		PACKAGE(FEATURED_COLUMN_PACKAGE),
		PRIORITY(FEATURED_COLUMN_PRIORITY),
		MARKET_URL(FEATURED_COLUMN_MARKET),
		FLAGS(FEATURED_COLUMN_FLAGS),
		PROMOIMAGE(FEATURED_COLUMN_PROMOIMAGE);

		static final String sort = FEATURED_COLUMN_PRIORITY+" ASC";
		static final String[] query = new String[QueryAllFeaturedGames.values().length];

		final String name;

		QueryAllFeaturedGames(String colName) {
			name = colName;
		}

		static {
			int i = 0;
			for (QueryAllFeaturedGames column : values()) query[i++] = column.name;
		}
	}
	/**
	 * Column set for getFeaturedGameDetails. ID is read back as a string and reused as the key for
	 * screenshot and video lookups.
	 */
	private enum QueryOneFeaturedGame {
		ID(FEATURED_COLUMN_ID),
		DESCRIPTION(FEATURED_COLUMN_DESCRIPTION),
		MARKET_URL(FEATURED_COLUMN_MARKET);

		static final String sort = FEATURED_COLUMN_PRIORITY+" ASC";
		static final String[] query = new String[QueryOneFeaturedGame.values().length];

		final String name;

		QueryOneFeaturedGame(String colName) {
			name = colName;
		}

		static {
			int i = 0;
			for (QueryOneFeaturedGame column : values()) query[i++] = column.name;
		}
	}
	private static final String QUERY_FEATURED_WHERE_BY_PACKAGE = FEATURED_COLUMN_PACKAGE+"=?";
	private static final String QUERY_SCREENSHOT_WHERE = SCREENSHOT_COLUMN_PACKAGE_ID+"=?";
	private static final String QUERY_VIDEO_WHERE = VIDEO_COLUMN_PACKAGE_ID+"=?";
	private static final String[] QUERY_SCREENSHOT = { SCREENSHOT_COLUMN_URL };
	private static final String[] QUERY_VIDEO = { VIDEO_COLUMN_VIDEO_URL, VIDEO_COLUMN_STILL_URL };

	/**
	 * Returns the included entries in game_order. Each entry is resolved through the
	 * PackageManager for its icon, label and a NEW_TASK launch intent. Entries whose activity
	 * cannot be found are skipped but stay in the database. Featured, enhanced and exclusive flags
	 * come from the left-joined flags column.
	 */
	public ArrayList<InstalledGame> getGroup(PackageManager pm) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c;
		ComponentName cname;
		ActivityInfo ai;
		Drawable d;
		CharSequence appLabel;
		String pkg;
		String cls;
		int launches;
		int flags;
		long instId;

		c = db.query(QueryGroupEntries.join, QueryGroupEntries.query, QUERY_GROUP_ENTRIES_WHERE, null, null, null, QUERY_GROUP_ENTRIES_ORDER);
		// The capacity is only a hint, because the list ends up shorter when activities are
		// missing.
		ArrayList<InstalledGame> ret = new ArrayList<InstalledGame>(c.getCount());

		// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop never runs and
		// an empty list is returned.
		c.moveToFirst();
		while (!c.isAfterLast()) {

			// Retrieve info from DB
			pkg = c.getString(QueryGroupEntries.PACKAGE.ordinal());
			cls = c.getString(QueryGroupEntries.CLASS.ordinal());
			launches = c.getInt(QueryGroupEntries.LAUNCH_COUNT.ordinal());
			instId = c.getLong(QueryGroupEntries.ID.ordinal());
			// Integer.MIN_VALUE stands for "no featured row", since stored flags are built only
			// from non-negative bits. For example, NULL leaves the game unfeatured, while 2 makes
			// it featured and exclusive but not enhanced.
			flags = c.isNull(QueryGroupEntries.FLAGS.ordinal()) ? Integer.MIN_VALUE : c.getInt(QueryGroupEntries.FLAGS.ordinal());

			// Generate the rest of the info from the package. See if we're still installed.
			cname = new ComponentName(pkg, cls);
			try {
				// Throws NameNotFoundException when the activity no longer exists, which is how
				// games that are no longer installed are filtered out.
				ai = pm.getActivityInfo(cname, 0);

				d = ai.loadIcon(pm);
				appLabel = ai.loadLabel(pm).toString();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(cname);

				InstalledGame g = new InstalledGame(appLabel, d, pkg, cls, intent, launches, instId);
				if (flags >= 0) { // Not null
					g.mFeatured = true;
					g.mEnhanced = (flags & FEATURED_FLAG_ENHANCED) != 0;
					g.mExclusive = (flags & FEATURED_FLAG_EXCLUSIVE) != 0;
				}

				ret.add(g);
			} catch (PackageManager.NameNotFoundException e) {
				// Not installed, so don't add it
			}

			c.moveToNext();
		}

		c.close();
		return ret;
	}
	/**
	 * Rewrites the group to exactly newGroup, in list order, inside one transaction. Every
	 * included row is first set to 0, then each game is set back to 1 with its list index as
	 * game_order. Games without an id are matched by package and class, reusing the old row and
	 * its launch count, or inserted if no row matches. Each game's featured, enhanced and
	 * exclusive fields are also refreshed from the featured table.
	 */
	public void updateGroup(ArrayList<InstalledGame> newGroup) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {

			// Display sorting and archiving
			int displayOrder = 0;
			ContentValues values = new ContentValues();
			values.put(ENTRIES_COLUMN_INCLUDED, 0);
			// Without this reset, entries missing from newGroup would stay included.
			db.update(ENTRIES_TABLE_NAME, values, QUERY_GROUP_ENTRIES_WHERE, null);
			String[] singleArg = new String[1];
			String[] packageClassArgs = new String[2];
			Cursor c;
			for(InstalledGame g : newGroup) {
				values.clear();
				values.put(ENTRIES_COLUMN_INCLUDED, 1);
				// Order follows list position; for example, the third game gets order 2.
				values.put(ENTRIES_COLUMN_ORDER, displayOrder++);
				// A negative mId marks a game with no known stored row.
				if (g.mId < 0) {
					// Game has no ID yet, so look it up by package and class first.
					// If it was in there at all, "included" should be 0, so get the pre-existing ID.
					packageClassArgs[0] = g.mPackageName;
					packageClassArgs[1] = g.mClassName;
					c = db.query(ENTRIES_TABLE_NAME, QUERY_GROUP_ENTRY_ID_LAUNCHES, QUERY_GROUP_SINGLE_ENTRY_WHERE_BY_PACKAGE_CLASS, packageClassArgs, null, null, null);
					if (c.getCount() == 0) {
						// Totally new. Keep the game's launch count and ensure all fields are filled in.
						values.put(ENTRIES_COLUMN_LAUNCH_COUNT, g.mLaunchCount);
						values.put(ENTRIES_COLUMN_PACKAGE, g.mPackageName);
						values.put(ENTRIES_COLUMN_CLASS, g.mClassName);
						// insert returns the new row id, or -1 on failure, and the result is
						// written back into the game so later calls can update it by id.
						g.mId = db.insert(ENTRIES_TABLE_NAME, null, values);
					} else {
						// Populate details and update the already-existing item we had previously.
						c.moveToFirst();
						// Reads columns by position in QUERY_GROUP_ENTRY_ID_LAUNCHES: 0 is _id and
						// 1 is launch_count. The stored count replaces the game's in-memory count.
						g.mId = c.getInt(0);
						g.mLaunchCount = c.getInt(1);
						// Only included and game_order are written here. If several rows share
						// this package and class, all of them are updated, while the game takes
						// the first row's id.
						db.update(ENTRIES_TABLE_NAME, values, QUERY_GROUP_SINGLE_ENTRY_WHERE_BY_PACKAGE_CLASS, packageClassArgs);
					}
					c.close();
				} else {
					singleArg[0] = Long.toString(g.mId);
					db.update(ENTRIES_TABLE_NAME, values, QUERY_GROUP_SINGLE_ENTRY_WHERE_BY_ID, singleArg);
				}
				
				// Also see if this is an enhanced/exclusive game
				singleArg[0] = g.mPackageName;
				// Matches on package only, so every activity of a featured package is treated as
				// featured.
				c = db.query(FEATURED_TABLE_NAME, QUERY_FEATURED_GAME_FLAGS, QUERY_FEATURED_WHERE_BY_PACKAGE, singleArg, null, null, null);
				if(c.getCount() > 0) {
					// It is a featured game. Use the "flags" column.
					g.mFeatured = true;
					c.moveToFirst();
					int flags = c.getInt(0);
					g.mEnhanced = (flags & FEATURED_FLAG_ENHANCED) != 0;
					g.mExclusive = (flags & FEATURED_FLAG_EXCLUSIVE) != 0;
				} else {
					// Not a featured game. Both flags are false.
					g.mFeatured = false;
					g.mEnhanced = false;
					g.mExclusive = false;
				}
				c.close();
			}

			// If any step throws, endTransaction rolls back, so the reset to 0 at the start never
			// persists on its own.
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Writes the in-memory launch count to the row with the game's id. When the game has no stored
	 * row, nothing matches and nothing changes.
	 */
	public void updateLaunchCount(InstalledGame g) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ENTRIES_COLUMN_LAUNCH_COUNT, g.mLaunchCount);
		db.update(ENTRIES_TABLE_NAME, values, QUERY_GROUP_SINGLE_ENTRY_WHERE_BY_ID, new String[] { Long.toString(g.mId) });
	}
	/**
	 * Appends the activity to the end of the group, with a launch count of 0, only if no row
	 * exists for its package and class in any included state. Games the user removed (0) or whose
	 * package was uninstalled (-1) are therefore not brought back. Returns true and sets mId when
	 * a row is inserted.
	 */
	public boolean addGameIfUnknown(InstalledGame g) {
		SQLiteDatabase db = getWritableDatabase();
		boolean added = false;

		Cursor c = db.query(ENTRIES_TABLE_NAME, QUERY_GROUP_ENTRY_ID_LAUNCHES, QUERY_GROUP_SINGLE_ENTRY_WHERE_BY_PACKAGE_CLASS, new String[] { g.mPackageName, g.mClassName }, null, null, null);
		if (c.getCount() > 0) {
			c.close();
			// The app was already in our database as something we're tracking. Don't add it.
		} else {
			c.close();
			// We don't have it, so add the game and append.
			c = db.query(ENTRIES_TABLE_NAME, QUERY_GROUP_ENTRY_ID_LAUNCHES, QUERY_GROUP_ENTRIES_WHERE, null, null, null, null);
			ContentValues values = new ContentValues();
			values.put(ENTRIES_COLUMN_INCLUDED, 1);
			values.put(ENTRIES_COLUMN_PACKAGE, g.mPackageName);
			values.put(ENTRIES_COLUMN_CLASS, g.mClassName);
			values.put(ENTRIES_COLUMN_LAUNCH_COUNT, 0);
			values.put(ENTRIES_COLUMN_ORDER, c.getCount());
			c.close();
			try {
				// If this throws SQLiteException, added stays false and mId keeps its previous
				// value.
				g.mId = db.insert(ENTRIES_TABLE_NAME, null, values);
				added = true;
			} catch (SQLiteException e) {
				// We didn't add it.
			}
		}

		return added;
	}
	/**
	 * Moves the package's rows from -1 back to 1, keeping their order and launch count, and
	 * returns true if at least one row changed. Rows at 0 stay out of the group.
	 */
	public boolean reAddGameIfUninstalled(String packageName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ENTRIES_COLUMN_INCLUDED, 1);
		int alteredItems = db.update(ENTRIES_TABLE_NAME, values, ENTRIES_COLUMN_PACKAGE+"=? AND "+ENTRIES_COLUMN_INCLUDED+"=-1", new String[] { packageName });
		return alteredItems > 0;
	}
	/**
	 * Marks the package's included rows as -1 instead of deleting them, so reAddGameIfUninstalled
	 * can restore them. Rows already at 0 are left alone and do not count toward the result.
	 */
	public boolean removeUninstalledPackage(String packageName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ENTRIES_COLUMN_INCLUDED, -1);
		int alteredItems = db.update(ENTRIES_TABLE_NAME, values, ENTRIES_COLUMN_PACKAGE+"=? AND "+ENTRIES_COLUMN_INCLUDED+"=1", new String[] { packageName });
		return alteredItems > 0;
	}

	/**
	 * Builds one FeaturedGame per featured row, in ascending priority. Installed packages get
	 * their launch intent with NEW_TASK; other packages get a VIEW intent on the market URL when
	 * that URL is non-empty. Icons come from the local image cache, or, when requestRemote is
	 * true, a precache request is sent to the image service for each missing icon. Returns null
	 * rather than an empty list when the table has no rows.
	 */
	public ArrayList<FeaturedGame> getFeaturedGames(boolean requestRemote) {
		ArrayList<FeaturedGame> ret = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(FEATURED_TABLE_NAME, QueryAllFeaturedGames.query, null, null, null, null, QueryAllFeaturedGames.sort);
		if (c.getCount() != 0) {

			// Build the cache of images
			ImageCache imageCache = new ImageCache(mContext);

			// Create a list of featured games.
			PackageManager pm = mContext.getPackageManager();
			ret = new ArrayList<FeaturedGame>(c.getCount());
			String appPackage;
			Intent launchIntent;
			String marketUrl;
			Bitmap promoImage;
			int priority;
			int flags;
			boolean installed;

			// We re-use the image cache request
			Intent imageCacheRequest = new Intent("com.qualcomm.adrenobrowser.ImageService.PRECACHE_IMAGE");
			
			c.moveToFirst();
			while (!c.isAfterLast()) {

				// Get global info
				appPackage = c.getString(QueryAllFeaturedGames.PACKAGE.ordinal());
				priority = c.getInt(QueryAllFeaturedGames.PRIORITY.ordinal());
				// Promo images are looked up only for negative priorities: priority -1 loads the
				// cached bitmap for the row's promo URL, while priority 3 gives null.
				promoImage = (priority < 0) ? imageCache.get(c.getString(QueryAllFeaturedGames.PROMOIMAGE.ordinal())) : null;

				// Calculate package data if installed
				flags = c.getInt(QueryAllFeaturedGames.FLAGS.ordinal());
				launchIntent = null;
				installed = false;
				try {
					launchIntent = pm.getLaunchIntentForPackage(appPackage);
					// getLaunchIntentForPackage returns null rather than throwing when there is no
					// launcher activity, so null is sent down the same not-installed path.
					if (launchIntent == null) throw new PackageManager.NameNotFoundException(); // Just in case.

					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installed = true;
				} catch (PackageManager.NameNotFoundException e) {
					// Not installed. Install button should launch the store or website.
				}
				
				// Launch market or website if the app isn't already installed
				marketUrl = c.getString(QueryAllFeaturedGames.MARKET_URL.ordinal());
				// launchIntent stays null when the app is not installed and the market URL is
				// empty.
				if (launchIntent == null && marketUrl.length() > 0) {
					try {
						launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
					} catch (Exception e) {
						// A parse failure is only logged, and the game is still added, with a null
						// intent.
						e.printStackTrace();
					}
				}

				// Build the game
				FeaturedGame g = new FeaturedGame(
					c.getString(QueryAllFeaturedGames.LABEL.ordinal()),
					c.getString(QueryAllFeaturedGames.PUBLISHER.ordinal()),
					c.getString(QueryAllFeaturedGames.PRICE.ordinal()),
					c.getInt(QueryAllFeaturedGames.RATING.ordinal()),
					c.getString(QueryAllFeaturedGames.IMAGE_URL.ordinal()),
					c.getString(QueryAllFeaturedGames.PROMOIMAGE.ordinal()),
					promoImage,
					appPackage,
					priority,
					(flags & FEATURED_FLAG_ENHANCED) != 0,
					(flags & FEATURED_FLAG_EXCLUSIVE) != 0,
					launchIntent,
					0L,
					installed
				);

				// Preload
				if (imageCache.contains(g.mIconUrl)) {
					// Only icons that are already cached are attached here; for the others, the
					// request only asks the image service to fetch the icon, and mIcon stays
					// unset.
					g.mIcon = imageCache.get(g.mIconUrl);
				} else if (requestRemote) {
					imageCacheRequest.setData(Uri.parse(g.mIconUrl));
					// The priority is passed as the enum ordinal.
					imageCacheRequest.putExtra("ImageService.priority", ImageService.Priority.CACHE_ICON.ordinal());
					mContext.startService(imageCacheRequest);
				}

				ret.add(g);

				c.moveToNext();
			}
		}

		c.close();
		return ret;
	}
	/**
	 * Adds the description, market link, screenshots and videos to a FeaturedGame. It reads the
	 * featured row by package, then the screenshot and video rows keyed by that row's ROWID. A
	 * FeaturedGameFull is returned as it is, without any query, and null is returned when the
	 * package has no featured row.
	 */
	public FeaturedGameFull getFeaturedGameDetails(FeaturedGame game) {
		if (game instanceof FeaturedGameFull) return (FeaturedGameFull) game;

		SQLiteDatabase db = getReadableDatabase();

		// Cursor for each package
		String description;
		String downloadLink;
		String[] screenshotUrls;
		String[] videoStillUrls;
		String[] videoUrls;
		Cursor c;


		// We also have additional attributes to retrieve.
		String[] whereArgs = { game.mPackageName };
		c = db.query(FEATURED_TABLE_NAME, QueryOneFeaturedGame.query, QUERY_FEATURED_WHERE_BY_PACKAGE, whereArgs, null, null, null);
		if (c.getCount() != 0) {

			// First one is the foreign key to append the screenshots
			c.moveToFirst();
			description = c.getString(QueryOneFeaturedGame.DESCRIPTION.ordinal());
			downloadLink = c.getString(QueryOneFeaturedGame.MARKET_URL.ordinal());
			// The same one-element argument array is reused for the next two queries, now holding
			// the ROWID as text, for example "4".
			whereArgs[0] = c.getString(QueryOneFeaturedGame.ID.ordinal());
			c.close();

			// We can now add the screenshots and videos.
			c = db.query(SCREENSHOT_TABLE_NAME, QUERY_SCREENSHOT, QUERY_SCREENSHOT_WHERE, whereArgs, null, null, null);
			// With no screenshots the array has length 0, and the loop is skipped because
			// isAfterLast is true on an empty cursor.
			screenshotUrls = new String[c.getCount()];
			c.moveToFirst();
			int i1 = 0;
			while (!c.isAfterLast()) {
				screenshotUrls[i1++] = c.getString(0);
				c.moveToNext();
			}
			c.close();

			c = db.query(VIDEO_TABLE_NAME, QUERY_VIDEO, QUERY_VIDEO_WHERE, whereArgs, null, null, null);
			videoUrls = new String[c.getCount()];
			// Both arrays share an index, so the still image at i belongs to the video at i.
			videoStillUrls = new String[c.getCount()];
			c.moveToFirst();
			int i2 = 0;
			while (!c.isAfterLast()) {
				videoUrls[i2] = c.getString(0);
				videoStillUrls[i2++] = c.getString(1);
				c.moveToNext();
			}
			c.close();

			// Create the featured game
			return new FeaturedGameFull(game, description, screenshotUrls, videoStillUrls, videoUrls, downloadLink);

		}

		c.close();
		return null;
	}
	/**
	 * Replaces the featured catalog with fullItems inside one outer transaction. Every row is
	 * first marked updated=0. Each incoming package then marks its row 1 and, unless the stored
	 * date is newer, rewrites its fields, screenshots and videos. At the end every row still at 0
	 * is deleted with its media, so a package missing from fullItems is removed and an empty list
	 * clears the catalog.
	 */
	public void updateFeaturedGames(ArrayList<FeaturedGameFull> fullItems) {
		SQLiteDatabase db = getWritableDatabase();

		long id;
		ContentValues vals = new ContentValues();
		String[] selArgs = new String[1];

		db.beginTransaction();

		try {
			// Each game must prove itself necessary. We assume that anything not updated this time through is NOT necessary.
			vals.put(FEATURED_COLUMN_UPDATED, 0);
			// A null where clause applies the update to every row.
			db.update(FEATURED_TABLE_NAME, vals, null, null);

			Cursor c;
			for (FeaturedGameFull g : fullItems) {

				// Mark as successfully updated.
				vals.clear();
				// vals starts out holding only updated=1, which is all that gets written when the
				// stored copy is newer.
				vals.put(FEATURED_COLUMN_UPDATED, 1);

				// First check the date in the existing list for this entry.
				selArgs[0] = g.mPackageName;
				c = db.query(FEATURED_TABLE_NAME, QUERY_FEATURED_GAME_DATE_ID, QUERY_FEATURED_WHERE_BY_PACKAGE, selArgs, null, null, null);
				boolean add = false;
				if (c.getCount() > 0) {
					c.moveToFirst();
					long date = c.getLong(0);
					// Only an incoming time older than the stored date just keeps the row alive.
					// For example, with a stored date of 200, an incoming 150 keeps the old data,
					// while 200 or 250 rewrites it.
					if (g.mUpdateTime < date) {
						db.update(FEATURED_TABLE_NAME, vals, QUERY_FEATURED_WHERE_BY_PACKAGE, selArgs);
						c.close();
						continue;
					}
					// ROWID of the existing row, needed to replace its screenshots and videos.
					id = c.getLong(1);
				} else {
					// -1 only holds the place until insert below supplies the real id.
					id = -1;
					add = true;
				}
				c.close();

				// so if we've gotten here, the package is either new or at least as new as we thought. Either way, we will save the data we got.
				int flags = 0;
				if (g.mEnhanced) flags |= FEATURED_FLAG_ENHANCED;
				if (g.mExclusive) flags |= FEATURED_FLAG_EXCLUSIVE;

				vals.put(FEATURED_COLUMN_LABEL, g.mName);
				vals.put(FEATURED_COLUMN_DESCRIPTION, g.mDescription);
				vals.put(FEATURED_COLUMN_PUBLISHER, g.mPublisher);
				vals.put(FEATURED_COLUMN_PRICE, g.mPrice);
				vals.put(FEATURED_COLUMN_RATING, g.mRating);
				vals.put(FEATURED_COLUMN_IMAGE, g.mIconUrl);
				vals.put(FEATURED_COLUMN_PACKAGE, g.mPackageName);
				vals.put(FEATURED_COLUMN_MARKET, g.mLink);
				vals.put(FEATURED_COLUMN_DATE, g.mUpdateTime);
				vals.put(FEATURED_COLUMN_PRIORITY, g.mPriority);
				vals.put(FEATURED_COLUMN_FLAGS, flags);
				vals.put(FEATURED_COLUMN_PROMOIMAGE, g.mPromoImageUrl);

				// Nested transaction for one game's rows; in Android's nesting, a nested
				// transaction that ends without success makes the outer one roll back as well.
				db.beginTransaction();
				try {

					if (add) {
						id = db.insert(FEATURED_TABLE_NAME, null, vals);
					} else {
						db.update(FEATURED_TABLE_NAME, vals, QUERY_FEATURED_WHERE_BY_PACKAGE, selArgs);
						// After the featured update, selArgs switches from the package name to the
						// ROWID text for the two deletes; the next loop pass sets it back to a
						// package name.
						selArgs[0] = Long.toString(id);
						db.delete(SCREENSHOT_TABLE_NAME, QUERY_SCREENSHOT_WHERE, selArgs);
						db.delete(VIDEO_TABLE_NAME, QUERY_VIDEO_WHERE, selArgs);
					}

					// Screenshots
					vals.clear();
					vals.put(SCREENSHOT_COLUMN_PACKAGE_ID, id);
					for(String screenshotUrl : g.mScreenshotUrls) {
						vals.put(SCREENSHOT_COLUMN_URL, screenshotUrl);
						db.insert(SCREENSHOT_TABLE_NAME, null, vals);
					}
					// Removing the screenshot URL leaves video rows with only package_id plus
					// their two URLs.
					vals.remove(SCREENSHOT_COLUMN_URL);

					// Videos
					for (int i = 0; i < g.mVideoUrls.length; ++i) {
						vals.put(VIDEO_COLUMN_VIDEO_URL, g.mVideoUrls[i]);
						vals.put(VIDEO_COLUMN_STILL_URL, g.mVideoStillUrls[i]);
						db.insert(VIDEO_TABLE_NAME, null, vals);
					}

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

			}

			// Now remove the ones that we somehow don't need anymore.
			db.delete(SCREENSHOT_TABLE_NAME, SCREENSHOT_COLUMN_PACKAGE_ID+" IN ( SELECT "+FEATURED_COLUMN_ID+" FROM "+FEATURED_TABLE_NAME+" WHERE "+FEATURED_COLUMN_UPDATED+" = 0 )", null);
			db.delete(VIDEO_TABLE_NAME, VIDEO_COLUMN_PACKAGE_ID+" IN ( SELECT "+FEATURED_COLUMN_ID+" FROM "+FEATURED_TABLE_NAME+" WHERE "+FEATURED_COLUMN_UPDATED+" = 0 )", null);
			db.delete(FEATURED_TABLE_NAME, FEATURED_COLUMN_UPDATED+" = 0", null);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Returns true when a featured row exists for the package; any SQLiteException, including a
	 * failure to open the database, yields false.
	 */
	public boolean isFeatured(String packageName) {
		boolean ret = false;

		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(FEATURED_TABLE_NAME, QUERY_FEATURED_GAME_DATE_ID, QUERY_FEATURED_WHERE_BY_PACKAGE, new String[] { packageName }, null, null, null);
			ret = c.getCount() > 0;
			c.close();
		} catch (SQLiteException e) {}

		return ret;
	}

	// Lifecycle
	private Context mContext;
	/**
	 * The constructor is package-private. The context is kept for the PackageManager, the image
	 * cache, the image service and the shared preferences.
	 */
	GamesDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	/**
	 * Creates all four tables at the current schema in one transaction. The featured table has no
	 * integer key column, so screenshots and videos reference its implicit ROWID.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			// entries starts empty; addGameIfUnknown and updateGroup fill it.
			db.execSQL("CREATE TABLE "+ENTRIES_TABLE_NAME+" ("+ENTRIES_COLUMN_ID+" INTEGER PRIMARY KEY, "+ENTRIES_COLUMN_PACKAGE+" TEXT, "+ENTRIES_COLUMN_CLASS+" TEXT, "+ENTRIES_COLUMN_ORDER+" INTEGER, "+ENTRIES_COLUMN_INCLUDED+" INTEGER, "+ENTRIES_COLUMN_LAUNCH_COUNT+" INTEGER);");
			db.execSQL("CREATE TABLE "+FEATURED_TABLE_NAME+" ("+FEATURED_COLUMN_PACKAGE+" TEXT PRIMARY KEY, "+FEATURED_COLUMN_DESCRIPTION+" TEXT, "+FEATURED_COLUMN_PUBLISHER+" TEXT, "+FEATURED_COLUMN_LABEL+" TEXT, "+FEATURED_COLUMN_PRICE+" TEXT, "+FEATURED_COLUMN_RATING+" INTEGER, "+FEATURED_COLUMN_IMAGE+" TEXT, "+FEATURED_COLUMN_MARKET+" TEXT, "+FEATURED_COLUMN_DATE+" INTEGER, "+FEATURED_COLUMN_PRIORITY+" INTEGER, "+FEATURED_COLUMN_FLAGS+" INTEGER, "+FEATURED_COLUMN_PROMOIMAGE+" TEXT, "+FEATURED_COLUMN_UPDATED+" INTEGER);");
			db.execSQL("CREATE TABLE "+SCREENSHOT_TABLE_NAME+" ("+SCREENSHOT_COLUMN_URL+" TEXT, "+SCREENSHOT_COLUMN_PACKAGE_ID+" INTEGER, FOREIGN KEY("+SCREENSHOT_COLUMN_PACKAGE_ID+") REFERENCES "+FEATURED_TABLE_NAME+"("+FEATURED_COLUMN_ID+"));");
			db.execSQL("CREATE TABLE "+VIDEO_TABLE_NAME+" ("+VIDEO_COLUMN_VIDEO_URL+" TEXT PRIMARY KEY, "+VIDEO_COLUMN_STILL_URL+" TEXT, "+VIDEO_COLUMN_PACKAGE_ID+" TEXT, FOREIGN KEY("+VIDEO_COLUMN_PACKAGE_ID+") REFERENCES "+FEATURED_TABLE_NAME+"("+FEATURED_COLUMN_ID+"));");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Each case brings the schema from its version to the next, then falls through to the
	 * following case unless newVersion has been reached, so an upgrade from 9 to 14 runs cases 9
	 * through 13 in order. Any oldVersion without a case drops the tables and calls onCreate.
	 * Everything runs in one transaction, and the feed download keys are removed from preferences
	 * whether or not the upgrade succeeds.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			switch(oldVersion) {
			case 7:
				// Just add the new video table.
				db.execSQL("CREATE TABLE "+VIDEO_TABLE_NAME+" ("+VIDEO_COLUMN_VIDEO_URL+" TEXT PRIMARY KEY, "+VIDEO_COLUMN_STILL_URL+" TEXT, "+FEATURED_COLUMN_PACKAGE+" TEXT, FOREIGN KEY("+FEATURED_COLUMN_PACKAGE+") REFERENCES "+FEATURED_TABLE_NAME+"("+FEATURED_COLUMN_PACKAGE+"));");
				// Breaks only when stopping exactly at version 8; otherwise execution falls
				// through to case 8.
				if (newVersion == 8) break;
			case 8:
				// Add the flags column and set all the flags to 0.
				db.execSQL("ALTER TABLE "+FEATURED_TABLE_NAME+" ADD COLUMN "+FEATURED_COLUMN_FLAGS+" INTEGER;");
				ContentValues vals2 = new ContentValues();
				vals2.put(FEATURED_COLUMN_FLAGS, 0);
				// Existing rows get flags 0 instead of NULL, which reads as neither enhanced nor
				// exclusive.
				db.update(FEATURED_TABLE_NAME, vals2, null, null);
				if (newVersion == 9) break;
			case 9: 
				// Add the promo image column and leave the URLs empty.
				db.execSQL("ALTER TABLE "+FEATURED_TABLE_NAME+" ADD COLUMN "+FEATURED_COLUMN_PROMOIMAGE+" TEXT;");
				ContentValues vals1 = new ContentValues();
				vals1.put(FEATURED_COLUMN_PROMOIMAGE, "");
				// Existing rows get an empty promo URL instead of NULL.
				db.update(FEATURED_TABLE_NAME, vals1, null, null);
				if (newVersion == 10) break;
			case 10: 
				// Add the "updated" column.
				db.execSQL("ALTER TABLE "+FEATURED_TABLE_NAME+" ADD COLUMN "+FEATURED_COLUMN_UPDATED+" INTEGER;");
				if (newVersion == 11) break;
			case 11:
				// Key screenshots and videos by the featured ROWID instead of the package name.
				db.execSQL("CREATE TABLE "+SCREENSHOT_TABLE_NAME+"_tmp ("+SCREENSHOT_COLUMN_URL+" TEXT, "+SCREENSHOT_COLUMN_PACKAGE_ID+" INTEGER, FOREIGN KEY("+SCREENSHOT_COLUMN_PACKAGE_ID+") REFERENCES "+FEATURED_TABLE_NAME+"("+FEATURED_COLUMN_ID+") );");
				db.execSQL("INSERT INTO "+SCREENSHOT_TABLE_NAME+"_tmp ("+SCREENSHOT_COLUMN_URL+", "+SCREENSHOT_COLUMN_PACKAGE_ID+")"
				  +" SELECT "+SCREENSHOT_TABLE_NAME+"."+SCREENSHOT_COLUMN_URL+", "+FEATURED_TABLE_NAME+"."+FEATURED_COLUMN_ID
				  +" FROM "+FEATURED_TABLE_NAME
				  +" INNER JOIN "+SCREENSHOT_TABLE_NAME
				  +" ON "+FEATURED_TABLE_NAME+"."+FEATURED_COLUMN_PACKAGE+" = "+SCREENSHOT_TABLE_NAME+"."+FEATURED_COLUMN_PACKAGE+";");
				// The old table is dropped and the copy renamed into its place, because the key
				// column changes type rather than being added.
				db.execSQL("DROP TABLE "+SCREENSHOT_TABLE_NAME+";");
				db.execSQL("ALTER TABLE "+SCREENSHOT_TABLE_NAME+"_tmp"+" RENAME TO "+SCREENSHOT_TABLE_NAME);
				// Videos get the same rebuild, and the new table has no primary key on video_url.
				db.execSQL("CREATE TABLE "+VIDEO_TABLE_NAME+"_tmp ("+VIDEO_COLUMN_VIDEO_URL+" TEXT, "+VIDEO_COLUMN_STILL_URL+" TEXT, "+VIDEO_COLUMN_PACKAGE_ID+" INTEGER, FOREIGN KEY("+VIDEO_COLUMN_PACKAGE_ID+") REFERENCES "+FEATURED_TABLE_NAME+"("+FEATURED_COLUMN_ID+") );");
				db.execSQL("INSERT INTO "+VIDEO_TABLE_NAME+"_tmp ("+VIDEO_COLUMN_VIDEO_URL+", "+VIDEO_COLUMN_STILL_URL+", "+VIDEO_COLUMN_PACKAGE_ID+")"
				  +" SELECT "+VIDEO_TABLE_NAME+"."+VIDEO_COLUMN_VIDEO_URL+", "+VIDEO_TABLE_NAME+"."+VIDEO_COLUMN_STILL_URL+", "+FEATURED_TABLE_NAME+"."+FEATURED_COLUMN_ID
				  +" FROM "+FEATURED_TABLE_NAME
				  +" INNER JOIN "+VIDEO_TABLE_NAME
				  +" ON "+FEATURED_TABLE_NAME+"."+FEATURED_COLUMN_PACKAGE+" = "+VIDEO_TABLE_NAME+"."+FEATURED_COLUMN_PACKAGE+";");
				db.execSQL("DROP TABLE "+VIDEO_TABLE_NAME+";");
				db.execSQL("ALTER TABLE "+VIDEO_TABLE_NAME+"_tmp"+" RENAME TO "+VIDEO_TABLE_NAME);
				if (newVersion == 12) break;
			case 12:
				// Remove groups and remove "group_id" column from entries list.
				db.execSQL("CREATE TABLE "+ENTRIES_TABLE_NAME+"_tmp ("+ENTRIES_COLUMN_ID+" INTEGER PRIMARY KEY, "+ENTRIES_COLUMN_PACKAGE+" TEXT, "+ENTRIES_COLUMN_CLASS+" TEXT, "+ENTRIES_COLUMN_ORDER+" INTEGER);");
				db.execSQL("INSERT INTO "+ENTRIES_TABLE_NAME+"_tmp ("+ENTRIES_COLUMN_PACKAGE+", "+ENTRIES_COLUMN_CLASS+", "+ENTRIES_COLUMN_ORDER+") "
				  +"SELECT "+ENTRIES_TABLE_NAME+"."+ENTRIES_COLUMN_PACKAGE+", "+ENTRIES_TABLE_NAME+"."+ENTRIES_COLUMN_CLASS+", "+ENTRIES_TABLE_NAME+"."+ENTRIES_COLUMN_ORDER
				  +" FROM groups"
				  +" INNER JOIN "+ENTRIES_TABLE_NAME
				  +" ON groups."+ENTRIES_COLUMN_ID+" = "+ENTRIES_TABLE_NAME+".group_id;");
				db.execSQL("DROP TABLE "+ENTRIES_TABLE_NAME+";");
				db.execSQL("DROP TABLE groups;");
				db.execSQL("ALTER TABLE "+ENTRIES_TABLE_NAME+"_tmp"+" RENAME TO "+ENTRIES_TABLE_NAME+";");
				if (newVersion == 13) break;
			case 13:
				// Just add "included" and "launch_count" columns and fill them in. Others are already fine.
				db.execSQL("ALTER TABLE "+ENTRIES_TABLE_NAME+" ADD COLUMN "+ENTRIES_COLUMN_INCLUDED+" INTEGER;");
				db.execSQL("ALTER TABLE "+ENTRIES_TABLE_NAME+" ADD COLUMN "+ENTRIES_COLUMN_LAUNCH_COUNT+" INTEGER;");
				// Every surviving entry starts included, with zero launches.
				db.execSQL("UPDATE "+ENTRIES_TABLE_NAME+" SET "+ENTRIES_COLUMN_INCLUDED+"=1, "+ENTRIES_COLUMN_LAUNCH_COUNT+"=0;");
				// Version 14 is the last step, so this break ends the chain for every upgrade path
				// that reaches it.
				break;
			default:
				// Recreate everything from the ground up.
				db.execSQL("DROP TABLE IF EXISTS "+ENTRIES_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS "+FEATURED_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS "+SCREENSHOT_TABLE_NAME);
				// onCreate runs its own begin and end inside the transaction already open here.
				onCreate(db);
				break;
			}
			db.setTransactionSuccessful();
		} finally {
			// Clear the download times so that the RSS feed gets downloaded again.
			{
				// This runs in the finally block, so the keys are cleared even when the upgrade
				// throws, and before the transaction ends.
				SharedPreferences settings = mContext.getSharedPreferences("GameBrowserPrefs", Context.MODE_PRIVATE);
				settings.edit()
				        .remove("featured.last_download")
				        .remove("featured.last_good_rss")
				        .commit();
			}

			// Commits only if setTransactionSuccessful was reached; otherwise every schema change
			// above is rolled back.
			db.endTransaction();
		}
	}

}
