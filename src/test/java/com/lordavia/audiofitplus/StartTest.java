/*
 * Checks what the main activity does at start and from its top bar and back key: the location
 * permission request and its refusal, the settings rows' outgoing intents, the help link, the exit
 * dialog's rating offer, and the page-switch ad counter. Robolectric only records the activities a
 * click starts, so each test reads the recorded intent and, where the next page matters, builds
 * that activity itself from the intent.
 */
package com.lordavia.audiofitplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lordavia.audiofitplus.acts.SettingActivity;
import com.lordavia.common.ads.PageSwitchAdManager;
import com.lordavia.common.dialog.ExitDialogFragment;
import com.lordavia.common.widget.PermissionTipDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends MixerTestBase {

    @Test
    public void startAsksForLocationAndARefusalShowsTheTip() {
        // The request was made while the activity started, before the test body runs.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Feeding a denial back under the same request code 11 is what makes the tip dialog
        // appear.
        activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionTipDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsRowsSendTheirIntents() {
        view(R.id.ivSetting).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The settings activity is built from the captured intent, so it starts with whatever that
        // intent carries.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();

        settings.findViewById(R.id.butRateApp).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.lordavia.audiofitplus",
                shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.butShareApp).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The share intent travels inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://play.google.com/store/apps/details?id=com.lordavia.audiofitplus"));
        settings.findViewById(R.id.butMoreApps).performClick();
        assertEquals("https://play.google.com/store/search?q=pub:ExampleDeveloper",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpButtonOpensTheHelpVideo() {
        view(R.id.ivHelp).performClick();
        assertEquals("https://www.youtube.com/watch?v=KhNHYFfYGG8", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Each call presses back again, idles so that the fragment transaction commits and the
     * fragment can be found by its tag, and returns the button from the dialog that is showing
     * then.
     */
    private Button exitDialogButton(int id) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ExitDialogFragment dialog = (ExitDialogFragment) activity.getFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void backAsksForARatingUntilRatedThenOffersExitOnly() {
        // The lock is shown first so that its hiding can be observed.
        view(R.id.lock4).setVisibility(View.VISIBLE);
        // On the first back press, the sure button opens the app's store page.
        exitDialogButton(R.id.btn_sure).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.lordavia.audiofitplus",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The review's reward: the pad locks go.
        assertEquals(View.GONE, view(R.id.lock4).getVisibility());

        // Once rated, a new back press shows the dialog with the sure button hidden, leaving only
        // the cancel button.
        assertEquals(View.GONE, exitDialogButton(R.id.btn_sure).getVisibility());
        Button exit = exitDialogButton(R.id.btn_cancel);
        assertEquals("Exit", exit.getText().toString());
        // The cancel button is labelled Exit and finishes the activity.
        exit.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyPageCountsTowardsThePageSwitchAdWhichHasNoService() {
        // Clearing the singleton makes the manager be created anew, so the counter written below
        // is not shadowed by state from an earlier test.
        ReflectionHelpers.setStaticField(PageSwitchAdManager.class, "instance", null);
        SharedPreferences prefs = activity.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value 11 is stored before the next activity starts.
        prefs.edit().putInt("KEY_SHOW_PAGE_SWITCH_AD", 11).commit();
        view(R.id.ivSetting).performClick();
        Robolectric.buildActivity(SettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Opening a page raises the stored count from 11 to 12.
        assertEquals(12, prefs.getInt("KEY_SHOW_PAGE_SWITCH_AD", 0));
        view(R.id.ivSetting).performClick();
        Robolectric.buildActivity(SettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The next page takes the count from 12 back to 1.
        assertEquals(1, prefs.getInt("KEY_SHOW_PAGE_SWITCH_AD", 0));
    }
}
