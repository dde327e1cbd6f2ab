/*
 * Shows the configured RSS feed names as a multiple-choice list and lets the user switch each feed
 * on or off, stored as one boolean preference per feed URL. activeFeeds holds the working state:
 * onCreate fills it from preferences, row clicks update it, and the adapter reads it when drawing
 * rows. The OK button writes it back and closes the activity. Cancel closes without saving, so any
 * edits are dropped.
 */
package com.qualcomm.adrenobrowser.ui.news;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualcomm.adrenobrowser.R;

/**
 * An activity for selecting which RSS feeds should be used for the news screen.
 *
 */
public class FeedSelectorActivity extends ListActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    private String[] feedNames;
    private String[] feedUrls;
    /**
     * Entry i belongs to feed i of feedNames and feedUrls; the click handler and the adapter share
     * this one array.
     */
    boolean[] activeFeeds;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources res = getResources();
        feedNames = res.getStringArray(R.array.url_rss_name);
        feedUrls = res.getStringArray(R.array.url_rss);
        activeFeeds = new boolean[feedNames.length];

        final ListAdapter adapter = new FeedSelectorAdapter(this,
                android.R.layout.simple_list_item_multiple_choice, feedNames);
        setListAdapter(adapter);
        setContentView(R.layout.news_selector);
        final ListView view = getListView();
        view.setOnItemClickListener(this);
        findViewById(R.id.news_selector_ok).setOnClickListener(this);
        findViewById(R.id.news_selector_cancel).setOnClickListener(this);

        final SharedPreferences prefs = getSharedPreferences("GameBrowserPrefs", MODE_PRIVATE);
        for (int i = 0; i < feedUrls.length; i++) {
            // Each key is the prefix plus the feed URL; a feed with no stored value counts as
            // enabled.
            activeFeeds[i] = prefs.getBoolean("news.feed_enabled." + feedUrls[i], true);
        }
    }

    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // Only checkable rows are toggled, and the new state is copied into activeFeeds so it
        // outlives the row view.
        if (view instanceof Checkable) {
            final Checkable c = (Checkable) view;
            c.toggle();
            activeFeeds[position] = c.isChecked();
        }
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.news_selector_ok: {
                final SharedPreferences prefs = getSharedPreferences("GameBrowserPrefs", MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                for (int i = 0; i < feedUrls.length; i++) {
                    editor.putBoolean("news.feed_enabled." + feedUrls[i], activeFeeds[i]);
                }
                // commit writes synchronously, so the values are saved before finish closes the
                // activity.
                editor.commit();
            }
            // Falls through so that both buttons close the activity.
            case R.id.news_selector_cancel: {
                finish();
                break;
            }
        }
    }

    private class FeedSelectorAdapter extends ArrayAdapter<String> {

        public FeedSelectorAdapter(final Context context, final int textViewResourceId,
                final String[] names) {
            super(context, textViewResourceId, names);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View ret = super.getView(position, convertView, parent);
            if (ret instanceof Checkable) {
                ((Checkable) ret).setChecked(activeFeeds[position]);
            }
            return ret;
        }

    }
}
