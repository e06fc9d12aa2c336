/*
 * Checks the GDPR flow through Unity3dHelper on a fresh game from SdkTestSupport.StartGame. It
 * covers the stored status before and after the window's choice, the settings asset enabling the
 * policy window and age, and the window's texts, rights panel, back press and stored choice. It
 * also covers the first ShowPromotion opening the window or, without settings, storing a refusal,
 * and error reporting for a null callback. Each window is read as a started intent of the game and
 * then built by Robolectric, so every opening call is matched by one OpenedWindow call.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.SimpleCallback;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdprJobsTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = SdkTestSupport.StartGame();
    }

    /**
     * getNextStartedActivity consumes one started intent, so this fails unless that intent targets
     * GdprActivity.
     */
    private GdprActivity OpenedWindow() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GdprActivity.class, intent).setup().get();
    }

    private static String Text(Activity _activity, int _id) {
        return ((TextView) _activity.findViewById(_id)).getText().toString();
    }

    @Test
    public void statusFollowsTheChoiceStoredByTheWindow() {
        // The status call returns 0, GDPR_FIRST_LAUNCH, while no choice is stored.
        assertEquals(GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
        Unity3dHelper.GetInitialData();

        Unity3dHelper.OpenVeldanixGdprWindow(result -> { });
        GdprActivity window = OpenedWindow();
        ((CheckBox) window.findViewById(R.id.optin_choice)).setChecked(false);
        // With the box unchecked, play stores false, so the status reads 2, refused.
        window.findViewById(R.id.play_button).performClick();
        assertEquals(GDPROptInStatus.GDPR_REFUSED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());

        Unity3dHelper.OpenVeldanixGdprWindow(result -> { });
        window = OpenedWindow();
        CheckBox optIn = window.findViewById(R.id.optin_choice);
        assertFalse("the box starts unchecked after a refusal", optIn.isChecked());
        optIn.setChecked(true);
        window.findViewById(R.id.play_button).performClick();
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    public void policyWindowAndAgeComeWithTheSettingsFile() {
        // Before GetInitialData no settings are parsed, so the window is off and the age falls
        // back to 0.
        assertFalse(Unity3dHelper.isPolicyWindowEnabled());
        assertEquals(0, Unity3dHelper.ReturnGDPRAge());

        Unity3dHelper.GetInitialData();

        assertTrue(Unity3dHelper.isPolicyWindowEnabled());
        // Both values come from the gdpr_settings.json asset that GetInitialData reads.
        assertEquals(16, Unity3dHelper.ReturnGDPRAge());
    }

    @Test
    public void windowShowsTheSettingsAndReportsTheChoice() {
        Unity3dHelper.GetInitialData();
        Boolean[] choice = {null};
        Unity3dHelper.OpenVeldanixGdprWindow(result -> choice[0] = result);
        GdprActivity window = OpenedWindow();

        // The shown texts come from the settings asset; the two clickable links are joined into
        // one line separated by a space.
        assertEquals("Your privacy", Text(window, R.id.title));
        assertEquals("Privacy policy Terms of use", Text(window, R.id.gdpr_links));
        assertEquals("My rights", Text(window, R.id.my_rights));
        assertEquals("PLAY", Text(window, R.id.play_button));
        // The rights description stays hidden until My rights is clicked.
        assertEquals(View.INVISIBLE, window.findViewById(R.id.my_rights_description_view).getVisibility());

        window.findViewById(R.id.my_rights).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.my_rights_description_view).getVisibility());
        assertEquals("Write to us from the game's settings screen.", Text(window, R.id.my_rights_description_second));

        window.onBackPressed();
        assertFalse("back is swallowed", window.isFinishing());

        // On first launch the opt-in box starts checked, so play stores acceptance and the
        // callback gets true.
        assertTrue(((CheckBox) window.findViewById(R.id.optin_choice)).isChecked());
        window.findViewById(R.id.play_button).performClick();
        assertTrue(window.isFinishing());
        assertEquals(Boolean.TRUE, choice[0]);
        // The choice is kept under PlayerGDPROptIn in the package's .promotion preferences, the
        // store that GdprHelper reads the status from.
        assertTrue(game.getSharedPreferences(game.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .getBoolean("PlayerGDPROptIn", false));
    }

    @Test
    public void firstShowPromotionOpensTheWindowAndReportsItsResult() {
        Unity3dHelper.GetInitialData();
        int[] result = {-1};
        boolean[] closed = {false};
        Unity3dHelper.ShowPromotion(r -> result[0] = r, () -> closed[0] = true, json -> { });

        GdprActivity window = OpenedWindow();
        ((CheckBox) window.findViewById(R.id.optin_choice)).setChecked(false);
        window.findViewById(R.id.play_button).performClick();

        // The window's refusal maps to __PROMOTION_GDPR_REFUSED, value 2, and the closed callback
        // fires as well.
        assertEquals(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue(), result[0]);
        assertTrue(closed[0]);
    }

    @Test
    public void firstShowPromotionWithoutSettingsRefusesAndLaterCallsGoOnToTheVideo() {
        int[] result = {-1};
        Unity3dHelper.ShowPromotion(r -> result[0] = r, () -> { }, json -> { });

        // Without GetInitialData there are no settings, so no window opens; the result is refused
        // at once and the refusal is stored.
        assertEquals(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue(), result[0]);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(GDPROptInStatus.GDPR_REFUSED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());

        SimpleCallback closed = () -> { };
        // With a choice now stored, the call takes the video path: it registers closed in
        // CallbackHandler and reports no GDPR result, so result stays 2 rather than -2.
        Unity3dHelper.ShowPromotion(r -> result[0] = -2, closed, json -> { });
        assertSame(closed, CallbackHandler.getInstance().onPromoClosed);
        assertEquals(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue(), result[0]);
    }

    @Test
    public void errorInsideAWrappedCallReachesOnErrorAndIsRethrown() {
        String[] error = {null};
        Unity3dHelper.errorCallback = e -> error[0] = e;

        // The wrapped call hands the exception's text to errorCallback and then rethrows the
        // exception.
        assertThrows(NullPointerException.class, () -> Unity3dHelper.OpenVeldanixGdprWindow(null));
        assertTrue(error[0].contains("You are trying to pass null callback."));
    }
}
