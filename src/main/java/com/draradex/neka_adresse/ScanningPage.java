/*
 * Scans barcodes with the camera and shows the looked-up place in a map app. onCreate builds a
 * detector for all barcode formats, a camera source feeding it, and a surface callback that starts
 * and stops the camera along with the preview. When a frame holds a barcode, the processor pauses
 * detection and POSTs the barcode's display value. A "lng#lat" reply opens a geo URI, while a
 * failed lookup shows a toast and resumes detection. The callbacks pass data through the code,
 * finalString, detecting and point fields.
 */
package com.draradex.neka_adresse;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ScanningPage extends AppCompatActivity {
    SurfaceView mySurface=null;
    BarcodeDetector mydetector=null;
    CameraSource mysource=null;
    /**
     * Display value of the barcode being looked up; written on detection and read by the
     * background request.
     */
    String code="";
    /**
     * Field: the last reply, "" after a request that threw.
     */
    String finalString="";
    ProgressDialog mydialog=null;
    /**
     * False from a detection until its lookup fails, so that one barcode makes one request.
     */
    volatile boolean detecting=true;
    /**
     * Filled from a "lng#lat" reply just before the geo URI is built; empty until then.
     */
    String lngPoint="";
    String latPoint="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_page);

        //Initialisation of components
        this.initialisation();

        //Barcode Detector activation
        mydetector = new BarcodeDetector.Builder(ScanningPage.this)
                .setBarcodeFormats(Barcode.ALL_FORMATS).build();

        //Camera dedection
        mysource = new CameraSource.Builder(ScanningPage.this,mydetector).setRequestedPreviewSize(1600,1024)
                .setAutoFocusEnabled(true).build();
        // The camera runs only while the preview surface exists: it starts in surfaceCreated, or on
        // the permission grant, and stops in surfaceDestroyed.
        mySurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without CAMERA, only the request is made, and start() is reached from the
                    // permission result.
                    if(ContextCompat.checkSelfPermission(ScanningPage.this
                            , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(ScanningPage.this,
                               new String[] {Manifest.permission.CAMERA},6191);
                    }
                    else
                        mysource.start(mySurface.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops the camera while the surface is gone; the next surfaceCreated starts it
                // again.
                mysource.stop();
            }
        });

        mydetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Items are keyed by id, and valueAt(0) takes the first stored item when a frame
                // holds several barcodes.
                SparseArray<Barcode> detectedObjects =  detections.getDetectedItems();
                if(detectedObjects.size()!=0 && detecting){
                    // Detection pauses on the first frame that contains a barcode, until its lookup
                    // fails.
                    detecting=false;
                    Log.d("Detection : ","Detected");
                    // displayValue is the barcode's human-readable content, sent as the code
                    // parameter.
                    code =   detectedObjects.valueAt(0).displayValue;
                    new AsyncTask<Void,Void,String>(){
                        @Override
                        protected String doInBackground(Void... voids) {
                            try{
                                URL codeUrl = new URL(NekaFinals.HOSTURL+"codeAdressFetchingScript.php");
                                HttpURLConnection myconnection = (HttpURLConnection) codeUrl.openConnection();
                                // setDoOutput(true) allows the POST body to be written through
                                // getOutputStream.
                                myconnection.setDoOutput(true);
                                myconnection.setRequestMethod("POST");
                                myconnection.setRequestProperty("Accept-Charset", NekaFinals.CHARSET);

                                // Encoded as in the emergency request: URL-encoded key=value&
                                // pairs in HashMap iteration order, ending in a trailing '&'.
                                Map<String,String> parameters = new HashMap<String, String>();
                                parameters.put("identification","YOUR_IDENTIFICATION_KEY");
                                parameters.put("code",code);
                                StringBuilder postData = new StringBuilder();
                                for (String param : parameters.keySet()) {
                                    postData.append(param);
                                    postData.append('=');
                                    postData.append(URLEncoder.encode(parameters.get(param)));
                                    postData.append('&');
                                }
                                String postStr = postData.toString();
                                myconnection.connect();

                                DataOutputStream dos = new DataOutputStream(myconnection.getOutputStream());
                                // writeBytes keeps only the low byte of each char, which is enough
                                // because the keys and encoded values are ASCII.
                                dos.writeBytes(postStr);
                                dos.flush();
                                dos.close();

                                Log.d("Response", ": " + myconnection.getResponseCode() + " " +
                                        myconnection.getResponseMessage());

                                if (myconnection.getResponseCode() == HttpURLConnection.HTTP_OK) { //success
                                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(
                                            myconnection.getInputStream(), NekaFinals.CHARSET));
                                    StringBuilder returnedStringBuilder = new StringBuilder();
                                    String responseStr;
                                    // Reading stops at the end of the stream or at the first empty
                                    // line, and lines are joined with no separator.
                                    while ((responseStr = inputStream.readLine()) != null &&
                                            responseStr.length() != 0) {
                                        returnedStringBuilder.append(responseStr);
                                    }
                                    // A 200 body is kept as sent, so the server's own "failure"
                                    // text and a "lng#lat" pair both reach onPostExecute
                                    // unchanged.
                                    finalString = returnedStringBuilder.toString();
                                    inputStream.close();
                                }
                                else {
                                    // Any status other than 200 is turned into "failure", which
                                    // leads to the "not found" toast.
                                    finalString ="failure";
                                }
                                myconnection.disconnect();

                            }
                            catch (Exception e){
                                e.printStackTrace();
                                // "" matches neither "#" nor "failure", so an exception leads to
                                // the generic retry toast.
                                finalString = "";
                            }
                            return finalString;
                        }

                        @Override
                        protected void onPreExecute() {
                            // onPreExecute runs on the thread that called execute(); posting to
                            // the UI thread builds and shows the dialog there whichever thread
                            // delivers detections.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mydialog = new ProgressDialog(ScanningPage.this);
                                    mydialog.setTitle("Recherche");
                                    mydialog.setMessage("Recherche de l'emplacement en cours...");
                                    mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    mydialog.setIndeterminate(false);
                                    mydialog.show();
                                }
                            });

                        }

                        @Override
                        protected void onPostExecute(String s) {
                            if(mydialog!=null){
                                mydialog.dismiss();
                            }
                            if(s.contains("#")){
                                // A reply "2.35#48.85" gives lngPoint "2.35" and latPoint "48.85",
                                // so the URI is "geo:48.85,2.35?q=48.85,2.35&z=12", which puts a
                                // pin at that point at zoom 12.
                                String[] lngAndLat = s.split("#");
                                lngPoint = lngAndLat[0];
                                latPoint = lngAndLat[1];

                                Uri gmmIntentUri = Uri.parse("geo:"+latPoint+","+lngPoint+"?q="+latPoint+","+lngPoint+"&z=12");
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                // setPackage limits the intent to one map app; resolveActivity
                                // returns null when that app is not installed, and then nothing is
                                // started.
                                mapIntent.setPackage("com.google.android.apps.maps");
                                // After a reply containing '#', detecting stays false, so no
                                // further barcode is looked up on this page.
                                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                }
                            }
                            else if(s.contentEquals("failure")){
                                Toast.makeText(ScanningPage.this,"Cet emplacement est introuvable!",Toast.LENGTH_SHORT).show();
                                // Setting it back to true lets the next frame with a barcode start
                                // a new lookup.
                                detecting=true;
                            }
                            else{
                                Toast.makeText(ScanningPage.this,"Emplacement introuvable. Veuillez reéssayer s'il vous plait.",Toast.LENGTH_SHORT).show();
                                detecting=true;
                            }
                        }
                    }.execute();
                }
            }
        });
    }
    private void initialisation(){
        mySurface = findViewById(R.id.mySurface);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant of the camera request made in surfaceCreated starts the camera on that surface.
        if(requestCode == 6191 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            try {
                // Starts the preview on the surface's current holder once the permission is
                // granted.
                mysource.start(mySurface.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the camera source and its resources once the page is destroyed.
        mysource.release();
    }
}
