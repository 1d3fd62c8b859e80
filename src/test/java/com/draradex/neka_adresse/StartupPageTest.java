package com.draradex.neka_adresse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartupPageTest extends AppTest {

    private void lookUp(StartupPage page, String code) {
        ((EditText) page.findViewById(R.id.startup_codeMaliBox)).setText(code);
        page.findViewById(R.id.startup_searchingButton).performClick();
    }

    @Test
    public void emptyCodeIsRejected() {
        StartupPage page = Robolectric.setupActivity(StartupPage.class);
        lookUp(page, "");
        assertEquals("Veuillez saisir un code Mali s'il vous plait.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCodeOpensItsPointInMapsAndUnknownCodeIsNotFound() throws Exception {
        JSONObject saved = saveAdress(USERS[0][0], "Boutique du coin", "-7.9922", "12.6392");
        StartupPage page = Robolectric.setupActivity(StartupPage.class);
        lookUp(page, saved.getString("code"));
        Intent maps = nextStartedActivity();
        assertEquals("geo:12.6392,-7.9922?q=12.6392,-7.9922&z=12", maps.getData().toString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        offline();
        lookUp(page, saved.getString("code"));
        waitFor(() -> "Emplacement introuvable. Veuillez reéssayer s'il vous plait.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        online();

        lookUp(page, "ML000000");
        waitFor(() -> "Cet emplacement est introuvable!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emergencyCodeIsMadeForTheDeviceAndSharedAndLooksUpToIt() throws Exception {
        locateDevice(12.65, -8.0);
        StartupPage page = Robolectric.setupActivity(StartupPage.class);
        shadowOf(page).clickMenuItem(R.id.startup_emergencyItem);
        AlertDialog result = confirmEmergency();
        String code = messageOf(result).replaceAll("(?s).*est : (\\S+).*", "$1");

        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = nextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.codelookup.example?codeMali=" + code, share.getStringExtra(Intent.EXTRA_TEXT));

        lookUp(page, code);
        assertEquals("geo:12.65,-8.0?q=12.65,-8.0&z=12", nextStartedActivity().getData().toString());

        offline();
        shadowOf(page).clickMenuItem(R.id.startup_emergencyItem);
        confirmEmergencyFails();
        emptyReplies();
        shadowOf(page).clickMenuItem(R.id.startup_emergencyItem);
        confirmEmergencyFails();
    }

    @Test
    public void menuOpensRegistrationInTheBrowserAndLogin() throws Exception {
        StartupPage page = Robolectric.setupActivity(StartupPage.class);
        shadowOf(page).clickMenuItem(R.id.startup_mainInscriptionItem);
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.codelookup.example/user/register.php", browser.getDataString());

        shadowOf(page).clickMenuItem(R.id.startup_mainLoginItem);
        assertTrue(nextStartedActivity().getComponent().getClassName().endsWith(".MainActivity"));
    }
}
