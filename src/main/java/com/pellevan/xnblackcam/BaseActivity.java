/*
 * Base activity for screens that share a side menu, a promo-code entry, share, rate and contact
 * links, and the rating prompt. Subclasses call init after setting their content view, because
 * every handler is attached to views looked up with findViewById. initAds wires the menu and
 * links, and initPromo works out the shared Config.isPro flag. Depending on that flag it either
 * opens a promo-code dialog from ad_promo or hides that view.
 */
package com.pellevan.xnblackcam;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each call to init also counts as one launch toward the AppRater thresholds.
	 */
	protected void init() {
		initAds();
		initPromo();

		AppRater.app_launched(this);
	}

	private void initPromo() {
		// check for inapp
		if (!Config.isPro) {
			Config.isPro = SettingsHelper.isInApp(this);
		}
		AppturboTools.checkAppturbo(this);

		if (!Config.isPro) {
			if (findViewById(R.id.ad_promo) != null) {
				findViewById(R.id.ad_promo).setOnClickListener(view -> {
                    final EditText input = new EditText(BaseActivity.this);
                    new AlertDialog.Builder(BaseActivity.this)
                            .setTitle("Promo code")
                            .setMessage(
                                    "Please enter a promo code")
                            .setView(input)
                            .setPositiveButton(
                                    "Ok",
                                    (dialog, whichButton) -> {
                                        Editable value = input
                                                .getText();
                                        // The input is lowercased and trimmed, and the comparison
                                        // also ignores case, so capitalisation and surrounding
                                        // spaces don't matter.
                                        String code = value
                                                .toString()
                                                .toLowerCase(Locale.ENGLISH)
                                                .trim();
                                        if (code.equalsIgnoreCase(Config.promoCode)) {
                                            enablePromoCode();
                                        }
                                    })
                            .setNegativeButton(
                                    "Cancel",
                                    (dialog, whichButton) -> {
                                    }).show();
                });
			}
		} else {
			if (findViewById(R.id.ad_promo) != null) {
				findViewById(R.id.ad_promo).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes an inapp flag to the default preferences, sets Config.isPro for the running process
	 * and hides the promo view. ad_promo is assumed present, which holds because this method is
	 * only reached from that view's dialog.
	 */
	private void enablePromoCode() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("inapp", true);
		editor.commit();

		Config.isPro = true;
		findViewById(R.id.ad_promo).setVisibility(View.GONE);

		Toast.makeText(this, "Promo code activated", Toast.LENGTH_SHORT).show();
	}

	private void initAds() {
		// The title and slidemenu views are optional, and either one opens the left drawer of
		// drawer_layout.
		if (findViewById(R.id.title) != null) {
			findViewById(R.id.title).setOnClickListener(view -> {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.LEFT);
            });
		}

		if (findViewById(R.id.slidemenu) != null) {
			findViewById(R.id.slidemenu).setOnClickListener(view -> {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.LEFT);
            });
		}

		// These four lookups are not null-checked, so every layout used with init must contain
		// ad_rate, ad_promo, ad_contact and ad_tell as MyTextView.
		MyTextView rate = findViewById(R.id.ad_rate);
		rate.setBold();

		MyTextView promo = findViewById(R.id.ad_promo);
		promo.setBold();

		MyTextView contact = findViewById(R.id.ad_contact);
		contact.setBold();

		MyTextView tell = findViewById(R.id.ad_tell);
		tell.setBold();

		findViewById(R.id.ad_tell).setOnClickListener(view -> {
            AnalyticsHelper.sendEvent(BaseActivity.this, "UX",
                    "friend_link_info");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("text/plain");
            String content =
                    "I\u2019ve been using BlackCam and i think you might like it. Check out this awesome app \n"
                            + Config.marketUrlLink(BaseActivity.this);
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out BlackCam");
            startActivity(Intent.createChooser(emailIntent, "Tell a friend..."));
        });

		findViewById(R.id.ad_rate).setOnClickListener(view -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Config
                    .marketLink(BaseActivity.this));
            if (marketIntent != null)
                startActivity(marketIntent);
        });

		findViewById(R.id.ad_contact).setOnClickListener(view -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[] { "contact@support.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Config.APP_SUPPORT);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // The chooser lets the user pick a mail app; the subject comes from Config and the
            // body is empty.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        });
	}
}
