/*
 * Shows the current user's saved addresses in a pull-to-refresh list. The list is fetched from the
 * server by a form-encoded POST and mirrored in a private file, which is read instead when the
 * request fails or returns nothing. Each list load is an AsyncTask that shows a spinner dialog and
 * runs the HTTP exchange on a worker thread it joins. Back on the main thread it parses the JSON
 * into Adress objects, binds them through AdressListAdapter and rewrites the cache. Loads run on
 * view creation, on swipe and after a confirmed delete, and all share the finalString and mydialog
 * fields.
 */
package com.draradex.neka_adresse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views, typefaces and per-fragment state used by the nested tasks and listeners. Every
 * anonymous AsyncTask and listener below reads and writes these fields through the enclosing
 * instance rather than keeping state of its own.
 */
public class MyAdressesFragment extends Fragment {
    /**
     * Swipe container around the list. Only the swipe and post-delete loads clear its spinner,
     * since the first load never starts it.
     */
    SwipeRefreshLayout adressRefresher = null;
    ListView adressList = null;
    Button adressAddingButton = null;
    /**
     * The typefaces are created from asset fonts each time onCreateView runs, so they stay null
     * until the view has been built.
     */
    Typeface oswaldBold;
    Typeface oswaldRegular;
    Typeface oswaldLight = null;
    /**
     * Refers to the dialog of the most recently started list load. Each load's onPostExecute
     * dismisses whichever dialog this field points to when it runs.
     */
    ProgressDialog mydialog = null;
    /**
     * Spinner shown only while a deletion request is in flight, kept apart from the list-loading
     * dialog.
     */
    ProgressDialog progressdialog = null;
    /**
     * Body of the latest list request, or the sentinel failure. The worker thread writes it and
     * doInBackground reads it after join(). It starts empty, and an empty result is sent to the
     * cache just like a failure.
     */
    String finalString = "";
    /**
     * Outcome of the latest deletion request, either success or failure. Every path in the
     * deletion task assigns it before returning it.
     */
    String finalResult = "";
    /**
     * Name of the cache file in the app's private storage. It is written with openFileOutput after
     * a successful load and read with openFileInput when a load fails or comes back empty.
     */
    String adressFileName = "naAdressFile";


