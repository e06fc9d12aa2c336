/*
 * Shows a consent popup whose header, description, links, extra texts and button label all come
 * from the static popUpSettingsDto. The checkbox starts ticked when GdprHelper reports accepted or
 * first launch. A tap on the play button stores the checkbox value as PlayerGDPROptIn in the
 * package's .promotion preferences, closes the screen with a fade, and then reports the same value
 * to resultCallback. Back presses do nothing.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpSettingsDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

public class GdprActivity extends Activity {
    /**
     * onCreate reads this with no null check, so it must be assigned before the activity is
     * launched.
     */
    static PopUpSettingsDto popUpSettingsDto;
    /**
     * When null, the choice is still saved, but no one is told of it.
     */
    public static BoolResultCallback resultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Header, Description, the built links and ActionText go through Html.fromHtml, and
        // LinkMovementMethod makes anchors in the description and links views tappable. ExtraTexts
        // needs at least two entries: the first gives the rights header and first paragraph, the
        // second the second paragraph.
        setContentView(R.layout.gdpr);
        // The rights detail starts hidden; a tap on my_rights later hides that label and shows the
        // detail.
        findViewById(R.id.my_rights_description_view).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.title))
                .setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.Header));
        ((TextView) findViewById(R.id.user_terms))
                .setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.Description));
        ((TextView) findViewById(R.id.user_terms))
                .setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) findViewById(R.id.gdpr_links))
                .setText(Html.fromHtml(SetUpLinks()));
        ((TextView) findViewById(R.id.gdpr_links))
                .setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) findViewById(R.id.my_rights))
                .setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(0).Header);
        ((TextView) findViewById(R.id.my_rights_description))
                .setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(0).Text);
        ((TextView) findViewById(R.id.my_rights_description_second))
                .setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(1).Text);

        ((Button) findViewById(R.id.play_button))
                .setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.ActionText));

        // First launch counts as ticked, so a player who never answered sees the box already
        // checked; any other status leaves it clear.
        GDPROptInStatus optInStatus = GdprHelper.getInstance().isVeldanixGdprOptin();

        ((CheckBox) findViewById(R.id.optin_choice))
                .setChecked(optInStatus == GDPROptInStatus.GDPR_ACCEPTED
                            || optInStatus == GDPROptInStatus.GDPR_FIRST_LAUNCH);

        setLayoutParams();
    }

    /**
     * Sizes the popup to 85% of the display in each direction and centres it; a 1080 by 1920
     * display gives 918 by 1632. The cast requires content_view to sit inside a FrameLayout.
     */
    private void setLayoutParams() {
        RelativeLayout popup = ((RelativeLayout) findViewById(R.id.content_view));

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popup.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        layoutParams.width = (int) (width * 0.85);
        layoutParams.height = (int) (height * 0.85);
        layoutParams.gravity = Gravity.CENTER;

        popup.setLayoutParams(layoutParams);
    }

    /**
     * Handles taps on my_rights and play_button; any other view id does nothing.
     */
    public void OnClick(View v) {
        if (v.getId() == R.id.my_rights) {
            findViewById(R.id.my_rights).setVisibility(View.INVISIBLE);
            findViewById(R.id.my_rights_description_view).setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.play_button){
            CheckBox optInCheckBox = ((CheckBox) findViewById(R.id.optin_choice));
            // The value is stored before finish and the callback, so a listener that reads
            // PlayerGDPROptIn already gets the new value from the in-memory preferences.
            savePlayerPreference(optInCheckBox.isChecked());
            finish();
            overridePendingTransition(0, R.anim.fade_out);

            if (resultCallback != null) {
                resultCallback.OnResult(optInCheckBox.isChecked());
            }
        }
    }

    private void savePlayerPreference(boolean newValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + ".promotion", MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putBoolean("PlayerGDPROptIn", newValue);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferencesEditor.apply();
    }

    /**
     * Left empty so the back key can't dismiss the popup without a choice.
     */
    @Override
    public void onBackPressed(){}

    /**
     * Joins one anchor per ClickableLinks entry with no separator. Two links give <a
     * href="x">A</a><a href="y">B</a>, and an empty list yields an empty string.
     */
    private String SetUpLinks() {
        String links = "";

        for(ClickableLinkDto link : popUpSettingsDto.PopUpStrings.ClickableLinks){
            links += String.format("<a href=\"%s\">%s</a>", link.Link, link.Header);
        }

        return links;
    }
}
