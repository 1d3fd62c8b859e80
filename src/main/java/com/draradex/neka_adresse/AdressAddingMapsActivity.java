/*
 * Map screen that locates the device and hands its coordinates to AddingAdressFinalPage. onCreate
 * asks for the map asynchronously and wires the next button. onMapReady stores the map, then
 * either requests fine location permission or reads the fused provider's last location. A non-null
 * location is stored as longitude and latitude strings, marked on the map, and enables the next
 * button. The next button forwards both strings as "lngPoint" and "latPoint" extras and finishes
 * this screen.
 */
package com.draradex.neka_adresse;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

public class AdressAddingMapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    Button nextButton = null;
    FusedLocationProviderClient myfusedclient = null;
    /**
     * Null until a location arrives; the next button forwards whatever these hold at the time of
     * the click.
     */
    String latPoint;
    String longPoint;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adress_adding_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        nextButton = findViewById(R.id.adressAddingNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(AdressAddingMapsActivity.this,"Lat : " + latPoint +", Long : "+longPoint,Toast.LENGTH_SHORT).show();
                Intent myintent = new Intent(AdressAddingMapsActivity.this,AddingAdressFinalPage.class);
                myintent.putExtra("lngPoint",longPoint);
                myintent.putExtra("latPoint",latPoint);
                startActivity(myintent);
                // Finishing here drops the map from the back stack, so going back from the form
                // skips it.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 6191 is the request code passed in onMapReady. A denial closes the screen. A grant runs
        // onMapReady again on the map it was given, which now reads the location.
        if(requestCode == 6191){
            // An empty result array, as when the request is interrupted, fails the length check
            // and counts as a denial.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                onMapReady(mMap);
            }else{
                finish();
            }
        }
    }

    /**
     * Once the map is ready, asks for the location permission if needed, otherwise
     * places a marker on the last known position and enables the next button.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if(ContextCompat.checkSelfPermission(AdressAddingMapsActivity.this, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(AdressAddingMapsActivity.this,
                    new String[]{ACCESS_FINE_LOCATION},6191);
        }else{
            myfusedclient = LocationServices.getFusedLocationProviderClient(AdressAddingMapsActivity.this);
            // getLastLocation returns the cached fix without requesting a new one, so it can
            // succeed with a null location.
            myfusedclient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if(location != null){
                        // Stored as decimal strings, e.g. 12.6392 becomes "12.6392"; the final
                        // page puts these in its boxes and sends them unchanged unless the user
                        // edits them.
                        longPoint = String.valueOf(location.getLongitude());
                        latPoint = String.valueOf(location.getLatitude());
                        LatLng myPos = new LatLng(location.getLatitude(),location.getLongitude());
                        mMap.addMarker(new MarkerOptions().position(myPos)
                                .title("Vous êtes ici! Est ce correcte?"));
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPos,12.0f));
                        // The button is enabled only on this path, after both points have been
                        // set.
                        nextButton.setEnabled(true);
                    }else{
                        Toast.makeText(AdressAddingMapsActivity.this,"Vous n'êtes pas localisable. Veuillez verifier votre gps pui réessayer.",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
