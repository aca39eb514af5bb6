/*
 * Sets the counter of fetched free articles to the free limit before the first article opens, so
 * the reader opens already past the limit. The tests then check the limitation popup and the
 * effect of the market's answer on the page. page() returns the reader's centre web view; whether
 * it has loaded HTML shows whether the article text was displayed.
 */
package org.belrenex.android.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import org.belrenex.android.Host;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.rss.R;
import org.belrenex.android.util.license.LimitationChecker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: the free-version limit and the purchase of the full version. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private Reader reader;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// The limit is read from the integer resource, so the counter equals it whatever its value
		// is.
		int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.free_article_limit);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("freeArticlesFetched", limit).commit();
		reader = Host.openFirstArticle();
	}

	private WebView page() {
		return ((WebViewChangerControl) reader.findViewById(R.id.reader_text)).getCenterView();
	}

	@Test
	public void pastTheLimitTheReaderOffersThePurchaseAndShowsNoText() throws Exception {
		assertEquals(reader.getString(R.string.reader_limitation_popup_tittle),
				((TextView) Host.dialog().findViewById(R.id.tvPopupTitle)).getText().toString());
		// A null here means the reader never called loadDataWithBaseURL, so no article text was
		// loaded.
		assertNull(shadowOf(page()).getLastLoadDataWithBaseURL());
		// the text's transaction failed once, for the limit
		assertEquals("LimitationError", DatabaseUtils.stringForQuery(VocabDatabaseHelper.getInstance(reader).getReadableDatabase(),
				"select group_concat(msg) from web_transaction where state=1", null));

		Host.clickInDialog(R.id.btnPlainOk); // the market answers unpaid
		// With no product marked purchased, the limit stays in force and the page stays empty
		// after the popup is confirmed.
		assertFalse(LimitationChecker.isPurchased(reader));
		assertFalse(LimitationChecker.isAllowed(reader));
		assertNull(shadowOf(page()).getLastLoadDataWithBaseURL());
	}

	@Test
	public void aPurchaseLiftsTheLimitAndTheTextIsShown() throws Exception {
		// The full-version product is marked purchased before the popup is confirmed, so the same
		// OK lifts the limit and the article text, with its "Rain" span, is loaded.
		MarketBillingService.setPurchased(reader.getString(R.string.full_version_product_id));
		Host.clickInDialog(R.id.btnPlainOk);
		assertTrue(LimitationChecker.isPurchased(reader));
		assertTrue(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains(">Rain</span>"));
	}
}
