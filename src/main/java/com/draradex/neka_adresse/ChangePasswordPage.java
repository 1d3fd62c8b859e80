/*
 * Lets the user change their password. The three boxes are read when the button is pressed, and
 * the new password must equal its confirmation. A confirmation dialog then starts a background
 * POST to changePasswordScript.php carrying Globals.userId and the old and new passwords.
 * doInBackground returns "success" or "failure" to onPostExecute, which swaps the progress dialog
 * for a result dialog; on success, pressing its Ok button finishes the activity. The typed values
 * and the progress dialog are activity fields shared by the click handler and the background task.
 */
package com.draradex.neka_adresse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

public class ChangePasswordPage extends AppCompatActivity {

    Toolbar mytoolbar=null;

    TextView changePasswordText=null;
    TextView oldPasswordText=null;
    TextView newPasswordText=null;
    TextView cnewPasswordText=null;

    EditText oldPasswordBox=null;
    EditText newPasswordBox=null;
    EditText cnewPasswordBox=null;

    Button editingButton=null;

    Typeface oswaldBold,oswaldRegular,oswaldLight=null;

    /**
     * Snapshot of the boxes taken at click time. The background task reads these fields rather
     * than the views, so text typed after the click does not reach the request.
     */
    String oldPass="";
    String newPass="";
    String cnewPass="";
    ProgressDialog mydialog = null;
    /**
     * Written by doInBackground on every path, including the catch, so each attempt returns its
     * own result and never one left over from a previous try.
     */
    String finalString = "failure";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password_page);

        // Must run before setSupportActionBar and the setTypeface calls, which use the view fields
        // it fills.
        initialisation();

        setSupportActionBar(mytoolbar);

        mytoolbar.setTitleTextColor(Color.rgb(255,255,255));

        oswaldBold = Typeface.createFromAsset(getAssets(),"fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getAssets(),"fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(),"fonts/oswaldlight.ttf");

        changePasswordText.setTypeface(oswaldBold);
        oldPasswordText.setTypeface(oswaldRegular);
        newPasswordText.setTypeface(oswaldRegular);
        cnewPasswordText.setTypeface(oswaldRegular);

        oldPasswordBox.setTypeface(oswaldLight);
        newPasswordBox.setTypeface(oswaldLight);
        cnewPasswordBox.setTypeface(oswaldLight);

        editingButton.setTypeface(oswaldRegular);


        editingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                oldPass=oldPasswordBox.getText().toString();
                newPass=newPasswordBox.getText().toString();
                cnewPass=cnewPasswordBox.getText().toString();

                // contentEquals compares characters exactly, so case and trailing spaces matter.
                // Two empty new-password boxes are equal and pass this check.
                if(newPass.contentEquals(cnewPass)==true)
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ChangePasswordPage.this);
                    builder1.setTitle("Confirmation");
                    builder1.setMessage("Etes-vous sûr de vouloir changer votre mot de passe?");
                    builder1.setIcon(R.drawable.adressicon);
                    builder1.setPositiveButton("Oui, Changer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            // onPreExecute runs on the UI thread, doInBackground on a worker
                            // thread, and onPostExecute back on the UI thread with the string
                            // doInBackground returned.
                            new AsyncTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... params) {

                                    try {
                                        URL url = new URL(NekaFinals.HOSTURL + "changePasswordScript.php");
                                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                        conn.setDoOutput(true);
                                        conn.setRequestMethod("POST");
                                        conn.setRequestProperty("Accept-Charset", "UTF-8");

                                        // HashMap iteration order is unspecified, so the order of
                                        // fields in the body can vary; the receiver has to read
                                        // them by name.
                                        Map<String, String> parameters = new HashMap<String, String>();

                                        parameters.put("identification", "IDENTIFICATION_PLACEHOLDER");
                                        parameters.put("userId",Globals.userId);
                                        parameters.put("oldPass",oldPass);
                                        parameters.put("newPass",newPass);

                                        StringBuilder sbParams = new StringBuilder();
                                        String paramsString = null;

                                        for (String key : parameters.keySet()) {
                                            // Each pair is appended as key=value&. For example, an
                                            // old password "a b" becomes oldPass=a+b&, and the
                                            // last pair also keeps its trailing ampersand. The
                                            // one-argument encode uses the platform default
                                            // charset.
                                            sbParams.append(key).append("=").append(URLEncoder.encode(parameters.get(key))).append("&");
                                        }
                                        paramsString = sbParams.toString();
                                        conn.connect();

                                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                                        // writeBytes keeps only the low byte of each char. That is
                                        // enough here because URL encoding leaves only ASCII
                                        // characters in the string.
                                        dos.writeBytes(paramsString);
                                        dos.flush();
                                        dos.close();
                                        Log.d("Response", ": " + conn.getResponseCode() + " " + conn.getResponseMessage());

                                        // Success depends on the status code alone; the response
                                        // body is never read.
                                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                            finalString = "success";
                                        } else {
                                            finalString = "failure";
                                        }
                                        conn.disconnect();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        finalString = "failure";
                                    }

                                    return finalString;
                                }

                                protected void onPreExecute() {

                                    // Created on the UI thread before the request starts and kept
                                    // in the field so onPostExecute can dismiss it.
                                    mydialog = new ProgressDialog(ChangePasswordPage.this);
                                    mydialog.setTitle("Changement");
                                    mydialog.setMessage("Mise à jour du mot de passe en cours...");
                                    mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    mydialog.setIndeterminate(false);
                                    mydialog.show();
                                }

                                ;

                                protected void onPostExecute(String result) {

                                    if (mydialog != null) {
                                        mydialog.dismiss();
                                    }

                                    // On success, the dialog's Ok button finishes the activity. On
                                    // failure, Ok only closes the dialog, leaving the boxes filled
                                    // for another try.
                                    if (result.contentEquals("success")) {

                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ChangePasswordPage.this);
                                        builder1.setTitle("Confirmation");
                                        builder1.setMessage("Votre mot de passe a été modifié avec succès! Merci!.");
                                        builder1.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                finish();

                                            }
                                        });

                                        AlertDialog alert11 = builder1.create();
                                        alert11.show();

                                    }
                                    else
                                    {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ChangePasswordPage.this);
                                        builder1.setTitle("Confirmation");
                                        builder1.setMessage("La modification du mot de passe a échouée! assurez-vous d'entrer votre ancien mot de passe correctement puis reéssayer.");
                                        builder1.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {



                                            }
                                        });

                                        AlertDialog alert11 = builder1.create();
                                        alert11.show();
                                    }

                                }

                            }.execute();

                        }
                    });

                    // Cancelling closes the confirmation dialog without sending anything.
                    builder1.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });


                    AlertDialog alert11 = builder1.create();
                    alert11.show();

                }
                else
                {
                    // Shown when the two new-password entries differ; no dialog opens and no
                    // request is sent.
                    Toast.makeText(ChangePasswordPage.this,"Le nouveau mot de passe et sa confirmation ne concordent pas! Veuillez réessayer s'il vous plait.",Toast.LENGTH_SHORT).show();
                }

            }
        });


    }




    /**
     * Binds the view fields from activity_change_password_page. onCreate dereferences each of them
     * right after this call.
     */
    private void initialisation()
    {

        mytoolbar=findViewById(R.id.changetoolbar);
        changePasswordText=findViewById(R.id.changePasswordText);
        oldPasswordText=findViewById(R.id.oldPasswordText);
        newPasswordText=findViewById(R.id.newPasswordText);
        cnewPasswordText=findViewById(R.id.cnewPasswordText);
        oldPasswordBox=findViewById(R.id.oldPasswordBox);
        newPasswordBox=findViewById(R.id.newPasswordBox);
        cnewPasswordBox=findViewById(R.id.cnewPasswordBox);
        editingButton=findViewById(R.id.editingButton);

    }
   
}