    /**
     * Inflates the layout, looks up the views, starts the first list load and installs the swipe,
     * click and context-menu handlers before returning the root. The load is asynchronous, so the
     * list can still be empty when the view is first drawn.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and attachToRoot false, because the fragment framework attaches
        // the returned view to the container itself.
        ViewGroup myADressesLayout = (ViewGroup)inflater.inflate(R.layout.myadressesfragment, null, false);
        // getActivity() is non-null here because onCreateView only runs while the fragment is
        // attached.
        oswaldBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/oswaldlight.ttf");

        //Get all placeholders
        adressRefresher = myADressesLayout.findViewById(R.id.adressRefresher);
        adressList = myADressesLayout.findViewById(R.id.adressList);
        adressAddingButton = myADressesLayout.findViewById(R.id.adressAddingButton);

        //Set the styles of placeholders
        adressAddingButton.setTypeface(oswaldBold);

        //Asynchronously fetch the list of adresses for this specific user
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                // The HTTP exchange runs on a further thread that doInBackground starts and then
                // joins at once. This background call therefore blocks until the request finishes
                // before reading finalString, and join() also makes the thread's write to
                // finalString visible here.
                Thread mythread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // HOSTURL is joined to the script name with no separator in between,
                            // so the host constant has to carry the trailing slash for the
                            // resulting URL to point at the script.
                            URL url = new URL(NekaFinals.HOSTURL + "myAdressesFetchingScript.php");
                            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                            // setDoOutput(true) opens the request body for writing, and the method
                            // is also set to POST explicitly.
                            conn.setDoOutput(true);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Accept-Charset", "UTF-8");

                            // Two form fields: a fixed identification value and Globals.userId.
                            // The id is read when the request is built, so the list belongs to
                            // whichever user id is current at that moment.
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("identification", "YOUR_IDENTIFICATION_KEY");
                            parameters.put("userId", Globals.userId);

                            StringBuilder stringBuilder = new StringBuilder();
                            // Joins key=value pairs with '&' and leaves a trailing '&', in HashMap
                            // iteration order, which is unspecified. For example, userId 42
                            // contributes userId=42&. The one-argument URLEncoder.encode uses the
                            // platform default charset, turns a space into '+' and throws on a
                            // null value.
                            for (String key : parameters.keySet()) {
                                stringBuilder.append(key + "=" + URLEncoder.encode(parameters.get(key)) + "&");
                            }
                            String formattedParameters = stringBuilder.toString();
                            // The whole body is written and closed before getResponseCode is
                            // called, because that call is what sends the request and reads the
                            // status line.
                            conn.connect();
                            // writeBytes keeps only the low byte of each char. That loses nothing
                            // here because URL encoding leaves only ASCII characters in the body.
                            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                            wr.writeBytes(formattedParameters);
                            wr.flush();
                            wr.close();

                            // HttpURLConnection caches the status once it has been read, so the
                            // second getResponseCode call below does not send another request.
                            Log.d("Response", ": "+conn.getResponseCode()+" "
                                    +conn.getResponseMessage());

                            // Any status other than 200, including other 2xx codes, is stored as
                            // the failure sentinel, which makes onPostExecute fall back to the
                            // cache.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // Reading response from input Stream
                                BufferedReader in=new BufferedReader(
                                        new InputStreamReader(conn.getInputStream(),"UTF-8"));
                                // Lines are concatenated without their separators, and reading
                                // stops at the first empty line or at the end of the stream. For
                                // example, a body with the line {"myAdresses":[]}, then a blank
                                // line, then more text yields only {"myAdresses":[]}.
                                String          responseString = in.readLine();
                                StringBuilder   sb             = new StringBuilder();
                                while (responseString!=null && responseString.length()!=0)
                                {
                                    sb.append(responseString);
                                    responseString = in.readLine();
                                }
                                // Written from the worker thread into the shared field. An empty
                                // first line leaves finalString empty, which onPostExecute treats
                                // like a failure.
                                finalString = sb.toString();


                                in.close();
                            }
                            else {
                                finalString = "failure";
                            }
                            conn.disconnect();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            finalString = "failure";
                        }
                    }
                });
                mythread.start();
                try {
                    // If the waiting thread is interrupted, join ends early and finalString is
                    // returned with whatever value it holds at that moment.
                    mythread.join();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return finalString;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground. The new dialog replaces the
                // reference held in mydialog, and this task later dismisses whatever that field
                // refers to.
                mydialog = new ProgressDialog(getActivity());
                mydialog.setTitle("Chargement");
                mydialog.setMessage("Chargement de la liste en cours");
                mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mydialog.setIndeterminate(false);
                mydialog.show();
            }

            // Runs on the main thread with the string from doInBackground and takes one of three
            // branches. A usable body is parsed, shown and cached; the exact failure sentinel or
            // an empty string instead shows the cached file.
            @Override
            protected void onPostExecute(String result) {
                // The fragment has no activity once the screen was left during the request.
                if(getActivity() == null){
                    return;
                }
                if(mydialog != null){
                    mydialog.dismiss();
                }
                // contentEquals compares exact characters, so only a body that is literally
                // failure counts as an error. Any other non-empty text goes to the JSON parser,
                // and if that text is not valid JSON the catch below leaves the current list and
                // the cache untouched.
                if(!result.contentEquals("failure") && !result.isEmpty()){
                    try{
                        // The body must be a JSON object whose myAdresses key holds an array. A
                        // missing key or a non-array value throws JSONException.
                        JSONObject myobject = new JSONObject(result);
                        JSONArray myArray = myobject.getJSONArray("myAdresses");
                        ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                        for(int i = 0; i < myArray.length(); i++){
                            // Each element must carry all seven keys. getString throws on the
                            // first missing one, which abandons the whole response rather than
                            // just skipping that entry.
                            JSONObject myAdress = myArray.getJSONObject(i);
                            Adress newAdress = new Adress();
                            newAdress.setLocationId(myAdress.getString("locationId"));
                            newAdress.setTitle(myAdress.getString("title"));
                            newAdress.setDescription(myAdress.getString("description"));
                            newAdress.setLongitude(myAdress.getString("longitude"));
                            newAdress.setLatitude(myAdress.getString("latitude"));
                            newAdress.setCode(myAdress.getString("code"));
                            newAdress.setRegistrationDate(myAdress.getString("registrationDate"));

                            myAdresses.add(newAdress);
                        }

                        //Show adresses in the listview and save them locally
                        AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                        adressList.setAdapter(myAdapter);

                        //Save this locally
                        try {
                            // MODE_PRIVATE truncates any previous file, so the cache always
                            // mirrors the last successfully parsed response. An empty server list
                            // writes an empty file.
                            FileOutputStream fos = getActivity().openFileOutput(adressFileName, Context.MODE_PRIVATE);
                            String finalAdressString = "";
                            for(int i = 0; i < myAdresses.size(); i++){
                                // Each record is mergeData() followed by '§', so addresses A and B
                                // give A§B§. The reader splits on the same character and joins
                                // lines, so mergeData output needs no '§' and no line break for
                                // records to read back whole.
                                finalAdressString += myAdresses.get(i).mergeData() + "§";
                            }
                            // getBytes() uses the platform default charset, the same one the
                            // InputStreamReader without a charset uses when reading the file back,
                            // so '§' survives the round trip.
                            fos.write(finalAdressString.getBytes());
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                else if(result.contentEquals("failure")){
                    //Fetch locally saved due to a failure in remote storage access
                    ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                    try {
                        // openFileInput throws FileNotFoundException, which is an IOException,
                        // when no successful load has written the cache yet. The catch below then
                        // shows a toast and an empty list is bound.
                        FileInputStream fis = getActivity().openFileInput(adressFileName);

                        // Bufferize the inbound byte stream from the local file
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(fis)
                        );
                        // Same reading rule as for the network body: lines are joined without
                        // separators and reading stops at the first empty line.
                        String responseString = in.readLine();
                        StringBuilder sb = new StringBuilder();
                        while (responseString!=null && responseString.length()!=0)
                        {
                            sb.append(responseString);
                            responseString = in.readLine();
                        }
                        String finalAdresses = sb.toString();
                        // String.split drops trailing empty strings, so A§B§ gives two records. An
                        // empty file gives one empty string, which is still passed to
                        // populateAdress.
                        String[] finalAdressestable = finalAdresses.split("§");
                        for(int i = 0; i < finalAdressestable.length; i++) {
                            // Each record is parsed in its own try, so a record that
                            // populateAdress rejects is logged and skipped while the others still
                            // load.
                            try {
                                Adress myadress = new Adress();
                                myadress.populateAdress(finalAdressestable[i]);
                                myAdresses.add(myadress);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        fis.close();
                    }
                    catch (IOException e) {
                        // Reached when the cache is missing or cannot be read. Any records already
                        // added before the error are still shown by the adapter below.
                        Toast.makeText(getActivity(), "Echech dans le chargement de la liste...", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    //Show adresses in the listview
                    AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                    adressList.setAdapter(myAdapter);
                }
                else if(result.isEmpty()){
                    //Fetch locally saved due to a failure in remote storage access
                    ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                    try {
                        FileInputStream fis = getActivity().openFileInput(adressFileName);

                        // Bufferize the inbound byte stream from the local file
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(fis)
                        );
                        String responseString = in.readLine();
                        StringBuilder sb = new StringBuilder();
                        while (responseString!=null && responseString.length()!=0)
                        {
                            sb.append(responseString);
                            responseString = in.readLine();
                        }
                        String finalAdresses = sb.toString();
                        String[] finalAdressestable = finalAdresses.split("§");
                        for(int i = 0; i < finalAdressestable.length; i++) {
                            try {
                                Adress myadress = new Adress();
                                myadress.populateAdress(finalAdressestable[i]);
                                myAdresses.add(myadress);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        fis.close();
                    }
                    catch (IOException e) {
                        Toast.makeText(getActivity(), "Echech dans le chargement de la liste...", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    //Show adresses in the listview
                    AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                    adressList.setAdapter(myAdapter);
                }
            }
        }.execute();

        //Adjust actions for the swiperefreshlayout
        adressRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Called when the user pulls the list down while the layout is already showing its
            // spinner. This task's onPostExecute turns the spinner off.
            @Override
            public void onRefresh() {
                // Same request, parsing and cache handling as the initial load in onCreateView.
                // Only the swipe spinner reset differs.
                new AsyncTask<Void, Void, String>(){

                    // execute() uses AsyncTask's default serial executor. This doInBackground
                    // therefore does not start until any earlier load's doInBackground has
                    // returned, so the loads never write finalString at the same time.
                    @Override
                    protected String doInBackground(Void... params) {
                        Thread mythread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    URL url = new URL(NekaFinals.HOSTURL + "myAdressesFetchingScript.php");
                                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                                    conn.setDoOutput(true);
                                    conn.setRequestMethod("POST");
                                    conn.setRequestProperty("Accept-Charset", "UTF-8");

                                    Map<String, String> parameters = new HashMap<String, String>();
                                    parameters.put("identification", "YOUR_IDENTIFICATION_KEY");
                                    // The user id is read again at swipe time, so a refresh
                                    // follows any change to Globals.userId made since the view was
                                    // created.
                                    parameters.put("userId", Globals.userId);

                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (String key : parameters.keySet()) {
                                        stringBuilder.append(key + "=" + URLEncoder.encode(parameters.get(key)) + "&");
                                    }
                                    String formattedParameters = stringBuilder.toString();
                                    conn.connect();
                                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                                    wr.writeBytes(formattedParameters);
                                    wr.flush();
                                    wr.close();

                                    Log.d("Response", ": "+conn.getResponseCode()+" "
                                            +conn.getResponseMessage());

                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        // Reading response from input Stream
                                        BufferedReader in=new BufferedReader(
                                                new InputStreamReader(conn.getInputStream(),"UTF-8"));
                                        String          responseString = in.readLine();
                                        StringBuilder   sb             = new StringBuilder();
                                        // Stops at the first empty line, exactly as in the first
                                        // load.
                                        while (responseString!=null && responseString.length()!=0)
                                        {
                                            sb.append(responseString);
                                            responseString = in.readLine();
                                        }
                                        finalString = sb.toString();


                                        in.close();
                                    }
                                    else {
                                        finalString = "failure";
                                    }
                                    conn.disconnect();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    finalString = "failure";
                                }
                            }
                        });
                        mythread.start();
                        try {
                            mythread.join();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        return finalString;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Both the swipe spinner and this dialog stay visible while the refresh
                        // runs.
                        mydialog = new ProgressDialog(getActivity());
                        mydialog.setTitle("Chargement");
                        mydialog.setMessage("Chargement de la liste en cours");
                        mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mydialog.setIndeterminate(false);
                        mydialog.show();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // The adapter and file calls below need the activity, so the task returns
                        // before touching them once the fragment has detached.
                        if(getActivity() == null){
                            return;
                        }
                        if(mydialog != null){
                            mydialog.dismiss();
                        }
                        // Cleared before the branches, so the spinner stops whether the refresh
                        // succeeds, fails or hits a JSON error.
                        adressRefresher.setRefreshing(false);

                        // Same three-way choice as the first load. The final else here catches
                        // exactly the empty result, because the first two conditions exclude every
                        // other value.
                        if(!result.contentEquals("failure") && !result.isEmpty()){
                            try{
                                JSONObject myobject = new JSONObject(result);
                                JSONArray myArray = myobject.getJSONArray("myAdresses");
                                ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                                for(int i = 0; i < myArray.length(); i++){
                                    JSONObject myAdress = myArray.getJSONObject(i);
                                    Adress newAdress = new Adress();
                                    newAdress.setLocationId(myAdress.getString("locationId"));
                                    newAdress.setTitle(myAdress.getString("title"));
                                    newAdress.setDescription(myAdress.getString("description"));
                                    newAdress.setLongitude(myAdress.getString("longitude"));
                                    newAdress.setLatitude(myAdress.getString("latitude"));
                                    newAdress.setCode(myAdress.getString("code"));
                                    newAdress.setRegistrationDate(myAdress.getString("registrationDate"));

                                    myAdresses.add(newAdress);
                                }

                                //Show adresses in the listview and save them locally
                                AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                                // Setting a new adapter rebuilds the list from the top with the
                                // refreshed entries.
                                adressList.setAdapter(myAdapter);

                                //Save this locally
                                try {
                                    // Overwrites the cache with the refreshed list, in the same
                                    // '§'-separated format that the fallback branches read.
                                    FileOutputStream fos = getActivity().openFileOutput(adressFileName, Context.MODE_PRIVATE);
                                    String finalAdressString = "";
                                    for(int i = 0; i < myAdresses.size(); i++){
                                        finalAdressString += myAdresses.get(i).mergeData() + "§";
                                    }
                                    fos.write(finalAdressString.getBytes());
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                        else if(result.contentEquals("failure")){
                            //Fetch locally saved due to a failure in remote storage access
                            ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                            try {
                                FileInputStream fis = getActivity().openFileInput(adressFileName);

                                // Bufferize the inbound byte stream from the local file
                                BufferedReader in = new BufferedReader(
                                        new InputStreamReader(fis)
                                );
                                String responseString = in.readLine();
                                StringBuilder sb = new StringBuilder();
                                while (responseString!=null && responseString.length()!=0)
                                {
                                    sb.append(responseString);
                                    responseString = in.readLine();
                                }
                                String finalAdresses = sb.toString();
                                // Same split rule as above: A§B§ yields two records, and an empty
                                // file yields one empty record.
                                String[] finalAdressestable = finalAdresses.split("§");
                                for(int i = 0; i < finalAdressestable.length; i++) {
                                    try {
                                        Adress myadress = new Adress();
                                        myadress.populateAdress(finalAdressestable[i]);
                                        myAdresses.add(myadress);
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                fis.close();
                            }
                            catch (IOException e) {
                                Toast.makeText(getActivity(), "Echech dans le chargement de la liste...", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            //Show adresses in the listview
                            AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                            adressList.setAdapter(myAdapter);
                        }
                        else{
                            //Fetch locally saved due to a failure in remote storage access
                            ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                            try {
                                FileInputStream fis = getActivity().openFileInput(adressFileName);

                                // Bufferize the inbound byte stream from the local file
                                BufferedReader in = new BufferedReader(
                                        new InputStreamReader(fis)
                                );
                                String responseString = in.readLine();
                                StringBuilder sb = new StringBuilder();
                                while (responseString!=null && responseString.length()!=0)
                                {
                                    sb.append(responseString);
                                    responseString = in.readLine();
                                }
                                String finalAdresses = sb.toString();
                                String[] finalAdressestable = finalAdresses.split("§");
                                for(int i = 0; i < finalAdressestable.length; i++) {
                                    try {
                                        Adress myadress = new Adress();
                                        myadress.populateAdress(finalAdressestable[i]);
                                        myAdresses.add(myadress);
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                fis.close();
                            }
                            catch (IOException e) {
                                Toast.makeText(getActivity(), "Echech dans le chargement de la liste...", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            //Show adresses in the listview
                            AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                            adressList.setAdapter(myAdapter);
                        }
                    }
                }.execute();
            }
        });

        //Add OnClickListener on the adressAddingButton
        adressAddingButton.setOnClickListener(new View.OnClickListener() {
            // Opens the map screen for adding a location. onResume does nothing beyond calling
            // super, so coming back from that screen does not reload the list by itself; the next
            // swipe or view creation does.
            @Override
            public void onClick(View v) {
                Intent myintent = new Intent(getActivity(), AdressAddingMapsActivity.class);
                startActivity(myintent);
            }
        });

        //Set onItemClickListeners on the listview for opening the clicked item's page
        adressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // getItemAtPosition delegates to the adapter's getItem, which must return an Adress at
            // this position for the cast to succeed.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Check up : ", "The hell?");
                Adress clickedAdress = (Adress)adressList.getItemAtPosition(position);
                Log.d("Check up : ", "The hell?");
                Intent myintent = new Intent(getActivity(), AdressInfoPage.class);
                // putExtra with an Adress compiles only if Adress is Serializable or Parcelable.
                // The receiving screen must read it under the same key, myadress.
                myintent.putExtra("myadress", clickedAdress);
                startActivity(myintent);
            }
        });

        //Add ContextMenu on the listview items
        registerForContextMenu(adressList);
        return myADressesLayout;
    }

    /**
     * The lifecycle overrides from here through onDestroy only call the superclass. None of them
     * starts, cancels or reloads a list task, so a task still running after the view is gone is
     * handled only by the getActivity() checks in its onPostExecute.
     */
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

