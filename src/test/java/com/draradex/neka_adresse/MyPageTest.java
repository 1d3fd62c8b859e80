/*
 * Checks MyPage as the third seeded user: its two tabs, code lookup on the Localiser tab, an
 * emergency code made from the device's position, the camera permission before scanning, help and
 * logout. Codes come from the backend, either by saving an address or by confirming the emergency
 * dialog, and each code that is found opens a geo: URI. offline() and emptyReplies() make the
 * requests fail in two different ways.
 */
package com.draradex.neka_adresse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MyPageTest extends AppTest {
    MyPage page;

    @Before
    public void logIn() {
        Globals.userId = USERS[2][0];
        page = Robolectric.setupActivity(MyPage.class);
    }

    /**
     * Types the code into the first tab's box and presses search; the result arrives later, as a
     * started activity or as a toast.
     */
    private void lookUpOnLocaliserTab(String code) {
        LocalisationFragment localiser = (LocalisationFragment) page.myfragments.get(0);
        ((EditText) localiser.getView().findViewById(R.id.codeMaliBox)).setText(code);
        localiser.getView().findViewById(R.id.searchingButton).performClick();
    }

    @Test
    public void twoTabsShowAndSwitchThePages() {
        TabLayout tabs = page.findViewById(R.id.contentTabLayout);
        ViewPager pager = page.findViewById(R.id.contentPager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Localiser", tabs.getTabAt(0).getText());
        assertEquals("Mes adresses", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void localiserTabOpensSavedCodeInMapsAndUnknownCodeIsNotFound() throws Exception {
        // The address is saved for the first user, yet the third user finds it, so a lookup is not
        // limited to the user's own addresses.
        JSONObject saved = saveAdress(USERS[0][0], "Pharmacie du fleuve", "-8.0029", "12.6530");
        lookUpOnLocaliserTab(saved.getString("code"));
        // A found code opens at zoom 12, with latitude given first.
        assertEquals("geo:12.6530,-8.0029?q=12.6530,-8.0029&z=12", nextStartedActivity().getData().toString());

        // With the backend unreachable, the lookup shows a not-found toast and starts no activity.
        offline();
        lookUpOnLocaliserTab(saved.getString("code"));
        waitFor(() -> "Emplacement introuvable. Veuillez réessayer s'il vous plait.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        online();

        // A reachable backend that knows no such code answers with a different toast.
        lookUpOnLocaliserTab("ML000000");
        waitFor(() -> "Cet emplacement est introuvable!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emergencyCodeIsMadeForTheDeviceAndLooksUpToIt() throws Exception {
        locateDevice(14.4469, -11.4453);
        shadowOf(page).clickMenuItem(R.id.emergencyMenuItem);
        AlertDialog result = confirmEmergency();
        // The dialog's message holds the new code after "est : "; the regex keeps the first run of
        // non-blank characters there.
        String code = messageOf(result).replaceAll("(?s).*est : (\\S+).*", "$1");

        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button shares a link ending with the code, wrapped in a chooser as the
        // address share is.
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.mapcode-service.example?codeMali=" + code, share.getStringExtra(Intent.EXTRA_TEXT));

        lookUpOnLocaliserTab(code);
        // The emergency code leads back to the device position set above.
        assertEquals("geo:14.4469,-11.4453?q=14.4469,-11.4453&z=12", nextStartedActivity().getData().toString());

        // A closed port and a 200 reply with an empty body both end in the same failure toast.
        offline();
        shadowOf(page).clickMenuItem(R.id.emergencyMenuItem);
        confirmEmergencyFails();
        emptyReplies();
        shadowOf(page).clickMenuItem(R.id.emergencyMenuItem);
        confirmEmergencyFails();
    }

    @Test
    public void leavingTheTabsWhileTheirRequestsRunIsSafe() {
        List<Runnable> requests = new ArrayList<>();
        // AsyncTasks are collected instead of run, so they can be run after the page is gone.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<MyPage> controller = Robolectric.buildActivity(MyPage.class).setup();
        page = controller.get();
        lookUpOnLocaliserTab("ML000000");
        controller.pause().stop().destroy();
        // Two tasks are held back by the time the page is destroyed; running them afterwards and
        // draining the looper must throw nothing, which is the whole check.
        assertEquals(2, requests.size());
        requests.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanningAsksForTheCameraFirst() throws Exception {
        shadowOf(page).clickMenuItem(R.id.scanningCodeMenuItem);
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with the request
        // action; taking it off the queue here lets the next wait see ScanningPage.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(page).clickMenuItem(R.id.scanningCodeMenuItem);
        assertTrue(nextStartedActivity().getComponent().getClassName().endsWith(".ScanningPage"));
    }

    @Test
    public void helpOpensTheContactFormInTheBrowser() throws Exception {
        shadowOf(page).clickMenuItem(R.id.helpMenuItem);
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.mapcode-service.example#contact-form", browser.getDataString());
    }

    @Test
    public void logoutForgetsTheSavedLoginAndReturnsToLogin() throws Exception {
        // A saved login is written first so that logout has something to clear.
        try (FileOutputStream saved = app.openFileOutput("naLoginFile", Context.MODE_PRIVATE)) {
            saved.write((USERS[2][1] + "#" + USERS[2][2]).getBytes());
        }
        shadowOf(page).clickMenuItem(R.id.logoutMenuItem);
        try (FileInputStream saved = app.openFileInput("naLoginFile")) {
            // Logout leaves the file in place but empty.
            assertEquals(0, saved.readAllBytes().length);
        }
        assertTrue(nextStartedActivity().getComponent().getClassName().endsWith(".MainActivity"));
        assertTrue(page.isFinishing());

        // A new login screen then fails to log in from the empty file and starts nothing.
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> "Echec d'identification!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
