/*
 * Lets a user type a code, posts it to a server endpoint and opens the returned coordinates in a
 * maps app; from the menu it can also turn the device's last known location into an emergency code
 * that is shown in a dialog and offered for sharing. Both network paths follow the same sequence:
 * onPreExecute shows a progress dialog, doInBackground sends a form-encoded POST built from a
 * HashMap, and onPostExecute dismisses the dialog and branches on the returned text. Results pass
 * through the activity fields finalString and finalResult. The coordinates are read from lngBox
 * and latBox, which the location callback fills just before it starts the task. onCreate must bind
 * the views through initialisation before it styles them or installs the toolbar.
 */
package com.draradex.neka_adresse;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * All state lives in package-private fields that the anonymous listeners and AsyncTask subclasses
 * read and write directly; every one of those callbacks runs on the main thread except
 * doInBackground.
 */
public class StartupPage extends AppCompatActivity {

    /**
     * Loaded from assets on each onCreate and applied to the four bound views.
     */
    Typeface oswaldBold;
    Typeface oswaldRegular;
    Typeface oswaldLight;

    /**
     * Created only when the emergency flow finds the location permission already granted, and
     * stays null until then.
     */
    FusedLocationProviderClient myfusedclient = null;

    /**
     * Last known longitude and latitude as text; onSuccess writes them on the main thread right
     * before starting the task, and doInBackground reads them as the longBox and latBox form
     * values.
     */
    String lngBox = "";
    String latBox = "";

    /**
     * Coordinates split from a search response, where the first part is the longitude and the
     * second the latitude.
     */
    String lngPoint = "";
    String latPoint = "";

    /**
     * finalResult carries the emergency task's outcome and finalString the search task's; both are
     * reused across taps, so each run overwrites the previous value before returning it.
     */
    String finalResult = "";
    String finalString = "";

    /**
     * myprogressdialog belongs to the emergency task and mydialog to the search task; each run
     * creates a new one, and only the matching onPostExecute dismisses it.
     */
    ProgressDialog myprogressdialog = null;
    ProgressDialog mydialog = null;

    Toolbar mytoolbar = null;
    EditText codeMaliBox = null;
    TextView codeMaliText = null;
    Button searchingButton = null;
    TextView authorText = null;