    /**
     * Called on a long press of any registered view, which in this class is only the address list.
     * It fills the menu from the adresscontextmenu resource.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The items inflated here carry the ids that onContextItemSelected switches on.
        getActivity().getMenuInflater().inflate(R.menu.adresscontextmenu, menu);
        menu.setHeaderTitle("Que faire?");
    }

    /**
     * Handles the three menu items by id, using the long-pressed row's position. Every case ends
     * in the superclass's return value, which for a Fragment is false by default, so the selection
     * is not reported as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info is an AdapterContextMenuInfo because the menu was registered on a
        // ListView. Its position is the row that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch(item.getItemId()){
            case R.id.adresscontextdeletingmenuitem :
                // Declared final so the dialog listener and the deletion task inside it can
                // capture it.
                final Adress myadress1 = (Adress)adressList.getItemAtPosition(info.position);
                //Show a dialog to confirm deletion
                AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                myBuilder.setIcon(R.drawable.adressicon);
                myBuilder.setTitle("Confirmation");
                // The title is concatenated as it is, so a null title would show the word null.
                myBuilder.setMessage("Voulez vous vraiment supprimer l'emplacement "+myadress1.getTitle()+" ?");
                // Only the positive button deletes. The request is sent after confirmation, and
                // the list is reloaded only if the server answers 200.
                myBuilder.setPositiveButton("Oui, Supprimer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Start an asynctask for the removal of this adress from database
                        new AsyncTask<Void, Void, String>(){

                            // Unlike the list loads, the request runs directly in doInBackground,
                            // which already executes off the main thread.
                            @Override
                            protected String doInBackground(Void... params) {
                                try{
                                    URL url = new URL(NekaFinals.HOSTURL + "deleteAdressScript.php");
                                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                                    conn.setDoOutput(true);
                                    conn.setRequestMethod("POST");
                                    conn.setRequestProperty("Accept-Charset", "UTF-8");

                                    Map<String, String> parameters = new HashMap<String, String>();
                                    parameters.put("identification", "YOUR_IDENTIFICATION_KEY");
                                    // The server receives only the locationId to identify the
                                    // address. A null id makes URLEncoder.encode throw, and the
                                    // catch turns that into failure.
                                    parameters.put("locationId", myadress1.getLocationId());

                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (String key : parameters.keySet()) {
                                        stringBuilder.append(key + "=" + URLEncoder.encode(parameters.get(key)) + "&");
                                    }
                                    String formattedParameters = stringBuilder.toString();
                                    conn.connect();
                                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                                    wr.writeBytes(formattedParameters);
                                    wr.flush();
                                    wr.close();

                                    Log.d("Response", ": "+conn.getResponseCode()+" "
                                            +conn.getResponseMessage());

                                    // Success is judged by the status code alone. The body is
                                    // never read, so any 200 answer counts as a deletion.
                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        finalResult = "success";
                                    }
                                    else{
                                        finalResult = "failure";
                                    }
                                    conn.disconnect();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    finalResult = "failure";
                                }
                                // Every path above assigns finalResult, so a value left over from
                                // an earlier deletion is never returned.
                                return finalResult;
                            }

                            @Override
                            protected void onPreExecute() {
                                // Kept separate from mydialog, so the deletion spinner and the
                                // reload spinner that follows are tracked independently.
                                progressdialog = new ProgressDialog(getActivity());
                                progressdialog.setTitle("Suppression");
                                progressdialog.setMessage("Suppression en cours...");
                                progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressdialog.setIndeterminate(false);
                                progressdialog.show();
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                // Returns before any toast once the fragment has detached, which
                                // also skips the reload.
                                if(getActivity() == null){
                                    return;
                                }
                                if(progressdialog != null){
                                    progressdialog.dismiss();
                                }
                                // On success a new list load starts. The list is not edited
                                // locally, so the removed row disappears only when that load's
                                // result is bound.
                                if(result.contentEquals("success")){
                                    Toast.makeText(getActivity(), "Adresse supprimée avec succès! Merci", Toast.LENGTH_SHORT).show();

                                    //Launch a background refresh of the list view
                                    new AsyncTask<Void, Void, String>() {

                                        @Override
                                        protected String doInBackground(Void... params) {
                                            // Starts only after this deletion task's
                                            // doInBackground has returned, and with the serial
                                            // executor it also waits behind any other queued load.
                                            Thread mythread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        URL url = new URL(NekaFinals.HOSTURL + "myAdressesFetchingScript.php");
                                                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                                        conn.setDoOutput(true);
                                                        conn.setRequestMethod("POST");
                                                        conn.setRequestProperty("Accept-Charset", "UTF-8");

                                                        Map<String, String> parameters = new HashMap<String, String>();
                                                        parameters.put("identification", "YOUR_IDENTIFICATION_KEY");
                                                        parameters.put("userId", Globals.userId);

                                                        StringBuilder stringBuilder = new StringBuilder();
                                                        for (String key : parameters.keySet()) {
                                                            stringBuilder.append(key + "=" + URLEncoder.encode(parameters.get(key)) + "&");
                                                        }
                                                        String formattedParameters = stringBuilder.toString();
                                                        conn.connect();
                                                        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                                                        wr.writeBytes(formattedParameters);
                                                        wr.flush();
                                                        wr.close();

                                                        Log.d("Response", ": " + conn.getResponseCode() + " "
                                                                + conn.getResponseMessage());

                                                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                            // Reading response from input Stream
                                                            BufferedReader in = new BufferedReader(
                                                                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
                                                            String responseString = in.readLine();
                                                            StringBuilder sb = new StringBuilder();
                                                            while (responseString != null && responseString.length() != 0) {
                                                                sb.append(responseString);
                                                                responseString = in.readLine();
                                                            }
                                                            finalString = sb.toString();


                                                            in.close();
                                                        } else {
                                                            finalString = "failure";
                                                        }
                                                        conn.disconnect();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        finalString = "failure";
                                                    }
                                                }
                                            });
                                            mythread.start();
                                            try {
                                                mythread.join();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return finalString;
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            // Reassigns mydialog, so the field now refers to this
                                            // reload's dialog rather than one from an earlier
                                            // load.
                                            mydialog = new ProgressDialog(getActivity());
                                            mydialog.setTitle("Chargement");
                                            mydialog.setMessage("Chargement de la liste en cours");
                                            mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                            mydialog.setIndeterminate(false);
                                            mydialog.show();
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            if(getActivity() == null){
                                                return;
                                            }
                                            if (mydialog != null) {
                                                mydialog.dismiss();
                                            }
                                            adressRefresher.setRefreshing(false);

                                            // Parsed body, failure sentinel or empty string,
                                            // handled the same way as in the swipe refresh.
                                            if (!result.contentEquals("failure") && !result.isEmpty()) {
                                                try {
                                                    JSONObject myobject = new JSONObject(result);
                                                    JSONArray myArray = myobject.getJSONArray("myAdresses");
                                                    ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                                                    for (int i = 0; i < myArray.length(); i++) {
                                                        JSONObject myAdress = myArray.getJSONObject(i);
                                                        Adress newAdress = new Adress();
                                                        newAdress.setLocationId(myAdress.getString("locationId"));
                                                        newAdress.setTitle(myAdress.getString("title"));
                                                        newAdress.setDescription(myAdress.getString("description"));
                                                        newAdress.setLongitude(myAdress.getString("longitude"));
                                                        newAdress.setLatitude(myAdress.getString("latitude"));
                                                        newAdress.setCode(myAdress.getString("code"));
                                                        newAdress.setRegistrationDate(myAdress.getString("registrationDate"));

                                                        myAdresses.add(newAdress);
                                                    }

                                                    //Show adresses in the listview and save them locally
                                                    AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                                                    adressList.setAdapter(myAdapter);

                                                    //Save this locally
                                                    try {
                                                        // Writes the post-deletion list to the cache, so the
                                                        // deleted address also disappears from the fallback
                                                        // copy.
                                                        FileOutputStream fos = getActivity().openFileOutput(adressFileName, Context.MODE_PRIVATE);
                                                        String finalAdressString = "";
                                                        for (int i = 0; i < myAdresses.size(); i++) {
                                                            finalAdressString += myAdresses.get(i).mergeData() + "§";
                                                        }
                                                        fos.write(finalAdressString.getBytes());
                                                        fos.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (result.contentEquals("failure")) {
                                                //Fetch locally saved due to a failure in remote storage access
                                                ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                                                try {
                                                    FileInputStream fis = getActivity().openFileInput(adressFileName);

                                                    // Bufferize the inbound byte stream from the local file
                                                    BufferedReader in = new BufferedReader(
                                                            new InputStreamReader(fis)
                                                    );
                                                    String responseString = in.readLine();
                                                    StringBuilder sb = new StringBuilder();
                                                    while (responseString != null && responseString.length() != 0) {
                                                        sb.append(responseString);
                                                        responseString = in.readLine();
                                                    }
                                                    String finalAdresses = sb.toString();
                                                    String[] finalAdressestable = finalAdresses.split("§");
                                                    for (int i = 0; i < finalAdressestable.length; i++) {
                                                        try {
                                                            Adress myadress = new Adress();
                                                            myadress.populateAdress(finalAdressestable[i]);
                                                            myAdresses.add(myadress);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    fis.close();
                                                } catch (IOException e) {
                                                    Toast.makeText(getActivity(), "Echech dans le chargement de la liste...", Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }
                                                //Show adresses in the listview
                                                AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                                                adressList.setAdapter(myAdapter);
                                            } else {
                                                //Fetch locally saved due to a failure in remote storage access
                                                ArrayList<Adress> myAdresses = new ArrayList<Adress>();
                                                // Reached only for an empty result, and read the
                                                // same way as the failure branch above.
                                                try {
                                                    FileInputStream fis = getActivity().openFileInput(adressFileName);

                                                    // Bufferize the inbound byte stream from the local file
                                                    BufferedReader in = new BufferedReader(
                                                            new InputStreamReader(fis)
                                                    );
                                                    String responseString = in.readLine();
                                                    StringBuilder sb = new StringBuilder();
                                                    while (responseString != null && responseString.length() != 0) {
                                                        sb.append(responseString);
                                                        responseString = in.readLine();
                                                    }
                                                    String finalAdresses = sb.toString();
                                                    String[] finalAdressestable = finalAdresses.split("§");
                                                    for (int i = 0; i < finalAdressestable.length; i++) {
                                                        try {
                                                            Adress myadress = new Adress();
                                                            myadress.populateAdress(finalAdressestable[i]);
                                                            myAdresses.add(myadress);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    fis.close();
                                                } catch (IOException e) {
                                                    Toast.makeText(getActivity(), "Echech dans le chargement de la liste...", Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }
                                                //Show adresses in the listview
                                                AdressListAdapter myAdapter = new AdressListAdapter(myAdresses, getActivity());
                                                adressList.setAdapter(myAdapter);
                                            }
                                        }
                                    }.execute();
                                }
                                else if(result.contentEquals("failure")){
                                    Toast.makeText(getActivity(), "Echec dans la suppression de l'adresse. Veuillez réessayer, Merci!", Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    Toast.makeText(getActivity(), "Echec dans la suppression de l'adresse. Veuillez réessayer, Merci!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute();
                    }
                });
                // Cancel needs no action of its own, because AlertDialog closes itself after any
                // button click.
                myBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                myBuilder.create().show();
                break;

            // Editing sends the whole Adress under myadress, plus its longitude and latitude as
            // separate extras under lngPoint and latPoint.
            case R.id.adresscontexteditingmenuitem :
                Adress myadress2 = (Adress)adressList.getItemAtPosition(info.position);
                Intent myintent = new Intent(getActivity(), AdressEditingMapsActivity.class);
                myintent.putExtra("myadress", myadress2);
                myintent.putExtra("lngPoint", myadress2.getLongitude());
                myintent.putExtra("latPoint", myadress2.getLatitude());
                startActivity(myintent);
                break;

            case R.id.adresscontextmappingmenuitem :
                Adress myadress3 = (Adress)adressList.getItemAtPosition(info.position);
                // Builds a geo URI centred on the address, with a query pin at the same point and
                // zoom level 7. For latitude 48.85 and longitude 2.35 it gives
                // geo:48.85,2.35?q=48.85,2.35&z=7.
                Uri gmmIntentUri = Uri.parse("geo:"+myadress3.getLatitude()+","+myadress3.getLongitude()+"?q="+myadress3.getLatitude()+","+myadress3.getLongitude()+"&z=7");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricts the intent to the Google Maps app package. When that app is not
                // installed, resolveActivity returns null and the menu item does nothing.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
                break;
        }
        return super.onContextItemSelected(item);
    }
}
