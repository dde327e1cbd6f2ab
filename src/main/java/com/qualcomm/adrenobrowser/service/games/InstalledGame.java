/*
 * Holds one installed game's label, icon, package and class names and launch intent, plus a
 * mutable launch count, id and three flags that start false; two shared comparators order games by
 * title or by launch count.
 */
package com.qualcomm.adrenobrowser.service.games;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class InstalledGame {
  final public CharSequence mName;
  final public Drawable mIcon;
  final public String mPackageName;
  final public String mClassName;
  final public Intent mGameIntent;
  public int mLaunchCount;
  public long mId;
  public boolean mFeatured;
  public boolean mEnhanced;
  public boolean mExclusive;

  public InstalledGame(CharSequence name, Drawable icon, String packageName, String className,
      Intent gameIntent, int launchCount, long id) {
    mName = name;
    mIcon = icon;
    mPackageName = packageName;
    mClassName = className;
    mGameIntent = gameIntent;
    mLaunchCount = launchCount;
    mId = id;
    mFeatured = false;
    mEnhanced = false;
    mExclusive = false;
  }

public static final Comparator<InstalledGame> compareTitle = new Comparator<InstalledGame>() {
    @Override
    public int compare(InstalledGame a, InstalledGame b) {
      final String k1 = a.mName.toString();
      final String k2 = b.mName.toString();
      // Titles compare ignoring case, and package then class name break ties between equal titles.
      int cmp = k1.compareToIgnoreCase(k2);
      if(cmp == 0) {
        cmp = a.mPackageName.compareTo(b.mPackageName);
        if(cmp == 0) {
          cmp = a.mClassName.compareTo(b.mClassName);
        }
      }
      return cmp;
    }
};

public static final Comparator<InstalledGame> compareLaunches = new Comparator<InstalledGame>() {
  @Override
  public int compare(InstalledGame a, InstalledGame b) {
    // Larger launch counts sort first: with a at 5 and b at 2 the result is 2 - 5 = -3, so a comes
    // first; equal counts fall back to title order.
    return b.mLaunchCount == a.mLaunchCount
         ? compareTitle.compare(a, b)
         : b.mLaunchCount - a.mLaunchCount;
  }
};
}
