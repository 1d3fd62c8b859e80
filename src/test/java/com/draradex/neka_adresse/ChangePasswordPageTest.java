/*
 * Checks the password change screen for the first seeded user. A mismatched confirmation is
 * refused on the spot. A complete form asks for confirmation, sends the change and answers in a
 * dialog. The backend's login script then shows whether the password really changed.
 */
package com.draradex.neka_adresse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordPageTest extends AppTest {
    ChangePasswordPage page;

    @Before
    public void open() {
        Globals.userId = USERS[0][0];
        page = Robolectric.setupActivity(ChangePasswordPage.class);
    }

    /**
     * Fills the old, new and repeated password boxes and presses the button; the request follows
     * only once confirmAndAwaitAnswer accepts the dialog that appears.
     */
    private void change(String oldPassword, String newPassword, String confirmation) {
        ((EditText) page.findViewById(R.id.oldPasswordBox)).setText(oldPassword);
        ((EditText) page.findViewById(R.id.newPasswordBox)).setText(newPassword);
        ((EditText) page.findViewById(R.id.cnewPasswordBox)).setText(confirmation);
        page.findViewById(R.id.editingButton).performClick();
    }

    /** Confirms, and waits for the dialog that answers with that text. */
    private AlertDialog confirmAndAwaitAnswer(String answer) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> messageOf(ShadowAlertDialog.getLatestAlertDialog()).contains(answer));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void confirmationThatDiffersIsRefused() {
        change(USERS[0][2], "nouveau1", "nouveau2");
        assertEquals("Le nouveau mot de passe et sa confirmation ne concordent pas! Veuillez réessayer s'il vous plait.",
                ShadowToast.getTextOfLatestToast());
        // The mismatch is caught before any dialog opens, so no alert dialog exists at all.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wrongOldPasswordFailsAndRightOneChangesIt() throws Exception {
        change("mauvais", "baobab", "baobab");
        AlertDialog failure = confirmAndAwaitAnswer("a échouée");
        // Closing the failure dialog leaves the screen open, and the new password still fails to
        // log in: post reads no body for a 403, so nothing follows the space.
        failure.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        assertEquals("403 ", post("loginScript.php", "username", USERS[0][1], "password", "baobab"));

        change(USERS[0][2], "baobab", "baobab");
        AlertDialog success = confirmAndAwaitAnswer("modifié avec succès");
        // Closing the success dialog ends the screen, and logging in with the new password now
        // answers 200 with a body that starts with the user id and "§".
        success.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertTrue(post("loginScript.php", "username", USERS[0][1], "password", "baobab").startsWith("200 1§"));
        // Puts the seeded password back through the backend, since the change stays for later
        // tests.
        post("changePasswordScript.php", "userId", USERS[0][0], "oldPass", "baobab", "newPass", USERS[0][2]);
    }
}
