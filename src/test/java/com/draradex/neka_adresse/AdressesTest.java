/*
 * Drives the "Mes adresses" tab against the local backend as the third seeded user. Addresses are
 * saved through backend posts, and the tab's list is read through its adapter. Each screen the tab
 * opens is built by Robolectric from the intent the tab started, and results are checked against
 * the backend again. openMyAdresses must run before the row helpers, since they read the list it
 * stores; waitFor and the main looper carry the app's requests to their end.
 */
package com.draradex.neka_adresse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.lang.reflect.Field;

/** The "Mes adresses" tab and the screens it opens, for the third seeded user. */
public class AdressesTest extends AppTest {
    static final String USER = USERS[2][0];
    MyPage page;
    MyAdressesFragment adresses;
    ListView list;

    /**
     * Setting Globals.userId stands in for a login; one test clears it on purpose to make the
     * backend fetch fail.
     */
    @Before
    public void logIn() {
        Globals.userId = USER;
    }

    /**
     * Starts a fresh MyPage and keeps its second fragment, the "Mes adresses" tab, and that tab's
     * list; every call replaces all three fields, so the helpers read the newest page.
     */
    private void openMyAdresses() {
        page = Robolectric.setupActivity(MyPage.class);
        adresses = (MyAdressesFragment) page.myfragments.get(1);
        list = adresses.getView().findViewById(R.id.adressList);
    }

    /** Waits until the list shows an address with that title, and gives back its row. */
    private int awaitRow(String title) throws Exception {
        // Rows arrive only after the backend answers, so a plain lookup could give -1; once the
        // poll succeeds, the index is searched again and returned.
        waitFor(() -> rowOf(title) >= 0);
        return rowOf(title);
    }

