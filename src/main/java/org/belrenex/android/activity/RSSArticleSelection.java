/*
 * Shows the articles of one channel, whose id arrives as the Channel_id extra, and opens the
 * reader for a tapped one. Each resume shows the progress indicator and asks DataProcessor to
 * refresh the channel's article uri, passing the observer. The observer reloads the list from the
 * database both when the content changes and when the refresh reports an error, and each load
 * hides the progress again. Pausing unregisters the observer, so a screen that is not in front is
 * not refilled.
 */
package org.belrenex.android.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import org.belrenex.android.activity.reader.Reader;
import org.belrenex.android.data.DataProcessor;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.Article;
import org.belrenex.android.model.Channel;
import org.belrenex.android.observer.BaseObserver;
import org.belrenex.android.provider.RssContract;
import org.belrenex.android.rss.R;

/**
 * Articles of a channel, newest first, refreshed from the server.
 */
public class RSSArticleSelection extends BaseActivity {

    /**
     * One observer lives as long as the activity, so the same object is registered on resume and
     * unregistered on pause; its Handler is created during construction on the main thread, so
     * callbacks run there.
     */
    private final ArticleObserver articleObserver = new ArticleObserver(new Handler());
    private ArrayAdapter<Article> articleAdapter;
    private Long channelId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_article_selection);
        // A missing extra gives 0, which is then used as the channel id for both the refresh uri
        // and the database lookup.
        channelId = getIntent().getLongExtra("Channel_id", 0L);

        ListView articleListView = (ListView) findViewById(R.id.lvArticleSelectionList);
        articleAdapter = new ArrayAdapter<Article>(this, R.layout.rss_article_selection_row, R.id.tvRssArticleName);
        articleListView.setAdapter(articleAdapter);
        articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Bundle aBundle = new Bundle();
                // The reader receives the article's database id under bookChapterId inside the
                // vocab_bundle extra.
                aBundle.putLong("bookChapterId", articleAdapter.getItem(position).getId());
                final Intent intent = new Intent(getApplication(), Reader.class);
                intent.putExtra("vocab_bundle", aBundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onEvent("Article Selection Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Article Selection Screen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProgress();
        DataProcessor.updateUri(ContentUris.withAppendedId(RssContract.ArticleUris.articleChannelUri, channelId),
                articleObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApplicationContext().getContentResolver().unregisterContentObserver(articleObserver);
    }

    private void loadArticles() {
        // The channel is read from the database on every call, so the list shows whatever the last
        // refresh stored, in the order getArticles returns; a null list leaves the adapter empty.
        List<Article> articles = DatabaseGateway.getResource(Channel.class, channelId).getArticles();
        articleAdapter.clear();
        if (articles != null) {
            articleAdapter.addAll(articles);
        }
        hideProgress();
    }

    private final class ArticleObserver extends BaseObserver {

        public ArticleObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadArticles();
        }

        @Override
        protected void showError(String message) {
            super.showError(message);
            // A failed refresh still loads the stored articles, so the progress ends and cached
            // rows stay visible.
            loadArticles();
        }
    }
}
