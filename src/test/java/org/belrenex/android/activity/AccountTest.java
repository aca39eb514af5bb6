package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.belrenex.android.Host;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.User;
import org.belrenex.android.rss.R;
import org.belrenex.android.util.FontSettings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5 reminder and verification, J14 settings, J15 email account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private RSSCategorySelection categories;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		categories = Host.signUp();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String popupText() {
		return ((TextView) Host.dialog().findViewById(R.id.tvPopupContent)).getText().toString();
	}

	/**
	 * Zeroes the stored creation time so that the next restart of the category screen handles the
	 * pending account as if its waiting time had passed.
	 */
	private void confirmTimeHasPassed() {
		PreferenceManager.getDefaultSharedPreferences(categories).edit().putLong("accountCreationTime", 0L).commit();
	}

	/**
	 * Fills and submits the creation form, then checks that the category screen was started next;
	 * callers go on using the category screen they already hold.
	 */
	private void requestEmailAccount(String email, String password) throws Exception {
		CreationAccountActivity creation = Host.open(CreationAccountActivity.class,
				new Intent(categories, CreationAccountActivity.class));
		((EditText) creation.findViewById(R.id.etCreationAccountEmail)).setText(email);
		((EditText) creation.findViewById(R.id.etCreationAccountPassword)).setText(password);
		Host.click(creation, R.id.btnCreationAccountCreate);
		assertEquals(RSSCategorySelection.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void theReminderOpensAccountCreationOnce() throws Exception {
		// Restarting the category screen after sign-up is what brings up the reminder popup.
		Host.restart(categories);
		assertEquals(categories.getString(R.string.reminder_popup_text), popupText());
		Host.clickInDialog(R.id.btnPlainOk);
		assertEquals(CreationAccountActivity.class.getName(), nextStarted().getComponent().getClassName());

		// After the popup is dismissed, a second restart shows no popup, so the reminder appears
		// only once.
		Host.dialog().dismiss();
		Host.restart(categories);
		assertTrue(!Host.dialog().isShowing());
	}

	@Test
	public void aVerifiedEmailAccountBecomesTheStoredOneAndHidesAccountCreation() throws Exception {
		requestEmailAccount("reader+news@example.org", "se/cret"); // characters that mean something in a url
		// The pending values must equal what was typed, untouched by the encoding of the request.
		User pending = DatabaseGateway.getUser();
		assertEquals("reader+news@example.org", pending.getEmail());
		assertEquals("se/cret", pending.getNewAccountPassword());

		confirmTimeHasPassed();
		Host.restart(categories);
		assertEquals("reader+news@example.org", DatabaseGateway.getUser().getName());
		assertEquals("se/cret", DatabaseGateway.getUser().getPassword());

		// Menu item 1 opens the settings, where the creation area is now invisible because a
		// verified account is stored.
		shadowOf(categories).clickMenuItem(1);
		SettingsActivity settings = Host.next(SettingsActivity.class);
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.rlCreationAccountArea).getVisibility());
	}

	@Test
	public void anUnknownEmailIsNotVerified() throws Exception {
		User user = DatabaseGateway.getUser();
		DatabaseGateway.deleteUser();
		user.setEmail("nobody@example.org");
		user.setNewAccountPassword("secret");
		DatabaseGateway.saveUser(user);
		org.belrenex.android.util.account.AccountUtils.setAccountCreated(categories);
		confirmTimeHasPassed();
		Host.restart(categories);
		assertEquals(categories.getString(R.string.email_not_verified), popupText());
		// A failed verification leaves the stored account name as it was.
		assertEquals(user.getName(), DatabaseGateway.getUser().getName());
	}

	@Test
	public void theFontSizeIsStoredAndAccountCreationOpens() throws Exception {
		SettingsActivity settings = Host.open(SettingsActivity.class, new Intent(categories, SettingsActivity.class));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rlCreationAccountArea).getVisibility());
		// The large and small radio buttons store font sizes 16 and 9.
		Host.click(settings, R.id.rbFontLarge);
		assertEquals(16, FontSettings.getFontSize(settings));
		Host.click(settings, R.id.rbFontSmall);
		assertEquals(9, FontSettings.getFontSize(settings));
		Host.click(settings, R.id.btnSettingsCreateAccount);
		assertEquals(CreationAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