    /**
     * Index of the first row with exactly that title, or -1 when none matches or the list has no
     * adapter yet; with two equal titles the earlier row wins.
     */
    private int rowOf(String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((Adress) adapter.getItem(i)).getTitle().equals(title))
                return i;
        }
        return -1;
    }

    private String rowText(int row) {
        // Builds the row view afresh from the adapter and reads its title box, which shows the
        // title as the list cuts it, not the Adress's full title.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.adressNameBox)).getText().toString();
    }

    /** The long-press menu's item, chosen for that row. */
    private void choose(int itemId, int row) {
        // Calls the fragment's handler as a long press would: the menu info carries the row as its
        // position, with no target view and id 0.
        adresses.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, 0);
            }
        });
    }

    private static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity, int id) {
        // A one-element array, so the lambda can store the map it is handed.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(ready -> map[0] = ready);
        // getMapAsync hands the map over through the main looper, so idling it delivers the
        // callback before the array is read; without that, null would come back.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void assertAt(LatLng point, double latitude, double longitude) {
        // Both coordinates must match within 1e-9 degrees.
        assertEquals(latitude, point.latitude, 1e-9);
        assertEquals(longitude, point.longitude, 1e-9);
    }

    @Test
    public void listComesFromTheBackendWithLongTitlesCutAndFromTheCacheWhenItFails() throws Exception {
        // Longer than 41 characters, so the list must cut it.
        String longTitle = "Maison familiale derrière la grande mosquée de Djenné";
        saveAdress(USER, longTitle, "-4.5550", "13.9056");
        saveAdress(USER, "Atelier", "-7.9990", "12.6400");
        openMyAdresses();
        // The row shows the first 41 characters plus "...", 44 in all, while the short title
        // "Atelier" is shown whole.
        assertEquals(longTitle.substring(0, 41) + "...", rowText(awaitRow(longTitle)));
        assertEquals("Atelier", rowText(awaitRow("Atelier")));
        // The fetched list is also written to the cache file, which ends with "§"; mergeData's
        // encoding keeps that character out of the records themselves.
        try (FileInputStream cache = app.openFileInput("naAdressFile")) {
            assertTrue(new String(cache.readAllBytes(), "UTF-8").endsWith("§"));
        }

        // With no user id the backend fetch fails, and the list is rebuilt from the cache file
        // written above, with the latitude string kept exactly.
        Globals.userId = null;
        openMyAdresses();
        Adress cached = (Adress) list.getAdapter().getItem(awaitRow(longTitle));
        assertEquals("13.9056", cached.getLatitude());

        Globals.userId = USER;
        // Saved after the cached list was shown, so only a new fetch can bring this row in.
        saveAdress(USER, "Nouvel entrepôt", "-8.0100", "12.6000");
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly does what a pull-to-refresh gesture would, without simulating touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(adresses.adressRefresher)).onRefresh();
        awaitRow("Nouvel entrepôt");
    }

    @Test
    public void tappedAdressShowsItsDetailsAndSharesItsCode() throws Exception {
        JSONObject saved = saveAdress(USER, "Cabinet médical", "-7.9800", "12.6500");
        openMyAdresses();
        int row = awaitRow("Cabinet médical");
        // A tap on the row makes the tab start the details screen, with the tapped address carried
        // in the intent.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        Intent details = nextStartedActivity();

        // The details screen is built from that very intent, so what it shows comes from the
        // address the tap sent.
        AdressInfoPage info = Robolectric.buildActivity(AdressInfoPage.class, details).setup().get();
        assertEquals("Cabinet médical", ((TextView) info.findViewById(R.id.adressTitleBox)).getText().toString());
        assertEquals(saved.getString("code"), ((EditText) info.findViewById(R.id.adressCodeBox)).getText().toString());
        // The description is the one that saveAdress always posts.
        assertEquals("Près du marché", ((EditText) info.findViewById(R.id.adressDescriptionBox)).getText().toString());
        assertEquals("-7.9800", ((EditText) info.findViewById(R.id.adressLongitudeBox)).getText().toString());
        assertEquals("12.6500", ((EditText) info.findViewById(R.id.adressLatitudeBox)).getText().toString());
        assertEquals(saved.getString("registrationDate"), ((EditText) info.findViewById(R.id.adressDateBox)).getText().toString());

        // The share item starts a chooser; the real share intent sits in its EXTRA_INTENT, and its
        // text is a link ending with the address's code.
        shadowOf(info).clickMenuItem(R.id.sharingAdressMenuItem);
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.sample-host.example?codeMali=" + saved.getString("code"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressDeletesAndShowsOnTheMap() throws Exception {
        saveAdress(USER, "Ancien bureau", "-6.2667", "13.4333");
        saveAdress(USER, "Kiosque", "-6.2600", "13.4300");
        openMyAdresses();
        choose(R.id.adresscontextmappingmenuitem, awaitRow("Ancien bureau"));
        // Showing an address on the map starts a geo: URI, which the maps app registered by
        // AppTest can take; latitude comes before longitude, and the zoom is 7.
        assertEquals("geo:13.4333,-6.2667?q=13.4333,-6.2667&z=7", nextStartedActivity().getData().toString());

        choose(R.id.adresscontextdeletingmenuitem, rowOf("Ancien bureau"));
        // Deleting asks first, and the dialog's positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs as a request, so the test waits for the row to vanish before checking
        // the toast and the backend.
        waitFor(() -> rowOf("Ancien bureau") < 0);
        assertEquals("Adresse supprimée avec succès! Merci", ShadowToast.getTextOfLatestToast());
        assertNull(adressTitled(USER, "Ancien bureau"));

        // From here on every request reaches a closed port, so the second delete fails; online()
        // restores the route before the backend is asked, and the address is still there.
        offline();
        choose(R.id.adresscontextdeletingmenuitem, awaitRow("Kiosque"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Echec dans la suppression de l'adresse. Veuillez réessayer, Merci!".equals(ShadowToast.getTextOfLatestToast()));
        online();
        assertNotNull(adressTitled(USER, "Kiosque"));
    }

    @Test
    public void longPressEditsOnTheMapThenInTheForm() throws Exception {
        saveAdress(USER, "Champ", "-5.9000", "11.3000");
        openMyAdresses();
        choose(R.id.adresscontexteditingmenuitem, awaitRow("Champ"));
        // Editing first opens a map screen built from the started intent, whose first marker sits
        // on the saved position.
        AdressEditingMapsActivity maps = Robolectric.buildActivity(AdressEditingMapsActivity.class, nextStartedActivity()).setup().get();
        GoogleMap map = mapOf(maps, R.id.editingmap);
        assertAt(map.getMarkers().get(0).getPosition(), 11.3, -5.9);

        // With the device placed elsewhere, the localisation button adds a second marker at the
        // device and moves the camera onto it.
        locateDevice(11.3170, -5.6670);
        maps.findViewById(R.id.adressEditingLocalisationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAt(map.getMarkers().get(1).getPosition(), 11.317, -5.667);
        assertAt(map.getCameraTarget(), 11.317, -5.667);

        maps.findViewById(R.id.adressEditingNextButton).performClick();
        // Next opens the form with the saved title and description, but its coordinates now read
        // "-5.667" and "11.317", the device's values, not the saved "-5.9000" and "11.3000".
        EditingAdressFinalPage form = Robolectric.buildActivity(EditingAdressFinalPage.class, nextStartedActivity()).setup().get();
        EditText title = form.findViewById(R.id.adressFinalEditingTitleBox);
        assertEquals("Champ", title.getText().toString());
        assertEquals("Près du marché", ((EditText) form.findViewById(R.id.adressFinalEditingDescriptionBox)).getText().toString());
        assertEquals("-5.667", ((EditText) form.findViewById(R.id.adressFinalEditingLongitudeBox)).getText().toString());
        assertEquals("11.317", ((EditText) form.findViewById(R.id.adressFinalEditingLatitudeBox)).getText().toString());

        title.setText("");
        form.findViewById(R.id.adressFinalEditingButton).performClick();
        // An empty title is refused at once with a toast, so no wait is needed before the assert.
        assertEquals("Veuillez inserer le titre et la description", ShadowToast.getTextOfLatestToast());
        title.setText("Champ de Sikasso");
        form.findViewById(R.id.adressFinalEditingButton).performClick();
        // The save is a request, so the success toast is awaited; after it, the backend holds the
        // new title and the device's coordinates.
        waitFor(() -> "Adresse modifiée avec succès! Merci".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject edited = adressTitled(USER, "Champ de Sikasso");
        assertEquals("-5.667", edited.getString("longitude"));
        assertEquals("11.317", edited.getString("latitude"));
    }

    @Test
    public void addingButtonLocatesTheDeviceThenTheFormSavesTheAdress() throws Exception {
        openMyAdresses();
        adresses.adressAddingButton.performClick();
        // The adding button starts the map step, and its intent is kept so that three activities
        // can be built from it under different permission states.
        Intent mapStep = nextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AdressAddingMapsActivity unlocated = Robolectric.buildActivity(AdressAddingMapsActivity.class, mapStep).setup().get();
        // The permission is granted, but no last known location is set yet, so the screen says the
        // device can't be located and keeps Next disabled.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vous n'êtes pas localisable."));
        assertFalse(unlocated.findViewById(R.id.adressAddingNextButton).isEnabled());

        locateDevice(12.3714, -8.1133);
        // With a location set, a fresh activity from the same intent puts its marker on the device
        // and enables Next.
        AdressAddingMapsActivity maps = Robolectric.buildActivity(AdressAddingMapsActivity.class, mapStep).setup().get();
        assertAt(mapOf(maps, R.id.map).getMarkers().get(0).getPosition(), 12.3714, -8.1133);
        assertTrue(maps.findViewById(R.id.adressAddingNextButton).isEnabled());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, the screen asks for it; granting it, delivering the result
        // by hand and running the looper lets the screen locate the device and enable Next.
        AdressAddingMapsActivity asking = Robolectric.buildActivity(AdressAddingMapsActivity.class, mapStep).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        asking.onRequestPermissionsResult(6191, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asking.findViewById(R.id.adressAddingNextButton).isEnabled());

        // The located screen from above goes on to the form, which carries the device's
        // coordinates.
        maps.findViewById(R.id.adressAddingNextButton).performClick();
        AddingAdressFinalPage form = Robolectric.buildActivity(AddingAdressFinalPage.class, nextStartedActivity()).setup().get();
        assertEquals("-8.1133", ((EditText) form.findViewById(R.id.adressFinalLongitudeBox)).getText().toString());
        assertEquals("12.3714", ((EditText) form.findViewById(R.id.adressFinalLatitudeBox)).getText().toString());
        ((EditText) form.findViewById(R.id.adressFinalTitleBox)).setText("Puits du quartier");
        form.findViewById(R.id.adressFinalAddingButton).performClick();
        // A title without a description is refused, since the form needs both.
        assertEquals("Veuillez inserer le titre et la description", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.adressFinalDescriptionBox)).setText("Derrière l'école");
        form.findViewById(R.id.adressFinalAddingButton).performClick();
        waitFor(() -> "Adresse ajoutée avec succès! Merci".equals(ShadowToast.getTextOfLatestToast()));
        // Once the address is saved, the form closes itself, and the backend holds the new address
        // with the posted description and coordinates.
        assertTrue(form.isFinishing());
        JSONObject added = adressTitled(USER, "Puits du quartier");
        assertEquals("Derrière l'école", added.getString("description"));
        assertEquals("-8.1133", added.getString("longitude"));
        assertEquals("12.3714", added.getString("latitude"));
    }
}
