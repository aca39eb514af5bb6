/*
 * Lists the channels of one category, whose id arrives in the intent extra "Category_id", and
 * opens RSSArticleSelection for the tapped channel. onResume shows progress and registers
 * ChannelObserver on the channel-by-category URI for that id. When it fires, loadChannels reads
 * the category, sets the title, and either fills ChannelAdapter on the UI thread or shows a
 * failure popup when there are no channels. Rows with icons register one-shot ChannelIconObserver
 * instances that draw the cached icon. These share iconObservers with onStop, which unregisters
 * any still waiting.
 */
package org.belrenex.android.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.data.DataProcessor;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.listener.DataChangeListener;
import org.belrenex.android.model.Category;
import org.belrenex.android.model.Channel;
import org.belrenex.android.provider.RssContract;
import org.belrenex.android.rss.R;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;

public class RSSChannelActivity extends BaseActivity {

    /**
     * Holds the channel observer despite its field name; registered in onResume and unregistered
     * in both onPause and onStop.
     */
    private ChannelObserver categoryObserver = new ChannelObserver(new Handler());
    private List<ContentObserver> iconObservers = new ArrayList<ContentObserver>();
    private List<Channel> channels = new ArrayList<Channel>();
    private ListView channelListView;
    private ArrayAdapter<Channel> channelAdapter;
    /**
     * Read once in onCreate; Bundle.getLong yields 0 when the "Category_id" extra is absent.
     */
    private Long categoryId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent currentIntent = getIntent();
        setContentView(R.layout.rss_channel_selection);

        // initialization
        categoryId = currentIntent.getExtras().getLong("Category_id");
        channelListView = (ListView) findViewById(R.id.lvChannelSelectionList);
        channelListView.setItemsCanFocus(false);

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the tapped channel's id under "Channel_id", along with an empty
                    // vocab_bundle.
                    final Intent intent = new Intent(getApplication(), RSSArticleSelection.class);
                    final Bundle aBundle = new Bundle();
                    intent.putExtra("vocab_bundle", aBundle);
                    intent.putExtra("Channel_id", channelAdapter.getItem(position).getId());
                    startActivity(intent);
                }
        });
        channelAdapter = new ChannelAdapter();
        channelListView.setAdapter(channelAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onEvent("Channel Selection Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Channel Selection Screen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProgress();
        // withAppendedId adds the category id as the last path segment, for example id 7 gives the
        // channel-category URI followed by "/7".
        DataProcessor.observeUri(
                ContentUris.withAppendedId(RssContract.ChannelUris.channelCategoryUri, categoryId),
                categoryObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered on pause, so no reload runs while another activity is in front; onResume
        // registers it again.
        getApplicationContext().getContentResolver().unregisterContentObserver(categoryObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApplicationContext().getContentResolver().unregisterContentObserver(categoryObserver);
        // Drops icon observers whose files have not arrived yet, so none fires after the screen
        // stops.
        for (ContentObserver observer : iconObservers) {
            getApplicationContext().getContentResolver().unregisterContentObserver(observer);
        }
        iconObservers.clear();
    }

    /**
     * Handles a transaction error the same way as a change: by reloading, so the progress
     * indicator is still hidden.
     */
    private final class ChannelObserver extends ContentObserver implements DataChangeListener {
        public ChannelObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            loadChannels();
        }

        @Override
        public void onTransactionError(final String message) {
            loadChannels();
        }

        private void loadChannels() {
            // Looks up the category by the id from the intent; its channel list decides between
            // the list and the failure popup.
            final Category category = DatabaseGateway.getResource(Category.class, categoryId);
            channels = category.getChannels();
            runOnUiThread(new Runnable() {
                public void run() {
                    final TextView categoryNameTitle = (TextView)findViewById(R.id.tvCategoryName);
                    categoryNameTitle.setText(category.getName());
                    // On an empty or null list, only the popup appears; the adapter is left
                    // unchanged, so earlier rows stay visible.
                    if ((channels == null) || (channels.size() == 0)) {
                        AlertDialogs.showPopup(
                                RSSChannelActivity.this,
                                RSSChannelActivity.this.getResources().getString(
                                        R.string.book_loading_failed_popup_tittle),
                                RSSChannelActivity.this.getResources().getString(
                                        R.string.book_loading_failed_popup_content)).show();
                    } else {
                        // Cleared first because every notification delivers the full channel list
                        // again.
                        channelAdapter.clear();
                        for (final Channel channel : channels) {
                            channelAdapter.add(channel);
                        }
                    }
                }
            });
            // Called on the delivering thread right after the view update is posted, not after it
            // completes.
            hideProgress();
        }
    }

    /**
     * Draws a channel icon from FileCache once, when notified. Its null handler means onChange
     * runs on the delivering thread, so drawing is posted to the UI thread and the observer
     * unregisters itself right away.
     */
    private final class ChannelIconObserver extends ContentObserver {

        public ChannelIconObserver(final ImageView viewToFill, final String url) {
            super(null);
            iconView = viewToFill;
            iconUrl = url;
        }

        private ImageView iconView;
        private String iconUrl;

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Skips drawing if the row was recycled for another channel and its tag
                        // now holds a different URL.
                        if (iconUrl.equals(iconView.getTag())) { // the row still shows this channel
                            final FileInputStream icon = FileCache.openCachedFile(iconUrl, getApplicationContext());
                            iconView.setImageBitmap(BitmapFactory.decodeStream(icon));
                            icon.close();
                        }
                    } catch (IOException e) {
                        // A missing cache file is only logged; the observer is still removed from
                        // iconObservers.
                        Logger.error("File not found in cache" + iconUrl);
                    }
                    iconObservers.remove(ChannelIconObserver.this);
                }
            });
            getApplicationContext().getContentResolver()
                    .unregisterContentObserver(this);

        }
    }

    /**
     * Kept as each row's tag so recycled rows reuse their name and icon views.
     */
    private static class ChannelViewHolder {
        TextView nameView;
        ImageView iconView;
    }

    public class ChannelAdapter extends ArrayAdapter<Channel> {
        private LayoutInflater inflater = (LayoutInflater) RSSChannelActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ChannelAdapter() {
            super(getApplicationContext(), R.layout.rss_channel_selection_row);
        }
        

        @Override
        public synchronized View getView(int position, View convertView,
                ViewGroup parent) {

            final Channel channel = getItem(position);
            final String name = channel.getName();
            String iconURL = null;
            if (channel.getIconUrl() != null) {
                iconURL = channel.getIconUrl();
            }

            ChannelViewHolder holder;
            if (convertView == null) {
                holder = new ChannelViewHolder();
                convertView = inflater.inflate(R.layout.rss_channel_selection_row, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvRssChannelName);
                holder.iconView = (ImageView) convertView.findViewById(R.id.ivChannelIcon);
                convertView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) convertView.getTag();
            }

            // Resets the bitmap and tags the view with the current URL, which pending
            // ChannelIconObserver instances compare against before drawing.
            holder.iconView.setImageBitmap(null);
            holder.iconView.setTag(iconURL);
            holder.nameView.setText(name);

            if (iconURL != null) {
                final ChannelIconObserver rssCategoryIconObserver = new ChannelIconObserver(
                        holder.iconView, iconURL);
                iconObservers.add(rssCategoryIconObserver);
                // Each call adds a fresh observer, even for a row already drawn; each one removes
                // itself once it fires.
                DataProcessor.observeFile(iconURL, rssCategoryIconObserver);
            }

            return convertView;
        }
    }

}
