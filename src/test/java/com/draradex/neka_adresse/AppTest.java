package com.draradex.neka_adresse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.Backend;

/**
 * Base of the app's tests: the backend replacement runs on 127.0.0.1 (started once, unless
 * neka.hosturl already names one), and the host's parts are set up: a maps app that takes geo:
 * URIs and a device whose last known location can be set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Seeded in stubs/backend/users.txt: id, phone and password of one user per test class. */
    static final String[][] USERS = {{"1", "76000001", "sikasso"}, {"2", "76000002", "niger"}, {"3", "76000003", "sahel"}};

    static final ProxySelector DIRECT = ProxySelector.getDefault();

    Application app;

    @Before
    public void setUpHost() throws Exception {
        if (System.getProperty("neka.hosturl") == null) {
            HttpServer server = Backend.start(0);
            System.setProperty("neka.hosturl", "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/scripts/");
        }
        app = RuntimeEnvironment.getApplication();
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    @After
    public void online() {
        ProxySelector.setDefault(DIRECT);
    }

    /** Until online(), every request goes to that local port, as to a proxy. */
    static void routeRequestsTo(int port) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Until online(), no request reaches a server. */
    static void offline() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            routeRequestsTo(closed.getLocalPort());
        }
    }

    /** Until online(), every request is answered 200 with an empty body. */
    static void emptyReplies() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        routeRequestsTo(server.getAddress().getPort());
    }

    /** The device's last known position, with the permission to read it. */
    void locateDevice(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds, while the app's requests run. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The next activity that the app starts, waiting for it. */
    Intent nextStartedActivity() throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The text of a dialog's message, or "" when it has none. */
    static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Confirms the emergency code's dialog, and waits for the dialog that shows the new code. */
    static AlertDialog confirmEmergency() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> messageOf(ShadowDialog.getLatestDialog()).contains("code d'urgence est"));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the emergency code's dialog, and waits for the toast that says no code was made. */
    static void confirmEmergencyFails() throws InterruptedException {
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Le code d'urgence n'a pas pu être générer. Veuillez réessayer s'il vous plait.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Posts a form to a backend script as the app does; gives back "status body". */
    static String post(String script, String... namesAndValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(NekaFinals.HOSTURL + script).openConnection();
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2)
            form.append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8")).append('&');
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (status == 200) {
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
        }
        return status + " " + body.toString("UTF-8");
    }

    /** The user's addresses as the backend lists them. */
    static JSONArray adressesOf(String userId) throws Exception {
        return new JSONObject(post("myAdressesFetchingScript.php", "userId", userId).substring(4)).getJSONArray("myAdresses");
    }

    /** The user's address with that title, or null. */
    static JSONObject adressTitled(String userId, String title) throws Exception {
        JSONArray adresses = adressesOf(userId);
        for (int i = 0; i < adresses.length(); i++) {
            if (adresses.getJSONObject(i).getString("title").equals(title))
                return adresses.getJSONObject(i);
        }
        return null;
    }

    /** Saves an address on the backend and gives back its record. */
    static JSONObject saveAdress(String userId, String title, String longitude, String latitude) throws Exception {
        post("addNewAdressScript.php", "userId", userId, "titleBox", title, "descriptionBox", "Près du marché",
                "longBox", longitude, "latBox", latitude);
        return adressTitled(userId, title);
    }
}
