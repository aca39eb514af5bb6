package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.belrenex.android.Host;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.Category;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.rss.R;
import org.belrenex.android.util.FileCache;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4 categories, J6 channels, J7 articles. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	private RSSCategorySelection categories;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		categories = Host.signUp();
	}

	private static ListAdapter list(android.app.Activity activity, int id) {
		return ((ListView) activity.findViewById(id)).getAdapter();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void categoriesAreListedWithIconsAndStatistics() throws Exception {
		ListAdapter adapter = list(categories, R.id.lvCategorySelectionList);
		assertEquals("News", ((Category) adapter.getItem(0)).getName());
		// The statistics text of a freshly signed-up user reads 0/0.
		assertEquals("0/0", ((TextView) categories.findViewById(R.id.tvCategoryStatistics3)).getText().toString());
		String icon = ((Category) adapter.getItem(0)).getIconUrl();
		// The category icon must already have been downloaded into the file cache during sign-up.
		assertTrue(icon, new File(FileCache.getFilePath(icon, categories)).length() > 0);

		// a row reused for another category before its icon arrived keeps the icon of the other one
		ListView list = (ListView) categories.findViewById(R.id.lvCategorySelectionList);
		// Deleting the cached file forces a new download, and row 0's view is passed back as the
		// recycled view when building row 1.
		new File(FileCache.getFilePath(icon, categories)).delete();
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		ImageView iconView = (ImageView) row.findViewById(R.id.ivCategoryIcon);
		Drawable science = iconView.getDrawable();
		assertNotNull(science);
		Host.settle();
		// assertSame checks identity: after the queued downloads finish, the image view holds the
		// very same drawable object.
		assertSame(science, iconView.getDrawable());
	}

	@Test
	public void theBannersOpenTheMoreAppsLinkAndTheFacebookShare() throws Exception {
		Host.click(categories, R.id.btnBanner1);
		assertEquals(categories.getString(R.string.more_app_link), nextStarted().getDataString());
		Host.click(categories, R.id.btnBanner2);
		// The shared page address is percent-encoded into the u parameter, so it begins with
		// http%3A%2F%2F.
		assertTrue(nextStarted().getDataString().startsWith("http://www.facebook.com/sharer.php?u=http%3A%2F%2F"));
	}

	@Test
	public void aSingleCachedCategoryOpensItsChannelsStraightAway() throws Exception {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(categories).getWritableDatabase();
		// Removing the category with _id 2 leaves one cached category, and the freshly opened
		// category screen then starts the channel screen on its own.
		db.delete("rss_category", "_id=2", null);
		Host.open(RSSCategorySelection.class, new Intent(categories, RSSCategorySelection.class));
		RSSChannelActivity channels = Host.next(RSSChannelActivity.class);
		assertEquals("News", ((TextView) channels.findViewById(R.id.tvCategoryName)).getText().toString());
	}

	@Test
	public void channelsThenArticlesNewestFirstWithStaleOnesRemoved() throws Exception {
		shadowOf((ListView) categories.findViewById(R.id.lvCategorySelectionList)).performItemClick(0);
		RSSChannelActivity channels = Host.next(RSSChannelActivity.class);
		assertEquals(2, list(channels, R.id.lvChannelSelectionList).getCount());

		SQLiteDatabase db = VocabDatabaseHelper.getInstance(categories).getWritableDatabase();
		ContentValues stale = new ContentValues();
		stale.put("name", "stale");
		// PARENT 11 ties the rows to channel 11, the World channel opened below, and IND sets
		// their index; the served data does not contain them.
		stale.put("PARENT", 11);
		stale.put("IND", 999);
		db.insert("article", null, stale);
		stale.put("name", "locked");
		stale.put("IND", 998);
		// The second row is locked and given id 5000 so that the reader rows inserted next belong
		// to it.
		stale.put("LOCKED", 1);
		stale.put("_id", 5000);
		db.insert("article", null, stale);
		db.execSQL("insert into chapterText (_id) values (5000)"); // the locked one is open in the reader
		db.execSQL("insert into readerDictionary (_id) values (5000)");

		shadowOf((ListView) channels.findViewById(R.id.lvChannelSelectionList)).performItemClick(1); // World
		RSSArticleSelection articles = Host.next(RSSArticleSelection.class);
		ListAdapter adapter = list(articles, R.id.lvArticleSelectionList);
		// Of the two inserted rows only the locked one remains, listed after the two served
		// articles, newest first, and its reader rows are kept.
		assertEquals(3, adapter.getCount());
		assertEquals("Rain in the city", adapter.getItem(0).toString());
		assertEquals("A new bridge over the river", adapter.getItem(1).toString());
		assertEquals("locked", adapter.getItem(2).toString());
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "chapterText", "_id=5000"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "readerDictionary", "_id=5000"));

		shadowOf((ListView) articles.findViewById(R.id.lvArticleSelectionList)).performItemClick(0);
		Intent reader = nextStarted();
		// The reader receives the id of the first stored article of channel 11, which is the first
		// row of the list.
		assertEquals(DatabaseGateway.getResource(org.belrenex.android.model.Channel.class, 11L).getArticles().get(0).getId(),
				(Long) reader.getBundleExtra("vocab_bundle").getLong("bookChapterId"));
	}
}
