package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.belrenex.android.Host;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.rss.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J1 start, J2 dictionary selection, J3 terms. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void startsOnTheDictionaryList() throws Exception {
		Host.launch();
		SelectDictionaryActivity select = Host.next(SelectDictionaryActivity.class);
		assertTrue(select.getIntent().getBundleExtra("vocab_bundle").getBoolean("isRegisterLater"));
		ListAdapter list = ((ListView) select.findViewById(R.id.lvLanguageList)).getAdapter();
		System.out.println(select.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItem(i));
		}
		assertEquals(2, list.getCount());
		assertEquals("English - Russian", list.getItem(0));
	}

	@Test
	public void acceptingTheTermsCreatesTheAccountAndOpensCategories() throws Exception {
		RSSCategorySelection categories = Host.signUp();
		assertNotNull(DatabaseGateway.getUser());
		assertEquals("1", DatabaseGateway.getDictionaryId());
		assertEquals(2, ((ListView) categories.findViewById(R.id.lvCategorySelectionList)).getAdapter().getCount());
	}

	@Test
	public void withAnAccountTheCategoriesOpenWithStatisticsAndASync() throws Exception {
		Host.signUp();
		ShadowLog.clear();
		Host.launch();
		Host.next(RSSCategorySelection.class);
		assertNotNull(Host.dialog().findViewById(R.id.tvPopupStatistics1));
		assertTrue(Host.logged("Data Sync completed"));
	}
}
