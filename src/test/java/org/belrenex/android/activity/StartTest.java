/*
 * Covers the first launch: the dictionary list, the terms screen and account creation, all against
 * the local server set up by Host. Each test begins with Host.setUp, and Host.serve either points
 * the server at another data folder or, with null, makes it unavailable; it is called before the
 * launch it should affect. Host.next picks up the activity the app starts next, so each test
 * follows the app's own navigation instead of starting screens itself. Host.signUp creates a
 * stored account for the tests that need one.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.belrenex.android.Host;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.preference.Preferences;
import org.belrenex.android.rss.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J1 start, J2 dictionary selection, J3 terms. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * A fresh folder for each test, used for a dictionaries.json that only that test serves.
	 */
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void startsOnTheDictionaryList() throws Exception {
		Host.launch();
		SelectDictionaryActivity select = Host.next(SelectDictionaryActivity.class);
		// The first launch marks the dictionary screen with isRegisterLater true in its
		// vocab_bundle.
		assertTrue(select.getIntent().getBundleExtra("vocab_bundle").getBoolean("isRegisterLater"));
		ListAdapter list = ((ListView) select.findViewById(R.id.lvLanguageList)).getAdapter();
		System.out.println(select.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItem(i));
		}
		// The served list has two dictionaries, and the first item is the adapter's plain string.
		assertEquals(2, list.getCount());
		assertEquals("English - Russian", list.getItem(0));
		assertTrue(Host.logged("start " + select.getString(R.string.ga_app_id)));
		assertTrue(Host.logged("page Dictionary Selection Screen"));
		// Index 1 is the second entry logged under that tag, the page logged before the dictionary
		// screen's.
		assertEquals("Splash Screen", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
	}

	@Test
	public void withoutDictionaryClassesTheTermsOpenForDictionaryZero() throws Exception {
		File data = temporary.newFolder();
		// An empty JSON array means no dictionaries to choose from, so the dictionary screen
		// passes straight on to the terms with dictionary id "0".
		Files.write(new File(data, "dictionaries.json").toPath(), "[]".getBytes());
		Host.serve(data);
		Host.launch();
		Host.next(SelectDictionaryActivity.class);
		TermsActivity terms = Host.next(TermsActivity.class);
		assertEquals("0", terms.getIntent().getBundleExtra("vocab_bundle").getString("dictionaryId"));

		// When the account cannot be created, the service_na popup appears, the accept button
		// stays enabled and the loader is hidden, so the user can try again or decline.
		Host.serve(null); // the account cannot be created: the terms can be accepted again
		Host.click(terms, R.id.btnAccept);
		assertEquals(terms.getString(R.string.service_na), ((TextView) Host.dialog().findViewById(R.id.tvPopupContent)).getText().toString());
		assertTrue(terms.findViewById(R.id.btnAcceptBottom).isEnabled());
		assertFalse(terms.findViewById(R.id.loader).isShown());
		Host.click(terms, R.id.btnDecline);
		assertTrue(terms.isFinishing());
	}

	@Test
	public void withoutTheServerTheServiceIsNotAvailable() throws Exception {
		Host.serve(null);
		Host.launch();
		SelectDictionaryActivity select = Host.next(SelectDictionaryActivity.class);
		assertEquals(select.getString(R.string.service_na), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTermsOfAStoredAccountChangeItsDictionary() throws Exception {
		// signUp stores an account first, so this terms screen changes the stored account instead
		// of creating a new one.
		Host.signUp();
		Bundle bundle = new Bundle();
		bundle.putString("dictionaryId", "2");
		TermsActivity terms = Host.open(TermsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class).putExtra("vocab_bundle", bundle));
		Host.click(terms, R.id.btnAcceptBottom);
		assertEquals("2", DatabaseGateway.getDictionaryId());
		Host.next(RSSCategorySelection.class);

		// The same Bundle is reused; a new Intent is built so the changed id is what the second
		// terms screen receives.
		bundle.putString("dictionaryId", "0"); // no dictionary to choose from: the stored one stays
		terms = Host.open(TermsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class).putExtra("vocab_bundle", bundle));
		Host.click(terms, R.id.btnAccept);
		assertEquals("2", DatabaseGateway.getDictionaryId());
		Host.next(RSSCategorySelection.class);
	}

	@Test
	public void acceptingTheTermsCreatesTheAccountAndOpensCategories() throws Exception {
		RSSCategorySelection categories = Host.signUp();
		assertNotNull(DatabaseGateway.getUser());
		assertEquals("1", DatabaseGateway.getDictionaryId());
		// After sign-up the account-creation popup is no longer due.
		assertFalse(Preferences.shouldShowCreationAccountPopup(categories));
		assertEquals(2, ((ListView) categories.findViewById(R.id.lvCategorySelectionList)).getAdapter().getCount());

		// The first password is read before the user is deleted, so it can be compared with the
		// one the next sign-up creates.
		String password = DatabaseGateway.getUser().getPassword();
		DatabaseGateway.deleteUser();
		Host.signUp(); // each account has a password of its own
		assertNotEquals(password, DatabaseGateway.getUser().getPassword());
	}

	@Test
	public void withAnAccountTheCategoriesOpenWithStatisticsAndASync() throws Exception {
		Host.signUp();
		// Logs are cleared so the sync message checked below can only come from this launch.
		ShadowLog.clear();
		Host.launch();
		Host.next(RSSCategorySelection.class);
		assertNotNull(Host.dialog().findViewById(R.id.tvPopupStatistics1));
		assertTrue(Host.logged("Data Sync completed"));
	}
}
