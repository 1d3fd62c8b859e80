/*
 * Login screen that posts a username and password to a server script in two ways: automatically on
 * creation, using credentials saved in a private file, and on a button click, using the typed
 * ones. Each path runs an AsyncTask whose doInBackground starts and joins a plain thread, which
 * does the work and leaves the result in finalString or finalString2. onPostExecute accepts a
 * reply carrying both '#' and '§', copies the user fields into Globals, opens MyPage and finishes
 * this activity. A typed login that succeeds saves its credentials for the automatic path on the
 * next launch.
 */
package com.draradex.neka_adresse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    TextView appNameText=null;
    TextView phoneBoxHeaderText=null;
    EditText phoneBox=null;
    TextView passwordBoxHeaderText=null;
    EditText passwordBox=null;
    Button loginButton=null;
    Typeface oswaldRegular=null;
    Typeface oswaldBold;
    Typeface oswaldLight; //edit boxes
    /**
     * Dialog for the automatic login; the typed login uses myprogressdialog, so each task
     * dismisses only its own dialog.
     */
    ProgressDialog mydialog=null;
    ProgressDialog myprogressdialog=null;
    /**
     * Result of the automatic login: "success#" plus the reply body, or "failure" when the file is
     * missing, has no '#', the status is not 200 or anything throws.
     */
    String finalString="";
    /**
     * Result of the typed login, set the same way except that an exception leaves it unchanged. It
     * starts as "", which onPostExecute answers with the failure toast.
     */
    String finalString2="";
    /**
     * Private app file holding the last successful typed login as username#password.
     */
    String loginFileName="naLoginFile";


    Toolbar mytoolbar=null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initialisation must run after setContentView, because the finds return null before the
        // layout is set. It must also run before the setTypeface calls and setSupportActionBar,
        // which use the fields it fills.
        initialisation();
        oswaldBold = Typeface.createFromAsset(getAssets(), "fonts/oswaldbold.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(), "fonts/oswaldlight.ttf");
        oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/oswaldregular.ttf");
        // Bold for the title, regular for the headers and the button, light for the two input
        // boxes.
        appNameText.setTypeface(oswaldBold);
        phoneBoxHeaderText.setTypeface(oswaldRegular);
        passwordBoxHeaderText.setTypeface(oswaldRegular);
        phoneBox.setTypeface(oswaldLight);
        passwordBox.setTypeface(oswaldLight);
        loginButton.setTypeface(oswaldRegular);
        setSupportActionBar(mytoolbar);
        mytoolbar.setTitleTextColor(Color.rgb(255,255,255));

        // Automatic login, started on every creation before any click; with no saved credentials
        // it ends in the failure toast.
        AsyncTask<Void,Void,String> task=new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                // The work runs on this extra thread while the AsyncTask worker waits in join. The
                // result is therefore only read after the thread has finished and its write to
                // finalString is visible.
                Thread thread=new Thread(new Runnable() {

                    @Override
                    public void run() {


                        try {
                            // saved credentials are stored as "username#password"
                            FileInputStream fis = openFileInput(loginFileName);
                            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

                            String line = null;
                            StringBuilder sb = new StringBuilder();

                            // Non-empty lines are joined without separators up to the first empty
                            // line, so the saved content "user#pass" comes back unchanged.
                            while ((line = br.readLine()) != null)
                            {
                                if (line.length() != 0)
                                    sb.append(line);
                                else break;
                            }
                            br.close();
                            String mess=sb.toString();

                            // Without '#' there is no username/password pair, so no request is
                            // made.
                            if (!mess.contains("#"))
                                finalString="failure";
                            else
                                {
                                // The limit of 2 splits only at the first '#', so "u1#p#ss" gives
                                // the username "u1" and the password "p#ss".
                                String[] credentials=mess.split("#",2);
                                try {

                                    URL url=new URL(NekaFinals.HOSTURL + "loginScript.php");

                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                                    connection.setDoOutput(true);
                                    connection.setRequestMethod("POST");
                                    connection.setRequestProperty("Accept-Charset", "UTF-8");

                                    // HashMap gives no fixed key order. The loop sends the three
                                    // pairs URL-encoded and joined by '&' with a trailing '&'; for
                                    // example, a password "a b&c" goes out as a+b%26c.
                                    HashMap<String, String> values = new HashMap<String, String>();
                                    values.put("identification","IDENTIFICATION_KEY_PLACEHOLDER");
                                    values.put("username",credentials[0]);
                                    values.put("password",credentials[1]);

                                    String dataToSend="";
                                    Set<String> keysSet=values.keySet();
                                    for (String key:keysSet)
                                    {
                                        String value= URLEncoder.encode(values.get(key));
                                        dataToSend+=key+"="+value+"&";
                                    }

                                    // The body is written before the status is read, because
                                    // getResponseCode completes the request.
                                    connection.connect();

                                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                                    wr.writeBytes(dataToSend);
                                    wr.flush();
                                    wr.close();

                                    Log.d("Response", ": " + connection.getResponseCode() + " " + connection.getResponseMessage());

                                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                                    {
                                        // Same line rule as the file read: lines are joined
                                        // without separators and an empty line ends the body.
                                        BufferedReader reader1 = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                                        String line1 = null;
                                        StringBuilder sb1 = new StringBuilder();

                                        while ((line1 = reader1.readLine()) != null)
                                        {
                                            if (line1.length() != 0)
                                                sb1.append(line1);
                                            else break;
                                        }
                                        // The "success#" prefix puts the body after the first '#',
                                        // where onPostExecute takes it as element 1 of split("#").
                                        finalString="success#"+sb1.toString();
                                        reader1.close();
                                    } else
                                    {
                                        // Any status other than 200 counts as failure without the
                                        // body being read.
                                        finalString="failure";
                                    }
                                    connection.disconnect();

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    finalString="failure";
                                }
                            }
                        } catch (FileNotFoundException e) {
                            // A missing file, as on a first launch, ends in "failure" like any
                            // other error.
                            e.printStackTrace();
                            finalString="failure";
                        } catch (Exception e) {
                            e.printStackTrace();
                            finalString="failure";
                        }
                    }
                });
                thread.start();
                try{
                    // Blocks this AsyncTask worker, not the UI thread, until the inner thread has
                    // set finalString. An interrupt is only logged and the current value is
                    // returned.
                    thread.join();
                }catch (Exception e){e.printStackTrace();}

                return finalString;
            }

            @Override
            protected void onPreExecute() {
                // Shown before the inner thread starts, so the spinner covers both the file read
                // and the request.
                mydialog=new ProgressDialog(MainActivity.this);
                mydialog.setTitle("Connexion");
                mydialog.setMessage("Connexion en cours...");
                mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mydialog.setIndeterminate(true);
                mydialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                if (mydialog!=null)
                    mydialog.dismiss();
                // A reply missing either '#' or '§' shows the same failure toast in both branches,
                // whatever its text.
                if (!(s.contains("#")) || !(s.contains("§")))
                {
                    if (s.contentEquals("failure"))
                        Toast.makeText(MainActivity.this,"Echec d'identification!",Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(MainActivity.this,"Echec d'identification!",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // For the body "7§first§last§city§phone", s is
                    // "success#7§first§last§city§phone". split("#")[1] is the body, and the '§'
                    // split gives the five values in the order stored below. A body that itself
                    // contains '#' is cut at that character.
                    String[] fields=s.split("#")[1].split("§");
                    Globals.userId=fields[0];
                    Globals.firstName=fields[1];
                    Globals.lastName=fields[2];
                    Globals.city=fields[3];
                    Globals.phoneNumber=fields[4];

                    Toast.makeText(MainActivity.this,"Identification réussie! Merci",Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent(MainActivity.this,MyPage.class);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so Back from MyPage
                    // does not return here.
                    MainActivity.this.finish();
                }
            }
        };
        task.execute();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read on the UI thread into effectively final locals that both the inner thread
                // and onPostExecute capture. The later write to the file uses these same values.
                String phoneText=phoneBox.getText().toString();
                String passwordText=passwordBox.getText().toString();
                // If either field is empty, a toast is shown and nothing is sent.
                if (phoneText.isEmpty() || passwordText.isEmpty())
                {
                    Toast.makeText(MainActivity.this,"Veuillez saisir le nom d'utilisateur et le mot de passe s'il vous plait",Toast.LENGTH_SHORT).show();
                }
                else
                    {
                    // Same shape as the automatic task, but it sends the typed values instead of
                    // the file contents and writes finalString2.
                    AsyncTask<Void,Void,String> task=new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {

                            Thread thread=new Thread(new Runnable() {

                                @Override
                                public void run() {



                                    try {

                                        URL url=new URL(NekaFinals.HOSTURL + "loginScript.php");

                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                                        connection.setDoOutput(true);
                                        connection.setRequestMethod("POST");
                                        connection.setRequestProperty("Accept-Charset", "UTF-8");

                                        HashMap<String, String> values = new HashMap<String, String>();
                                        values.put("identification","IDENTIFICATION_KEY_PLACEHOLDER");
                                        values.put("username",phoneText);
                                        values.put("password",passwordText);

                                        String dataToSend="";
                                        Set<String> keysSet=values.keySet();
                                        for (String key:keysSet)
                                        {
                                            String value= URLEncoder.encode(values.get(key));
                                            dataToSend+=key+"="+value+"&";
                                        }

                                        connection.connect();

                                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                                        wr.writeBytes(dataToSend);
                                        wr.flush();
                                        wr.close();

                                        Log.d("Response", ": " + connection.getResponseCode() + " " + connection.getResponseMessage());

                                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                                        {
                                            BufferedReader reader1 = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                                            String line1 = null;
                                            StringBuilder sb1 = new StringBuilder();

                                            while ((line1 = reader1.readLine()) != null)
                                            {
                                                if (line1.length() != 0)
                                                    sb1.append(line1);
                                                else break;
                                            }
                                            finalString2="success#"+sb1.toString();
                                            reader1.close();
                                        } else
                                        {
                                            finalString2="failure";
                                        }
                                        connection.disconnect();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            // join keeps doInBackground from returning before the request
                            // finishes, so onPostExecute sees the result of this click.
                            thread.start();
                            try{
                                thread.join();
                            }catch (Exception e){e.printStackTrace();}

                            return finalString2;
                        }

                        @Override
                        protected void onPreExecute() {
                            myprogressdialog=new ProgressDialog(MainActivity.this);
                            myprogressdialog.setTitle("Verification");
                            myprogressdialog.setMessage("Connexion en cours...");
                            myprogressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            myprogressdialog.setIndeterminate(false);
                            myprogressdialog.show();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            if (myprogressdialog!=null)
                                myprogressdialog.dismiss();
                            // Same acceptance test as the automatic path; both branches of the
                            // inner if show the same toast.
                            if (!(s.contains("#")) || !(s.contains("§")))
                            {
                                if (s.contentEquals("failure"))
                                    Toast.makeText(MainActivity.this,"Echec d'identification!",Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(MainActivity.this,"Echec d'identification!",Toast.LENGTH_SHORT).show();
                            }
                            else
                                {
                                // Fields are taken in the same order as at startup, so either path
                                // fills Globals the same way.
                                String[] fields=s.split("#")[1].split("§");
                                Globals.userId=fields[0];
                                Globals.firstName=fields[1];
                                Globals.lastName=fields[2];
                                Globals.city=fields[3];
                                Globals.phoneNumber=fields[4];

                                // Saving happens only after a reply that passed the separator
                                // test. MODE_PRIVATE replaces any earlier content, so the file
                                // holds only the latest pair, written as phone#password with no
                                // newline.
                                try {
                                    FileOutputStream fos=openFileOutput(loginFileName, Context.MODE_PRIVATE);
                                    fos.write((phoneText+"#"+passwordText).getBytes());
                                    fos.close();

                                } catch (IOException e) {
                                    // A failed write is only logged, and the login still goes on
                                    // to MyPage.
                                    e.printStackTrace();
                                }
                                Toast.makeText(MainActivity.this,"Identification réussie! Merci",Toast.LENGTH_SHORT).show();
                                // MyPage is started before this activity finishes, as in the
                                // automatic path.
                                Intent intent=new Intent(MainActivity.this,MyPage.class);
                                startActivity(intent);
                                MainActivity.this.finish();
                            }
                        }
                    };
                    task.execute();

                }
            }
        });




    }

    /**
     * Binds the view fields from activity_main; onCreate dereferences every one of them, so each
     * id must exist in that layout.
     */
    private void initialisation()
    {
        mytoolbar=findViewById(R.id.main_toolbar);
        appNameText=findViewById(R.id.appNameText);
        phoneBoxHeaderText=findViewById(R.id.phoneBoxHeaderText);
        phoneBox=findViewById(R.id.phoneBox);
        passwordBoxHeaderText=findViewById(R.id.passwordBoxHeaderText);
        passwordBox=findViewById(R.id.passwordBox);
        loginButton=findViewById(R.id.loginButton);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        // Adds the items from mainactionmenu, including the two handled in onOptionsItemSelected.
        inflater.inflate(R.menu.mainactionmenu,menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Shows a help dialog whose message is parsed as HTML, so the <br/> and <b> tags
            // render as line breaks and bold text.
            case R.id.mainForgottenItem:
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("Aide");
                builder.setMessage(Html.fromHtml("Si vous avez oublié votre mot de passe, Envoyer nous un message aux contacts suivants : <br/><br/>"+
                        "<b>Email : </b> help@service-host.example<br/><br/>"+
                        "<b>Tel : </b> +223 00000000"));
                // The empty listener still gives a labelled button; an AlertDialog button
                // dismisses the dialog after its listener runs.
                builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                AlertDialog myobject=builder.create();
                myobject.show();
                break;

            case R.id.mainInscriptionItem:
                // Opens the registration page through ACTION_VIEW, so whichever app handles web
                // links shows it.
                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.service-host.example/user/register.php"));
                startActivity(intent);
                break;

            default:
                break;
        }

        // Handled items also fall through to the super call, and its result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }
}