    /**
     * Filled from the input box on each tap and read later by the search task's doInBackground on
     * the worker thread.
     */
    String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_page);

        // Has to run before anything below, because every view field is null until findViewById
        // fills it; styling the views or calling setSupportActionBar first would throw a
        // NullPointerException.
        initialisation();

        oswaldBold = Typeface.createFromAsset(getAssets(), "fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(),"fonts/oswaldlight.ttf");


        //toolbar
        setSupportActionBar(mytoolbar);
        mytoolbar.setTitleTextColor(Color.rgb(255,255,255));

        codeMaliText.setTypeface(oswaldBold);
        codeMaliBox.setTypeface(oswaldLight);
        searchingButton.setTypeface(oswaldRegular);
        authorText.setTypeface(oswaldRegular);

        //locating button action
        searchingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on the main thread at the moment of the click, before any task exists.
                code = codeMaliBox.getText().toString();

                // Only an empty box is rejected; whitespace such as " " is not empty and is sent
                // as is.
                if(!code.isEmpty()){
                    // Each click builds and executes a new task whose onPostExecute receives
                    // whatever doInBackground returned.
                    new AsyncTask<Void,Void,String>(){
                        @Override
                        protected String doInBackground(Void... voids) {
                            try {
                                // The script name is appended directly, so HOSTURL has to supply
                                // any separating slash.
                                URL myUrl = new URL(NekaFinals.HOSTURL + "codeAdressFetchingScript.php");
                                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                                // setDoOutput has to be set before connect and getOutputStream;
                                // without it getOutputStream throws, and the catch turns the run
                                // into an empty result.
                                connection.setDoOutput(true);
                                connection.setRequestMethod("POST");
                                connection.setRequestProperty( "Accept-Charset", "UTF-8");

                                // Every value below is URL-encoded, and each pair is followed by
                                // "&". For a code of "A B" the body includes the segment
                                // "code=A+B&"; HashMap order is not fixed, so the two pairs may
                                // come in either order.
                                Map<String,String> variables = new HashMap<>();
                                variables.put("identification","YOUR_IDENTIFICATION_KEY");
                                variables.put("code",code);

                                StringBuilder variableForRequest = new StringBuilder();
                                for (String key : variables.keySet()) {
                                    variableForRequest.append(key + "=" + URLEncoder.encode(variables.get(key))+"&");
                                }

                                String finalRequest = variableForRequest.toString();

                                connection.connect();

                                // writeBytes keeps only the low byte of each char, which loses
                                // nothing here because URLEncoder output is plain ASCII.
                                DataOutputStream mydataStream = new DataOutputStream(connection.getOutputStream());
                                mydataStream.writeBytes(finalRequest);
                                mydataStream.flush();
                                mydataStream.close();

                                // getResponseCode blocks until the status line arrives; the log
                                // line is for debugging only and has no effect on the result.
                                String dataResponse = ": "+connection.getResponseCode()+" "+connection.getResponseMessage();
                                Log.d("Response",dataResponse);

                                // Only a 200 status reads the body; any other status becomes the
                                // literal "failure".
                                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                                    BufferedReader mybuffReader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                                    StringBuilder stringBuilder = new StringBuilder();
                                    String executingLine;
                                    // reading stops at the end of the stream or at the first empty line
                                    while(((executingLine = mybuffReader.readLine()) != null) && (executingLine.length() != 0)){
                                        // Lines are joined with no separator, so a body of "-8.0#"
                                        // followed by "12.6" on the next line becomes "-8.0#12.6".
                                        stringBuilder.append(executingLine);
                                    }

                                    finalString = stringBuilder.toString();
                                    mybuffReader.close();
                                }
                                else{
                                    //request failed
                                    finalString = "failure";
                                }
                                connection.disconnect();

                            } catch (Exception ex) {
                                // Any exception, whether a bad URL, a network error or an I/O
                                // failure, yields an empty string, which onPostExecute sends to
                                // the retry toast instead of the not-found toast.
                                ex.printStackTrace();
                                finalString = "";
                            }
                            return finalString;
                        }

                        @Override
                        protected void onPreExecute() {
                            // Built on the main thread before the worker starts, so the spinner is
                            // visible for the whole request.
                            mydialog = new ProgressDialog(StartupPage.this);
                            mydialog.setTitle("Recherche");
                            mydialog.setMessage("Recherche de l'emplacement en cours...");
                            mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mydialog.setIndeterminate(false);
                            mydialog.show();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            if(mydialog != null)
                                mydialog.dismiss();
                            // This check comes first, so any response containing '#' is treated as
                            // coordinates; "-8.0#12.6" gives lngPoint "-8.0" and latPoint "12.6".
                            if(s.contains("#")){
                                String dataResult[] = s.split("#");
                                lngPoint = dataResult[0];
                                latPoint = dataResult[1];

                                //open the location in Google Maps
                                Uri gmmIntentUri = Uri.parse("geo:"+latPoint+","+lngPoint+"?q="+latPoint+","+lngPoint+"&z=12");

                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                // Pinning the package limits the intent to that one app;
                                // resolveActivity returns null when it is not installed, and then
                                // nothing is shown.
                                mapIntent.setPackage("com.google.android.apps.maps");
                                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                }

                            }
                            else if(s.contentEquals("failure")){
                                Toast.makeText(StartupPage.this, "Cet emplacement est introuvable!", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                Toast.makeText(StartupPage.this, "Emplacement introuvable. Veuillez reéssayer s'il vous plait.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }
                else{
                    Toast.makeText(StartupPage.this, "Veuillez saisir un code Mali s'il vous plait.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Must run after setContentView, because findViewById searches the layout that call inflated.
     */
    private void initialisation() {
        mytoolbar = findViewById(R.id.startup_toolbar);
        codeMaliBox = findViewById(R.id.startup_codeMaliBox);
        codeMaliText = findViewById(R.id.startup_codeMaliText);
        searchingButton = findViewById(R.id.startup_searchingButton);
        authorText = findViewById(R.id.author_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate the menu
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.startupmainactionmenu,menu);
        // Activity's default returns true, so the inflated menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //When clicking the different options in menu bar
        switch(item.getItemId()){
            // Choosing this item only opens a confirmation; no location read or network request
            // happens until the positive button is pressed.
            case R.id.startup_emergencyItem:
                AlertDialog.Builder emergencyAlertBuilder = new AlertDialog.Builder(StartupPage.this);
                emergencyAlertBuilder.setTitle("Confirmation");
                // Html.fromHtml turns the <br/> and <b> tags into line breaks and bold text inside
                // the dialog message.
                emergencyAlertBuilder.setMessage(Html.fromHtml("Voulez-vous vraiment générer un code d'urgence pour votre emplacement actuel? <br/><br/> <b>Ce code ne dure que 24h.</b>"));
                emergencyAlertBuilder.setIcon(R.drawable.adressicon);
                emergencyAlertBuilder.setPositiveButton("Oui, Générer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Without the fine location permission, this tap only asks for it and
                        // generates nothing; the user has to confirm again once it is granted.
                        if(ContextCompat.checkSelfPermission(StartupPage.this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions(StartupPage.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},6191);
                        }
                        else{
                            // A new client is obtained each time this branch runs and is kept in
                            // the field.
                            myfusedclient = LocationServices.getFusedLocationProviderClient(StartupPage.this);
                            myfusedclient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // getLastLocation can succeed with a null Location when no fix
                                    // is cached; then no code is generated and no message appears.
                                    if (location != null) {
                                        //extract the longitude and latitude of the emplacement
                                        double lng = location.getLongitude();
                                        double lat = location.getLatitude();

                                        // String.valueOf on a double gives text such as "12.6" or
                                        // "-8.0"; values below 0.001 in magnitude use exponent
                                        // form, for example "1.0E-4".
                                        lngBox = String.valueOf(lng);
                                        latBox = String.valueOf(lat);

                                        new AsyncTask<Void,Void,String>(){
                                            @Override
                                            protected String doInBackground(Void... voids) {
                                                try {
                                                    URL myUrl = new URL(NekaFinals.HOSTURL + "emergencyTicketGeneratingScript.php");
                                                    HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                                                    connection.setDoOutput(true);
                                                    connection.setRequestMethod("POST");
                                                    connection.setRequestProperty( "Accept-Charset", "UTF-8");

                                                    Map<String,String> variables = new HashMap<>();
                                                    variables.put("identification","YOUR_IDENTIFICATION_KEY");
                                                    // The same fixed value is sent with every emergency
                                                    // request, alongside the two coordinates.
                                                    variables.put("emergencyId","-6191");
                                                    variables.put("longBox",lngBox);
                                                    variables.put("latBox",latBox);

                                                    StringBuilder variableForRequest = new StringBuilder();
                                                    for (String key : variables.keySet()) {
                                                        variableForRequest.append(key + "=" + URLEncoder.encode(variables.get(key))+"&");
                                                    }

                                                    String finalRequest = variableForRequest.toString();

                                                    connection.connect();

                                                    DataOutputStream mydataStream = new DataOutputStream(connection.getOutputStream());
                                                    mydataStream.writeBytes(finalRequest);
                                                    mydataStream.flush();
                                                    mydataStream.close();

                                                    String dataResponse = ": "+connection.getResponseCode()+" "+connection.getResponseMessage();
                                                    Log.d("Response",dataResponse);

                                                    // As in the search task, only a 200 status leads to
                                                    // reading the body.
                                                    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                                                        BufferedReader mybuffReader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                                                        StringBuilder stringBuilder = new StringBuilder();
                                                        String executingLine;
                                                        // Same rule as the search loop: reading stops at the
                                                        // first empty line, and the lines are joined with no
                                                        // separator.
                                                        while(((executingLine = mybuffReader.readLine()) != null) && (executingLine.length() != 0)){
                                                            stringBuilder.append(executingLine);
                                                        }

                                                        // The "success#" prefix is added here, so a server
                                                        // body of "ABC123" becomes "success#ABC123" and the
                                                        // check in onPostExecute passes for every 200
                                                        // response with a body; an empty body is a failure.
                                                        finalResult = stringBuilder.length() != 0 ? "success#"+stringBuilder.toString() : "failure";
                                                        mybuffReader.close();
                                                    }
                                                    else{
                                                        //request failed
                                                        finalResult = "failure";
                                                    }
                                                    connection.disconnect();

                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    // Unlike the search task, an exception here becomes
                                                    // "failure", so every error path reaches the same
                                                    // toast.
                                                    finalResult = "failure";
                                                }
                                                return finalResult;
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                myprogressdialog = new ProgressDialog(StartupPage.this);
                                                myprogressdialog.setTitle("Generation");
                                                myprogressdialog.setMessage("Generation du code en cours...");
                                                myprogressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                myprogressdialog.setIndeterminate(false);
                                                myprogressdialog.show();
                                            }

                                            @Override
                                            protected void onPostExecute(String s) {
                                                if(myprogressdialog != null)
                                                    myprogressdialog.dismiss();
                                                // With the prefix added above, "success#ABC123"
                                                // splits into values[1] = "ABC123"; if the server
                                                // body itself contains '#', only the text before it
                                                // is shown and shared.
                                                if(s.contains("success") && s.contains("#")){
                                                    String[] values = s.split("#");
                                                    // This local finalString shadows the field of the
                                                    // same name and leaves the field untouched.
                                                    String finalString = "Votre Nouveau code d'urgence est : <b>"+values[1]+"</b><br/><br/> Vous pouvez l'enregistrer ou le partager avec quelqu'un en cliquant sur \"Partager\" ";
                                                    AlertDialog. Builder resultBuilder = new AlertDialog. Builder(StartupPage.this);
                                                    resultBuilder.setTitle("Urgence");
                                                    resultBuilder.setMessage(Html.fromHtml(finalString));
                                                    resultBuilder.setIcon(R.drawable.adressicon);
                                                    resultBuilder.setPositiveButton("Partager!", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent sendIntent = new Intent();
                                                            sendIntent.setAction(Intent.ACTION_SEND);
                                                            // The shared text is a lookup address with the code
                                                            // appended as is; values is an effectively final
                                                            // local, so the inner listener can capture it.
                                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.codelookup.example?codeMali="+values[1]);
                                                            sendIntent.setType("text/plain");
                                                            // createChooser lets the user pick the target app,
                                                            // with a title taken from R.string.send_to.
                                                            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
                                                        }
                                                    });
                                                    // The empty listener still closes the dialog,
                                                    // because AlertDialog dismisses itself after any
                                                    // button click.
                                                    resultBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                        }
                                                    });
                                                    resultBuilder.create().show();
                                                }
                                                else if(s.contentEquals("failure")){
                                                    Toast.makeText(StartupPage.this, "Le code d'urgence n'a pas pu être générer. Veuillez réessayer s'il vous plait.", Toast.LENGTH_SHORT).show();
                                                }
                                                else{
                                                    Toast.makeText(StartupPage.this, "Le code d'urgence n'a pas pu être générer. Veuillez réessayer s'il vous plait.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                            });
                        }
                    }
                });

                // Cancelling does nothing beyond the dialog's own automatic dismissal, so no
                // permission check or location read takes place.
                emergencyAlertBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                emergencyAlertBuilder.create().show();
            break;

            case R.id.startup_mainInscriptionItem:
                // Opens the registration page with ACTION_VIEW, which hands it to whichever
                // browser handles the URI.
                Intent mainIntent = new Intent(Intent.ACTION_VIEW);
                mainIntent.setData(Uri.parse("https://www.codelookup.example/user/register.php"));
                startActivity(mainIntent);
                break;

            case R.id.startup_mainLoginItem:
                // Login goes to MainActivity inside the app rather than to a web page.
                Intent mainIntent2 = new Intent(StartupPage.this, MainActivity.class);
                startActivity(mainIntent2);
                break;
        }
        // Called for every item, handled or not, and its result is what the menu system receives.
        return super.onOptionsItemSelected(item);
    }
}
