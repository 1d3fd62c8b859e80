/*
 * Map screen for moving an existing address. It receives the current position as "lngPoint" and
 * "latPoint" strings, plus a serialized Adress under "myadress", and forwards them to
 * EditingAdressFinalPage. onMapReady marks the position passed in. Once fine location is granted,
 * the localisation button replaces longPoint and latPoint with the device's last location and adds
 * a marker there. The map callback, the location listener and the next button all share longPoint
 * and latPoint, so the next button sends whichever values were written last.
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

public class AdressEditingMapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    /**
     * Start at "0" so they are never null before onMapReady, which replaces them with the extras.
     */
    String longPoint = "0";
    String latPoint = "0";
    Button nextButton = null;
    Button localisationButton = null;
    FusedLocationProviderClient myfusedclient = null;
    Intent myintent =  null;
    Adress myadress = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adress_editing_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.editingmap);
        mapFragment.getMapAsync(this);

        nextButton = findViewById(R.id.adressEditingNextButton);
        localisationButton = findViewById(R.id.adressEditingLocalisationButton);
        myintent = getIntent();
        // Read here so the next button can forward the Adress unchanged; onMapReady reads the same
        // extra again.
        myadress = (Adress) myintent.getSerializableExtra("myadress");
        localisationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without permission, a tap only starts the request. The location is read on a
                // later tap, because onRequestPermissionsResult does not read it.
                if(ContextCompat.checkSelfPermission(AdressEditingMapsActivity.this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(AdressEditingMapsActivity.this,new String[]{ACCESS_FINE_LOCATION},6191);
                }else{
                    myfusedclient = LocationServices.getFusedLocationProviderClient(AdressEditingMapsActivity.this);
                    myfusedclient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // A location that arrives before the map is ready is dropped, since
                            // onMapReady then sets the position from the intent.
                            if(location != null && mMap != null){
                                longPoint = String.valueOf(location.getLongitude());
                                latPoint = String.valueOf(location.getLatitude());
                                // Parsed back from the stored strings, so the marker sits exactly
                                // at the values the next button forwards.
                                LatLng myPos = new LatLng(Double.parseDouble(latPoint) ,Double.parseDouble(longPoint));
                                // Earlier markers are not removed, so after a tap the map shows
                                // both the original and the new position.
                                mMap.addMarker(new MarkerOptions().position(myPos)
                                        .title("Vous êtes ici. Est-ce correct?"));
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPos,12.0f));
                            }
                        }
                    });
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(AdressEditingMapsActivity.this,"Lat : " + latPoint +", Long : "+longPoint,Toast.LENGTH_SHORT).show();
                Intent newintent = new Intent(AdressEditingMapsActivity.this,EditingAdressFinalPage.class);
                newintent.putExtra("lngPoint",longPoint);
                newintent.putExtra("latPoint",latPoint);
                newintent.putExtra("myadress", myadress);
                startActivity(newintent);
                // Finishing here means the back key on the final page does not return to this map.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 6191){
            // A grant takes no action here. A denial, or an empty result array, closes the screen.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

            }else{
                finish();
            }
        }
    }

    /**
     * Once the map is ready, places a marker on the position passed in the intent.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Based on the parameters we get
        mMap = googleMap;
        if(myintent != null){
            longPoint = myintent.getStringExtra("lngPoint");
            latPoint = myintent.getStringExtra("latPoint");
            myadress = (Adress) myintent.getSerializableExtra("myadress");
        }
        // Both extras must be decimal strings such as "12.65". A missing extra gives null, and
        // parseDouble throws on null or non-numeric text.
        LatLng myPos = new LatLng(Double.parseDouble(latPoint),Double.parseDouble(longPoint));
        mMap.addMarker(new MarkerOptions().position(myPos).title("Vous êtes ici. Es-ce correct?"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPos,12.0f));
    }
}
