/*
 * Holds one parsed news item, its feed index and its image URL. Two entries are equal when their
 * guids are equal, and the hash code also comes from the guid. The natural order puts newer
 * entries first.
 */
package com.qualcomm.adrenobrowser.service.news;

import android.graphics.Bitmap;

public class RSSEntry implements Comparable<RSSEntry> {

    public String m_sTitle;
    public String m_sLink;
    public String m_sGuid;
    public long m_lTime;
    public int m_iFeedIndex;
    public String m_sImageUrl;
    public Bitmap m_image;

    @Override
    public boolean equals(Object o) {
        if (o instanceof RSSEntry) {
            return m_sGuid.equals(((RSSEntry) o).m_sGuid);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return m_sGuid.hashCode();
    }

    @Override
    public int compareTo(RSSEntry another) {
        // Descending by time: an entry at time 200 sorts before one at time 100, and equal times
        // compare as 0.
        return m_lTime > another.m_lTime ? -1 : (m_lTime < another.m_lTime ? 1 : 0);
    }
}
