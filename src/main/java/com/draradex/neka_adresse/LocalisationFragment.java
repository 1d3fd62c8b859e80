/*
 * Looks up a place from a code typed by the user and shows it on a map. A button click copies the
 * text into a field, then an AsyncTask posts it as a form to a server script off the UI thread.
 * The reply is stored in another field and handed to onPostExecute, which either opens a maps app
 * at the returned coordinates or shows a toast. A progress dialog covers the request: onPreExecute
 * creates it and onPostExecute dismisses it. The lifecycle and context-menu overrides only call
 * their super methods.
 */
package com.draradex.neka_adresse;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class LocalisationFragment extends Fragment
{
    EditText codeMaliBox=null;
    TextView codeMaliText=null;
    Button searchingButton=null;

    Typeface oswaldRegular;
    Typeface oswaldBold;
    Typeface oswaldLight=null;


    /**
     * Copied from the input on the UI thread at click time, then read later by doInBackground on
     * the worker thread.
     */
    String code="";
    /**
     * Reply of the last request: the response body, "failure" for a non-200 status, or "" when the
     * request threw.
     */
    String finalString="";
    ProgressDialog mydialog=null;
    /**
     * Both stay at "0" until a reply containing '#' replaces them.
     */
    String lngPoint="0";
    String latPoint="0";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        ViewGroup v=(ViewGroup) inflater.inflate(R.layout.localisationfragment,null,false);

        codeMaliBox=v.findViewById(R.id.codeMaliBox);
        codeMaliText=v.findViewById(R.id.codeMaliText);
        searchingButton=v.findViewById(R.id.searchingButton);

        // Typefaces are loaded from assets again each time the view is created; getActivity is
        // non-null here because onCreateView runs while the fragment is attached.
        oswaldBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/oswaldlight.ttf");

        codeMaliText.setTypeface(oswaldBold);
        codeMaliBox.setTypeface(oswaldRegular);
        searchingButton.setTypeface(oswaldRegular);

        searchingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty entry never starts a request; it only shows the toast in the else
                // branch.
                code=codeMaliBox.getText().toString();
                if (!code.isEmpty())
                {
                    AsyncTask<Void,Void,String> task=new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            try {
                                URL url=new URL(NekaFinals.HOSTURL + "codeAdressFetchingScript.php");

                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                                connection.setDoOutput(true);
                                connection.setRequestMethod("POST");
                                connection.setRequestProperty("Accept-Charset", "UTF-8");

                                // HashMap iteration order is unspecified, so the pair order in the
                                // body can vary. The loop below builds key=value pairs joined by
                                // '&' with one trailing '&'; for example, the code "AB 12" yields
                                // the pair code=AB+12.
                                HashMap<String, String> values = new HashMap<String, String>();
                                values.put("identification","IDENTIFICATION_KEY_PLACEHOLDER");
                                values.put("code",code);

                                String dataToSend="";
                                Set<String> keysSet=values.keySet();
                                for (String key:keysSet)
                                {
                                    String value= URLEncoder.encode(values.get(key));
                                    dataToSend+=key+"="+value+"&";
                                }

                                // The body must be written before getResponseCode is called,
                                // because reading the status completes the request.
                                connection.connect();

                                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                                wr.writeBytes(dataToSend);
                                wr.flush();
                                wr.close();

                                Log.d("Response", ": " + connection.getResponseCode() + " " + connection.getResponseMessage());

                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                                {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                                    String line = null;
                                    StringBuilder sb = new StringBuilder();

                                    // Non-empty lines are joined with no separator and reading
                                    // stops at the first empty line. A body of "-7.98#12.65"
                                    // followed by a blank line therefore yields "-7.98#12.65".
                                    while ((line = reader.readLine()) != null)
                                    {
                                        if (line.length() != 0)
                                            sb.append(line);
                                        else break;
                                    }
                                    finalString=sb.toString();
                                    reader.close();
                                } else
                                    {
                                    finalString="failure";
                                }
                                connection.disconnect();

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any network or reading exception yields "", which onPostExecute
                                // reports with the generic retry toast.
                                finalString="";
                            }
                            return finalString;
                        }

                        @Override
                        protected void onPreExecute() {
                            // Runs on the UI thread before doInBackground, so the dialog is
                            // visible for the whole request.
                            mydialog=new ProgressDialog(getActivity());
                            mydialog.setTitle("Recherche");
                            mydialog.setMessage("Recherche de l'emplacement en cours...");
                            mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mydialog.setIndeterminate(false);
                            mydialog.show();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // Toasts and the package manager need an attached activity, so a reply
                            // that arrives after the fragment is detached is dropped.
                            if (getActivity()==null)
                                return;
                            if (mydialog!=null)
                                mydialog.dismiss();
                            if (s.contains("#"))
                            {
                                // server answers "longitude#latitude"
                                String[] parts=s.split("#");
                                lngPoint=parts[0];
                                latPoint=parts[1];
                                // The geo URI puts latitude first, so the reply "-7.98#12.65"
                                // becomes geo:12.65,-7.98?q=12.65,-7.98&z=12. The q part repeats
                                // the point as the query and z sets the zoom.
                                Uri gmmIntentUri = Uri.parse("geo:"+latPoint+","+lngPoint+"?q="+latPoint+","+lngPoint+"&z=12");
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                // The intent is limited to one maps package. When that app is not
                                // installed, resolveActivity returns null and the click ends with
                                // no map and no message.
                                mapIntent.setPackage("com.google.android.apps.maps");
                                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                }
                            }
                            else if (s.contentEquals("failure"))
                            {
                                Toast.makeText(getActivity(),"Cet emplacement est introuvable!",Toast.LENGTH_SHORT).show();
                            }
                            else
                                {
                                // Reached for "" from an exception and for any other body without
                                // '#'.
                                Toast.makeText(getActivity(),"Emplacement introuvable. Veuillez réessayer s'il vous plait.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    task.execute();
                }
                else
                {
                    Toast.makeText(getActivity(),"Veuillez saisir un code Mali s'il vous plait.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }
}
