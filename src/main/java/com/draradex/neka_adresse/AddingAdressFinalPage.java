/*
 * Final form of the address-adding flow. It shows title and description boxes, plus longitude and
 * latitude boxes prefilled from the "lngPoint" and "latPoint" intent extras, and posts all four to
 * the server. A click on the add button copies the boxes into the string fields and stops with a
 * toast if the title or description is empty; otherwise it starts an AsyncTask. onPreExecute shows
 * a spinner dialog. doInBackground sends a form-encoded POST to addNewAdressScript.php under
 * NekaFinals.HOSTURL and records "success" or "failure" in finalString from the HTTP status.
 * onPostExecute dismisses the dialog, toasts the outcome and closes the screen only on success.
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

public class AddingAdressFinalPage extends AppCompatActivity {
        Toolbar mytoolbar=null;
        TextView adressFinalAddingText = null;
        TextView adressFinalTitleText = null;
        TextView adressFinalDescriptionText = null;
        TextView adressFinalLongitudeText = null;
        TextView adressFinalLatitudeText = null;
        EditText adressFinalTitleBox = null;
        EditText adressFinalDescriptionBox = null;
        EditText adressFinalLongitudeBox = null;
        EditText adressFinalLatitudeBox = null;
        Button addingButton = null;

        String lngPoint = "";
        String latPoint = "";
        /**
         * Written by the background task and returned from it. As a field it keeps the outcome of
         * an earlier click, so a later request that throws before setting it returns that older
         * value, or "" if none was ever set.
         */
        String finalString = "";
        ProgressDialog mydialog = null;

    // Different fonts
    Typeface oswaldBold;
    Typeface oswaldLight;
    Typeface oswaldRegular;

    /**
     * Snapshots of the four edit boxes, taken on each click, so the background thread reads plain
     * strings instead of touching views off the UI thread.
     */
    String titleBox = "";
    String descriptionBox = "";
    String longBox = "";
    String latBox = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initialisation(), because findViewById returns null
        // until the layout is inflated.
        setContentView(R.layout.activity_adding_adress_final_page);
        initialisation();

        // Initializing different font
        oswaldBold = Typeface.createFromAsset(getAssets(),"fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(),"fonts/oswaldlight.ttf");

        setSupportActionBar(mytoolbar);
        mytoolbar.setTitleTextColor(Color.rgb(255,255,255));


        adressFinalAddingText.setTypeface(oswaldBold);
        adressFinalTitleText.setTypeface(oswaldLight);
        adressFinalDescriptionText.setTypeface(oswaldLight);
        adressFinalLongitudeText.setTypeface(oswaldLight);
        adressFinalLatitudeText.setTypeface(oswaldLight);
        adressFinalTitleBox.setTypeface(oswaldRegular);
        adressFinalDescriptionBox.setTypeface(oswaldRegular);
        adressFinalLongitudeBox.setTypeface(oswaldRegular);
        adressFinalLatitudeBox.setTypeface(oswaldRegular);
        addingButton.setTypeface(oswaldBold);

        // Coordinates arrive from the map screen as strings, and a missing extra gives null. The
        // user can still edit them, because the request sends the box contents rather than
        // lngPoint and latPoint.
        Intent myintent = getIntent();
        lngPoint = myintent.getStringExtra("lngPoint");
        latPoint = myintent.getStringExtra("latPoint");
        adressFinalLatitudeBox.setText(latPoint);
        adressFinalLongitudeBox.setText(lngPoint);

        addingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleBox = adressFinalTitleBox.getText().toString();
                descriptionBox = adressFinalDescriptionBox.getText().toString();
                longBox = adressFinalLongitudeBox.getText().toString();
                latBox = adressFinalLatitudeBox.getText().toString();
                // Only title and description are required; longitude and latitude may be sent
                // empty.
                if(titleBox.isEmpty() || descriptionBox.isEmpty()){
                    Toast.makeText(AddingAdressFinalPage.this,"Veuillez inserer le titre et la description",Toast.LENGTH_SHORT).show();
                    return;
                }

                AsyncTask<Void, Void, String> myAsync = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                    try{
                        URL url = new URL(NekaFinals.HOSTURL + "addNewAdressScript.php");
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        // setDoOutput(true) is needed before getOutputStream can carry the request
                        // body.
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Accept-Charset", "UTF-8");

                        // Keys are the field names the server script receives. HashMap iteration
                        // order is unspecified, so the order of pairs in the body can vary.
                        Map<String, String> mParam = new HashMap<String, String>();
                        mParam.put("identification", "IDENTIFICATION_KEY_PLACEHOLDER");
                        mParam.put("userId", Globals.userId);
                        mParam.put("titleBox", titleBox);
                        mParam.put("descriptionBox", descriptionBox);
                        mParam.put("longBox", longBox);
                        mParam.put("latBox", latBox);

                        StringBuilder sbParams = new StringBuilder();
                        String paramString = null;
                        for (String key : mParam.keySet()) {
                            // Values are URL-encoded and keys are not, and every pair gets a
                            // trailing "&". For example, titleBox "Ma maison" and latBox "12.6"
                            // yield "titleBox=Ma+maison&latBox=12.6&", with the last "&" kept. A
                            // null value, such as an unset Globals.userId, makes encode throw, and
                            // control lands in the catch.
                            sbParams.append(key + "=" + URLEncoder.encode(mParam.get(key)) + "&");
                        }
                        paramString = sbParams.toString();

                        conn.connect();
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        // writeBytes keeps only the low byte of each char, which is enough because
                        // URLEncoder output is plain ASCII.
                        dos.writeBytes(paramString);
                        dos.flush();
                        dos.close();

                        Log.d("Response", ": " + conn.getResponseCode()+" "+conn.getResponseMessage());
                        // Any status other than 200 counts as failure, including other 2xx codes.
                        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                            finalString = "success";
                        }else{
                            finalString = "failure";
                        }
                        conn.disconnect();
                    }catch (Exception e){
                        // Exceptions anywhere from URL parsing to reading the status are only
                        // printed; the task then returns whatever finalString already holds.
                        e.printStackTrace();
                    }

                    return finalString;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before doInBackground, so the spinner is visible
                        // for the whole request.
                        mydialog = new ProgressDialog(AddingAdressFinalPage.this);
                        mydialog.setTitle("Ajout");
                        mydialog.setMessage("Ajout en cours...");
                        mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mydialog.setIndeterminate(false);
                        mydialog.show();
                    }

                    @Override
                    protected void onPostExecute(String finalString) {
                        if(mydialog!=null){
                            mydialog.dismiss();
                        }
                        // This parameter shadows the field and holds the value doInBackground
                        // returned. Only "success" closes the activity. "failure" and any other
                        // value, such as "" after an early exception, show the same retry toast
                        // and leave the form filled in.
                        if(finalString.contentEquals("success")){
                            Toast.makeText(AddingAdressFinalPage.this,"Adresse ajoutée avec succès! Merci",Toast.LENGTH_SHORT).show();
                            finish();
                        }else if(finalString.contentEquals("failure")){
                            Toast.makeText(AddingAdressFinalPage.this,"Echec dans l'ajout de l'adresse. Veuillez réessayer, Merci!",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(AddingAdressFinalPage.this,"Echec dans l'ajout de l'adresse. Veuillez réessayer, Merci!",Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                myAsync.execute();
                }
        });

        }

    /**
     * Binds the widget fields used by onCreate. An id missing from the layout leaves its field
     * null, and onCreate then fails when it sets the font.
     */
    private void initialisation() {
        mytoolbar = findViewById(R.id.my_toolbar2);
        adressFinalAddingText = findViewById(R.id.adressFinalAddingText);
        adressFinalTitleText = findViewById(R.id.adressFinalTitleText);
        adressFinalDescriptionText = findViewById(R.id.adressFinalDescriptionText);
        adressFinalLongitudeText = findViewById(R.id.adressFinalLongitudeText);
        adressFinalLatitudeText = findViewById(R.id.adressFinalLatitudeText);
        adressFinalTitleBox = findViewById(R.id.adressFinalTitleBox);
        adressFinalDescriptionBox = findViewById(R.id.adressFinalDescriptionBox);
        adressFinalLongitudeBox = findViewById(R.id.adressFinalLongitudeBox);
        adressFinalLatitudeBox = findViewById(R.id.adressFinalLatitudeBox);
        addingButton = findViewById(R.id.adressFinalAddingButton);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu myMenu) {
        return super.onCreateOptionsMenu(myMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case R.id.emergencyMenuItem:

                break;

        }


        return super.onOptionsItemSelected(item);
    }
}
