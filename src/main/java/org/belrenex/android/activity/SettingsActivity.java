/*
 * Settings screen that offers account creation and a choice of three font sizes. The account area
 * is hidden when the stored user name contains "@"; otherwise its button opens
 * CreationAccountActivity with the current dictionary id and finishes this screen. The font radio
 * group saves a size code through FontSettings on each change, while each radio's click handler
 * also checks the group and shows only its own focus image. onResume shows the focus image for the
 * stored size.
 */
package org.belrenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.belrenex.android.util.FontSettings;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.rss.R;

public class SettingsActivity extends BaseActivity {

    private RadioGroup fontGroup;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        final RelativeLayout creationArea = (RelativeLayout) findViewById(R.id.rlCreationAccountArea);
        // Any name containing "@" hides the area; INVISIBLE keeps its space in the layout.
        if (DatabaseGateway.getUser().getName().contains("@")) {
            creationArea.setVisibility(View.INVISIBLE);
        }
        final Button buttonCreateAccount = (Button) findViewById(R.id.btnSettingsCreateAccount);
        buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                openCreateAccount();
            }
        });

        fontGroup = (RadioGroup) findViewById(R.id.rgFontSettings);

        // The stored choice is checked before the change listener is attached, so this initial
        // check does not write the size back.
        fontGroup.check(FontSettings.getFontSizeRadioId(getApplicationContext()));
        fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Small saves 0, large saves 2, and any other id, medium included, saves 1.
                switch (i) {
                    case R.id.rbFontSmall:
                        FontSettings.setFontSize(getApplicationContext(), 0);
                        break;
                    case R.id.rbFontLarge:
                        FontSettings.setFontSize(getApplicationContext(), 2);
                        break;
                    default:
                        FontSettings.setFontSize(getApplicationContext(), 1);
                        break;

                }
            }
        });

        final RadioButton btnFontSmall = (RadioButton) findViewById(R.id.rbFontSmall);
        btnFontSmall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check fires the group's change listener only if the selection actually changes,
                // so re-clicking the current size saves nothing.
                fontGroup.check(R.id.rbFontSmall);
                findViewById(R.id.ivFocusLargeFontBottomPlate).setVisibility(View.GONE);
                findViewById(R.id.ivFocusSmallFontTopPlate).setVisibility(View.VISIBLE);
                findViewById(R.id.ivFocusMediumFontMiddlePlate).setVisibility(View.GONE);
            }
        });

        final RadioButton btnFontMedium = (RadioButton) findViewById(R.id.rbFontMedium);
        btnFontMedium.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fontGroup.check(R.id.rbFontMedium);
                findViewById(R.id.ivFocusLargeFontBottomPlate).setVisibility(View.GONE);
                findViewById(R.id.ivFocusSmallFontTopPlate).setVisibility(View.GONE);
                findViewById(R.id.ivFocusMediumFontMiddlePlate).setVisibility(View.VISIBLE);
            }
        });

        final RadioButton btnFontLarge = (RadioButton) findViewById(R.id.rbFontLarge);
        btnFontLarge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fontGroup.check(R.id.rbFontLarge);
                findViewById(R.id.ivFocusLargeFontBottomPlate).setVisibility(View.VISIBLE);
                findViewById(R.id.ivFocusSmallFontTopPlate).setVisibility(View.GONE);
                findViewById(R.id.ivFocusMediumFontMiddlePlate).setVisibility(View.GONE);
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        FlurryAgent.onEvent("Settings Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Settings Screen");
    }

    @Override protected void onResume() {
        super.onResume();

        // Only turns one focus image on; the other two keep whatever visibility the layout or
        // earlier clicks gave them.
        switch (FontSettings.getFontSizeRadioId(getApplicationContext())) {
            case R.id.rbFontSmall:
                findViewById(R.id.ivFocusSmallFontTopPlate).setVisibility(View.VISIBLE);
                break;
            case R.id.rbFontMedium:
                findViewById(R.id.ivFocusMediumFontMiddlePlate).setVisibility(View.VISIBLE);
                break;
            case R.id.rbFontLarge:
                findViewById(R.id.ivFocusLargeFontBottomPlate).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void openCreateAccount() {
        // Sends the stored dictionary id under the same "vocab_bundle"/"dictionaryId" keys that
        // SelectDictionaryActivity uses when it starts TermsActivity.
        final String dictionaryId = DatabaseGateway.getDictionaryId();
        final Bundle b = new Bundle();
        b.putString("dictionaryId", dictionaryId);
        final Intent target = new Intent(getApplicationContext(), CreationAccountActivity.class);
        target.putExtra("vocab_bundle", b);
        startActivity(target);
        finish();
    }

}
