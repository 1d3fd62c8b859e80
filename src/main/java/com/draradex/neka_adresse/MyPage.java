/*
 * Runs the main screen: a toolbar, a two-tab pager over the localisation and address-list
 * fragments, and an options menu. onCreate finds the views, loads the fonts, builds the pager from
 * getFragments and then styles the tab labels. The menu can open the scanner after a
 * camera-permission check, open the help page, change the password, log out by emptying the login
 * file, or generate an emergency code. The emergency path chains a confirmation dialog, a
 * location-permission check, a last-known-location lookup and a background POST. These steps share
 * their state through the lngBox, latBox, finalResult and myprogressdialog fields.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPage extends AppCompatActivity {
    Toolbar mytoolbar = null;
    ViewPager contentPager = null;
    TabLayout tabLayout = null;
    List<Fragment> myfragments = null;

    /**
     * Loaded from the app's assets in onCreate; the bold face is set on the tab titles.
     */
    Typeface oswaldBold, oswaldRegular, oswaldLight;

    /**
     * Name of the private app file that the logout item truncates to zero bytes.
     */
    String loginFileName= "naLoginFile";
    /**
     * Created in the emergency task's onPreExecute and dismissed in its onPostExecute; null until
     * the first request.
     */
    ProgressDialog myprogressdialog=null;
    /**
     * Field, not local: set by each background request, to "failure" when it throws.
     */
    String finalResult="";
    /**
     * Longitude and latitude as decimal strings, sent as longBox and latBox; both start at "0" and
     * are overwritten from the location fix just before each emergency request, because the
     * background task reads them from these fields.
     */
    String lngBox="0";
    String latBox = "0";
    /**
     * Given a fresh client each time the emergency code is confirmed while location permission is
     * held.
     */
    FusedLocationProviderClient  myfusedclient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialisation, because findViewById returns null for
        // views that are not yet inflated.
        setContentView(R.layout.activity_my_page);

        //Initilaisation of components
        this.initialisation();

        //Font initialisation
        oswaldBold = Typeface.createFromAsset(getAssets(), "fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(), "fonts/oswaldlight.ttf");

        //Toolbar initialisation
        setSupportActionBar(mytoolbar);
        mytoolbar.setTitleTextColor(Color.rgb(255,255,255));


        //TabLayout Initialisation
        //Getting the myfragments from the method getFragments()
        myfragments = getFragments();

        //Other Initialisation
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager(),myfragments,MyPage.this);
        //Linking the PagerAdapter with the ViewPager

        contentPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per adapter page, titled by getPageTitle, so the font
        // loop below must come after it or there would be no tab views to style.
        tabLayout.setupWithViewPager(contentPager);

        //Applying the bold font to the tab titles
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        // The TabLayout's first child is the strip that holds one view per tab, and each tab
        // view's TextView children are its labels; with the two pages here, tabsCount is 2 and
        // each label gets the bold face.
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(oswaldBold, Typeface.NORMAL);
                }
            }
        }
    }
    /**
     * List order sets tab order and must match PagerAdapter's titles: index 0 is the localisation
     * fragment under "Localiser", index 1 the address list under "Mes adresses".
     */
    private List<Fragment> getFragments(){
        List<Fragment> fragmentList = new ArrayList<>();

        // Fragment.instantiate creates each fragment from its class name through its no-argument
        // constructor.
        fragmentList.add(LocalisationFragment.instantiate(this,LocalisationFragment.class.getName()));
        fragmentList.add(MyAdressesFragment.instantiate(this,MyAdressesFragment.class.getName()));

        return fragmentList;
    }
    /**
     * Must run after setContentView; a field stays null if its id is not in the layout.
     */
    private void initialisation(){
        mytoolbar = findViewById(R.id.my_toolbar);
        contentPager = findViewById(R.id.contentPager);
        tabLayout = findViewById(R.id.contentTabLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // actionmenu supplies the item ids that onOptionsItemSelected switches on.
        menuInflater.inflate(R.menu.actionmenu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera and location requests on this page both use code 6191. This handler reads
        // only the first result and starts nothing, so the user must pick the menu item again
        // after granting.
        if(requestCode == 6191){
            if(grantResults.length==1){
                int permissionStatus = grantResults[0];
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Without CAMERA, only the permission request is made on this tap; with it, the
            // scanner page opens at once.
            case R.id.scanningCodeMenuItem:
                //Need camera permission
                if(ContextCompat.checkSelfPermission(MyPage.this,Manifest.permission.CAMERA)
                        !=
                        PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(MyPage.this
                            ,new String[]{Manifest.permission.CAMERA},6191);
                }
                else
                    startActivity(new Intent(MyPage.this,ScanningPage.class));
                break;
            case R.id.helpMenuItem:
                // An ACTION_VIEW intent with a web address lets the system choose an app to show
                // the help page.
                Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                helpIntent.setData(Uri.parse("https://www.mapcode-service.example#contact-form"));
                startActivity(helpIntent);
                break;
            case R.id.emergencyMenuItem:
                // Code generation begins only from the positive button; the "Annuler" button just
                // closes the dialog.
                AlertDialog.Builder myBuilder = new AlertDialog.Builder(MyPage.this);
                myBuilder.setTitle("Confirmation");
                // Html.fromHtml makes the <br/> and <b> tags render as line breaks and bold text.
                myBuilder.setMessage(Html.fromHtml("Voulez-vous vraiment générer un code d'urgence pour votre emplacement actuel? <br/><br/> <b>Ce code ne dure que 24h.</b>"));
                myBuilder.setIcon(R.drawable.adressicon);
                myBuilder.setPositiveButton("Oui, Générer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without fine location, only the permission request is made and no code
                        // is generated on this tap.
                        if (ContextCompat.checkSelfPermission(MyPage.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MyPage.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 6191);
                        } else {
                            // getLastLocation gives the last known fix and does not request a new
                            // one. Its result can be null, and then the check below skips the
                            // request and shows no message.
                            myfusedclient = LocationServices.getFusedLocationProviderClient(MyPage.this);
                            // Listeners added without an executor run on the main thread, so the
                            // task below is started, and its onPreExecute runs, on the UI thread.
                            myfusedclient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        lngBox = String.valueOf(location.getLongitude());
                                        latBox = String.valueOf(location.getLatitude());

                                        // onPreExecute shows the spinner, doInBackground makes the
                                        // network call off the UI thread, and onPostExecute closes
                                        // the spinner and reports the outcome.
                                        new AsyncTask<Void, Void, String>() {
                                            @Override
                                            protected String doInBackground(Void... voids) {
                                                try {
                                                    // HOSTURL ends with '/', so the script name is
                                                    // appended directly.
                                                    URL emergencyUrl = new URL(NekaFinals.HOSTURL + "emergencyTicketGeneratingScript.php");
                                                    HttpURLConnection myconnection = (HttpURLConnection) emergencyUrl.openConnection();
                                                    // setDoOutput(true) allows a request body to be
                                                    // written through getOutputStream.
                                                    myconnection.setDoOutput(true);
                                                    myconnection.setRequestMethod("POST");
                                                    myconnection.setRequestProperty("Accept-Charset", NekaFinals.CHARSET);

                                                    // Each pair becomes key=value& with the value
                                                    // URL-encoded, in HashMap iteration order rather
                                                    // than insertion order, so the body ends in a
                                                    // trailing '&'. For example, longBox "2.35" adds
                                                    // longBox=2.35&.
                                                    Map<String, String> parameters = new HashMap<String, String>();
                                                    parameters.put("identification", "YOUR_IDENTIFICATION_KEY");
                                                    parameters.put("emergencyId", "-6191");
                                                    parameters.put("longBox", lngBox);
                                                    parameters.put("latBox", latBox);
                                                    StringBuilder postData = new StringBuilder();
                                                    for (String param : parameters.keySet()) {
                                                        postData.append(param);
                                                        postData.append('=');
                                                        postData.append(URLEncoder.encode(parameters.get(param)));
                                                        postData.append('&');
                                                    }
                                                    String postStr = postData.toString();
                                                    myconnection.connect();

                                                    // writeBytes keeps only the low byte of each char,
                                                    // which is enough because the keys and the
                                                    // URLEncoder output are ASCII.
                                                    DataOutputStream dos = new DataOutputStream(myconnection.getOutputStream());
                                                    dos.writeBytes(postStr);
                                                    dos.flush();
                                                    dos.close();

                                                    // getResponseCode completes the request and reads
                                                    // the status line; the later call reuses that status
                                                    // without another request.
                                                    Log.d("Response", ": " + myconnection.getResponseCode() + " " +
                                                            myconnection.getResponseMessage());

                                                    if (myconnection.getResponseCode() == HttpURLConnection.HTTP_OK) { //success
                                                        BufferedReader inputStream = new BufferedReader(new InputStreamReader(
                                                                myconnection.getInputStream(), NekaFinals.CHARSET));
                                                        StringBuilder returnedStringBuilder = new StringBuilder();
                                                        String responseStr;
                                                        // Reading stops at the end of the stream or at the
                                                        // first empty line, and lines are joined without
                                                        // separators, so a body "AB\nCD" becomes "ABCD".
                                                        while ((responseStr = inputStream.readLine()) != null &&
                                                                responseStr.length() != 0) {
                                                            returnedStringBuilder.append(responseStr);
                                                        }
                                                        String finalstrtoreturn1 = returnedStringBuilder.toString();
                                                        // The "success#" prefix is what onPostExecute
                                                        // checks, and it splits on '#'; an empty body is a
                                                        // failure.
                                                        finalResult = finalstrtoreturn1.isEmpty() ? "failure" : "success#" + finalstrtoreturn1;
                                                        inputStream.close();
                                                    } else {
                                                        // A status other than 200 is treated the same as an
                                                        // empty body.
                                                        finalResult = "failure";
                                                    }
                                                    myconnection.disconnect();

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Any exception, such as a network error or a bad
                                                    // URL, also gives "failure", so the result is either
                                                    // "failure" or "success#" followed by the body.
                                                    finalResult = "failure";
                                                }
                                                return finalResult;
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                // A new dialog is built for each request and stored
                                                // in the field so that onPostExecute can dismiss it.
                                                myprogressdialog = new ProgressDialog(MyPage.this);
                                                myprogressdialog.setTitle("Generation");
                                                myprogressdialog.setMessage("Generation du code en cours...");
                                                myprogressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                myprogressdialog.setIndeterminate(false);
                                                myprogressdialog.show();
                                            }

                                            @Override
                                            protected void onPostExecute(String s) {
                                                if (myprogressdialog != null) {
                                                    myprogressdialog.dismiss();
                                                }
                                                // A body "ABC123" arrives as "success#ABC123",
                                                // splits into ["success", "ABC123"], and values[1]
                                                // is the code. A body that itself holds '#' is cut
                                                // there: "AB#CD" gives "AB".
                                                if (s.contains("success") && s.contains("#")) {
                                                    String[] values = s.split("#");
                                                    // values is effectively final, so the share button's
                                                    // listener below can still read values[1] when it is
                                                    // clicked.
                                                    String alertMessage = "Votre Nouveau code d'urgence est : <b>"
                                                            + values[1] + "</b><br/><br/>" +
                                                            " Vous pouvez l'enregistrer ou le partager avec quelqu'un en cliquant sur \"Partager\" ";
                                                    AlertDialog.Builder myalertBuilder = new AlertDialog.Builder(MyPage.this);
                                                    myalertBuilder.setTitle("Urgence");
                                                    myalertBuilder.setMessage(Html.fromHtml(alertMessage));
                                                    myalertBuilder.setIcon(R.drawable.adressicon);
                                                    myalertBuilder.setPositiveButton("Partager!", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent sendIntent = new Intent();
                                                            sendIntent.setAction(Intent.ACTION_SEND);
                                                            // The shared text is the service's web address with
                                                            // values[1] appended as the codeMali query
                                                            // parameter.
                                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.mapcode-service.example?codeMali=" + values[1]);
                                                            sendIntent.setType("text/plain");

                                                            // Try to invoke the intent.
                                                            startActivity(Intent.createChooser(sendIntent,
                                                                    getResources().getText(R.string.send_to)));
                                                        }
                                                    });
                                                    myalertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                                    AlertDialog theResultAlert = myalertBuilder.create();
                                                    theResultAlert.show();

                                                } else if (s.contentEquals("failure")) {
                                                    Toast.makeText(MyPage.this, "Le code d'urgence n'a pas pu être générer. Veuillez réessayer s'il vous plait.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(MyPage.this, "Le code d'urgence n'a pas pu être générer. Veuillez réessayer s'il vous plait.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                            });

                        }
                    }
                });
                myBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog myAlert = myBuilder.create();
                myAlert.show();
                break;



            case R.id.changePasswordMenu:
                startActivity(new Intent(MyPage.this,ChangePasswordPage.class));
                break;
            case R.id.logoutMenuItem:
                // Opening with MODE_PRIVATE truncates the file, and writing no bytes leaves it
                // empty.
                try{
                    FileOutputStream myf = openFileOutput(loginFileName,MODE_PRIVATE);
                    myf.write("".getBytes());
                    myf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // MainActivity starts even if the write failed, and finish removes this page so
                // that Back does not return to it.
                startActivity(new Intent(MyPage.this,MainActivity.class));
                finish();
                break;

        }
        // Each handled case breaks out to this line, so every item returns what the base class
        // reports.
        return super.onOptionsItemSelected(item);
    }
}
