/*
 * Final step of editing a stored address. It takes the address object and two coordinate strings
 * from the launching Intent and prefills the title, description, latitude and longitude boxes.
 * When the button is pressed, it sends the edited values in a background POST to
 * editAdressScript.php. The request identifies the record by the address's location id and the
 * user by Globals.userId. Title and description must be non-empty, while the coordinates are sent
 * exactly as typed. doInBackground passes its result through the shared finalString field to
 * onPostExecute, which shows a toast and finishes the activity on success.
 */
package com.draradex.neka_adresse;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EditingAdressFinalPage extends AppCompatActivity {

    Toolbar mytoolbar=null;

    TextView adressFinalEditingText=null;
    TextView adressFinalTitleText=null;
    TextView adressFinalDescriptionText=null;
    TextView adressFinalLongitudeText=null;
    TextView adressFinalLatitudeText=null;

    EditText adressFinalTitleBox=null;
    EditText adressFinalDescriptionBox=null;
    EditText adressFinalLongitudeBox=null;
    EditText adressFinalLatitudeBox=null;

    Button editingButton=null;

    Typeface oswaldBold,oswaldRegular,oswaldLight=null;

    String lngPoint="";
    String latPoint="";
    /**
     * Starts empty and is set only once a response code is read. If the request throws before
     * that, the returned value is the one from the previous attempt, or the empty string on the
     * first.
     */
    String finalString = "";
    ProgressDialog mydialog = null;

    String titleBox="";
    String descriptionBox="";
    String longBox="";
    String latBox="";
    /**
     * Address being edited, taken from the Intent. Its title and description prefill the boxes,
     * and its location id keys the update request.
     */
    Adress myadress=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editing_adress_final_page);

        initialisation();

        oswaldBold = Typeface.createFromAsset(getAssets(),"fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getAssets(),"fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(),"fonts/oswaldlight.ttf");

        setSupportActionBar(mytoolbar);

        mytoolbar.setTitleTextColor(Color.rgb(255, 255, 255));

        adressFinalEditingText.setTypeface(oswaldBold);
        adressFinalTitleText.setTypeface(oswaldLight);
        adressFinalDescriptionText.setTypeface(oswaldLight);
        adressFinalLongitudeText.setTypeface(oswaldLight);
        adressFinalLatitudeText.setTypeface(oswaldLight);

        adressFinalTitleBox.setTypeface(oswaldRegular);
        adressFinalDescriptionBox.setTypeface(oswaldRegular);
        adressFinalLongitudeBox.setTypeface(oswaldRegular);
        adressFinalLatitudeBox.setTypeface(oswaldRegular);

        editingButton.setTypeface(oswaldBold);


        Intent intent=getIntent();

        // Coordinates arrive as strings and go into the boxes unparsed.
        lngPoint=intent.getStringExtra("lngPoint");
        latPoint=intent.getStringExtra("latPoint");
        // The Intent must carry this extra, because the lines below call methods on it at once.
        myadress=(Adress)intent.getSerializableExtra("myadress");

        adressFinalTitleBox.setText(myadress.getTitle());
        adressFinalDescriptionBox.setText(myadress.getDescription());
        adressFinalLatitudeBox.setText(latPoint);
        adressFinalLongitudeBox.setText(lngPoint);

        editingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Values are copied into fields at click time so the background task reads them
                // instead of touching views off the UI thread.
                titleBox=adressFinalTitleBox.getText().toString();
                descriptionBox=adressFinalDescriptionBox.getText().toString();
                longBox=adressFinalLongitudeBox.getText().toString();
                latBox=adressFinalLatitudeBox.getText().toString();

                // Only title and description are required; empty latitude or longitude boxes are
                // still sent as empty strings.
                if(titleBox.isEmpty()==true || descriptionBox.isEmpty()==true)
                {
                    Toast.makeText(EditingAdressFinalPage.this,"Veuillez inserer le titre et la description", Toast.LENGTH_SHORT).show();
                }
                else {


                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {

                            try {
                                URL url = new URL(NekaFinals.HOSTURL + "editAdressScript.php");
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setDoOutput(true);
                                conn.setRequestMethod("POST");
                                conn.setRequestProperty("Accept-Charset", "UTF-8");

                                // HashMap order is unspecified, so the field order in the body can
                                // differ between runs.
                                Map<String, String> parameters = new HashMap<String, String>();

                                parameters.put("identification", "IDENTIFICATION_PLACEHOLDER");
                                parameters.put("userId", Globals.userId);
                                parameters.put("titleBox", titleBox);
                                parameters.put("descriptionBox", descriptionBox);
                                parameters.put("longBox", longBox);
                                parameters.put("latBox", latBox);
                                parameters.put("locationId",myadress.getLocationId());

                                StringBuilder sbParams = new StringBuilder();
                                String paramsString = null;

                                for (String key : parameters.keySet()) {
                                    // Builds key=value& pairs. For example, a title "Rue 5"
                                    // becomes titleBox=Rue+5&, and the body keeps a trailing
                                    // ampersand.
                                    sbParams.append(key).append("=").append(URLEncoder.encode(parameters.get(key))).append("&");
                                }
                                paramsString = sbParams.toString();
                                conn.connect();

                                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                                // writeBytes drops the high byte of each char, which loses nothing
                                // because the encoded string is ASCII only.
                                dos.writeBytes(paramsString);
                                dos.flush();
                                dos.close();
                                Log.d("Response", ": " + conn.getResponseCode() + " " + conn.getResponseMessage());

                                // Only HTTP 200 counts as success; the response body is not read.
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    finalString = "success";
                                } else {
                                    finalString = "failure";
                                }
                                conn.disconnect();

                            } catch (Exception e) {

                                // Only logs the error; finalString is not assigned here, so it
                                // keeps its earlier value.
                                e.printStackTrace();

                            }

                            return finalString;

                        }

                        protected void onPreExecute() {

                            // Stored in the field so onPostExecute, also on the UI thread, can
                            // dismiss it.
                            mydialog = new ProgressDialog(EditingAdressFinalPage.this);
                            mydialog.setTitle("Modification");
                            mydialog.setMessage("Modification en cours...");
                            mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mydialog.setIndeterminate(false);
                            mydialog.show();
                        }

                        ;

                        protected void onPostExecute(String result) {

                            if (mydialog != null) {
                                mydialog.dismiss();
                            }

                            // On "success" a toast is shown and the page closes. On "failure", or
                            // any other value such as the initial empty string, a retry toast is
                            // shown and the page stays open so the user can resubmit.
                            if (result.contentEquals("success")) {
                                Toast.makeText(EditingAdressFinalPage.this, "Adresse modifiée avec succès! Merci", Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (result.contentEquals("failure")) {
                                Toast.makeText(EditingAdressFinalPage.this, "Echec dans la modifcation de l'adresse. Veuillez réessayer, Merci!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(EditingAdressFinalPage.this, "Echec dans la modification de l'adresse. Veuillez réessayer, Merci!", Toast.LENGTH_SHORT).show();
                            }

                        }

                    }.execute();
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.emergencyMenuItem) {


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the view fields from activity_editing_adress_final_page; onCreate uses every one of
     * them right after.
     */
    private void initialisation()
    {
        mytoolbar=findViewById(R.id.my_toolbar3);

        adressFinalEditingText=findViewById(R.id.adressFinalEditingText);
        adressFinalTitleText=findViewById(R.id.adressFinalEditingTitleText);
        adressFinalDescriptionText=findViewById(R.id.adressFinalEditingDescriptionText);
        adressFinalLongitudeText=findViewById(R.id.adressFinalEditingLongitudeText);
        adressFinalLatitudeText=findViewById(R.id.adressFinalEditingLatitudeText);

        adressFinalTitleBox=findViewById(R.id.adressFinalEditingTitleBox);
        adressFinalDescriptionBox=findViewById(R.id.adressFinalEditingDescriptionBox);
        adressFinalLongitudeBox=findViewById(R.id.adressFinalEditingLongitudeBox);
        adressFinalLatitudeBox=findViewById(R.id.adressFinalEditingLatitudeBox);

        editingButton=findViewById(R.id.adressFinalEditingButton);

    }


}
