/*
 * Checks the login screen: logging in by phone and password, the login file that lets a later
 * start log in by itself, and the menu's help and registration items. Each start of MainActivity
 * first tries to log in from the saved file, so tests that want the form delete that file and
 * clear the failure toast it causes.
 */
package com.draradex.neka_adresse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.FileInputStream;

public class MainActivityTest extends AppTest {

    /**
     * Without the file, the automatic login fails with a toast; resetting toasts keeps that one
     * from satisfying later waits for the same text.
     */
    private MainActivity startWithoutSavedLogin() throws Exception {
        app.deleteFile("naLoginFile");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> "Echec d'identification!".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        return main;
    }

    private void logIn(MainActivity main, String phone, String password) {
        ((EditText) main.findViewById(R.id.phoneBox)).setText(phone);
        ((EditText) main.findViewById(R.id.passwordBox)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void loginWithPhoneAndPasswordOpensMyPageAndIsSaved() throws Exception {
        MainActivity main = startWithoutSavedLogin();
        logIn(main, USERS[1][1], "");
        // An empty password is refused at once with a toast, so no wait is needed.
        assertEquals("Veuillez saisir le nom d'utilisateur et le mot de passe s'il vous plait", ShadowToast.getTextOfLatestToast());
        logIn(main, USERS[1][1], "mauvais");
        waitFor(() -> "Echec d'identification!".equals(ShadowToast.getTextOfLatestToast()));

        // A correct login starts MyPage, closes the login screen, fills Globals from the backend's
        // user record and saves the phone and password joined by "#".
        logIn(main, USERS[1][1], USERS[1][2]);
        assertTrue(nextStartedActivity().getComponent().getClassName().endsWith(".MyPage"));
        assertTrue(main.isFinishing());
        assertEquals("2", Globals.userId);
        assertEquals("Moussa", Globals.firstName);
        assertEquals("Keita", Globals.lastName);
        assertEquals("Ségou", Globals.city);
        assertEquals(USERS[1][1], Globals.phoneNumber);
        try (FileInputStream saved = app.openFileInput("naLoginFile")) {
            assertEquals(USERS[1][1] + "#" + USERS[1][2], new String(saved.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void savedLoginLogsInAtStart() throws Exception {
        // The file is written by hand and Globals holds no user, which shows that the start itself
        // logs in from the file.
        try (FileOutputStream saved = app.openFileOutput("naLoginFile", Context.MODE_PRIVATE)) {
            saved.write((USERS[1][1] + "#" + USERS[1][2]).getBytes());
        }
        Globals.userId = null;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(nextStartedActivity().getComponent().getClassName().endsWith(".MyPage"));
        assertEquals("2", Globals.userId);
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuShowsForgottenPasswordHelpAndOpensRegistration() throws Exception {
        MainActivity main = startWithoutSavedLogin();
        shadowOf(main).clickMenuItem(R.id.mainForgottenItem);
        assertTrue(messageOf(ShadowAlertDialog.getLatestAlertDialog()).contains("oublié votre mot de passe"));

        shadowOf(main).clickMenuItem(R.id.mainInscriptionItem);
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Registration opens in the browser rather than inside the app.
        assertEquals("https://www.service-host.example/user/register.php", browser.getDataString());
    }
}
