/*
 * Detail screen for one saved address. onCreate inflates the layout, binds the views, applies the
 * Oswald fonts and fills the boxes from the Adress passed as the serializable "myadress" extra.
 * The toolbar becomes the action bar, and its menu offers a share item that sends a link carrying
 * the address code through the system chooser. The share handler reads the myadress field set in
 * onCreate.
 */
package com.draradex.neka_adresse;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

public class AdressInfoPage extends AppCompatActivity {
    Toolbar mytoolbar =null;
    TextView adressTitleBox = null;
    TextView adressCodeText = null;
    TextView adressDescriptionText = null;
    TextView adressLongitudeText = null;
    TextView adressLatitudeText = null;
    TextView adressDateText = null;
    EditText adressCodeBox = null;
    EditText adressDescriptionBox = null;
    EditText adressLongitudeBox = null;
    EditText adressLatitudeBox = null;
    EditText adressDateBox = null;
    /**
     * Set once in onCreate and read again by the share action.
     */
    Adress myadress = null;

    // Different fonts
    Typeface oswaldBold;
    Typeface oswaldLight;
    Typeface oswaldRegular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adress_info_page);
        // Runs after setContentView, since findViewById only finds views in the inflated layout.
        initialisation();
        Log.d("Check up : ", "The hell?");
        // Initializing different font
        oswaldBold = Typeface.createFromAsset(getAssets(),"fonts/oswaldbold.ttf");
        oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/oswaldregular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(),"fonts/oswaldlight.ttf");

        // Makes the toolbar the action bar, so the menu inflated in onCreateOptionsMenu appears on
        // it.
        setSupportActionBar(mytoolbar);
        mytoolbar.setTitleTextColor(Color.rgb(255,255,255));


        adressTitleBox.setTypeface(oswaldBold);
        adressCodeText.setTypeface(oswaldLight);
        adressDescriptionText.setTypeface(oswaldLight);
        adressLongitudeText.setTypeface(oswaldLight);
        adressLatitudeText.setTypeface(oswaldLight);
        adressDateText.setTypeface(oswaldLight);
        adressCodeBox.setTypeface(oswaldRegular);
        adressDescriptionBox.setTypeface(oswaldRegular);
        adressLongitudeBox.setTypeface(oswaldRegular);
        adressLatitudeBox.setTypeface(oswaldRegular);
        adressDateBox.setTypeface(oswaldRegular);

        Intent myintent = getIntent();
        // The intent must carry this extra; without it myadress is null and the first getter call
        // below throws.
        myadress = (Adress) myintent.getSerializableExtra("myadress");
        // Values are only displayed; nothing on this screen reads the boxes back.
        adressTitleBox.setText(myadress.getTitle());
        adressCodeBox.setText(myadress.getCode());
        adressDescriptionBox.setText(myadress.getDescription());
        adressLongitudeBox.setText(myadress.getLongitude());
        adressLatitudeBox.setText(myadress.getLatitude());
        adressDateBox.setText(myadress.getRegistrationDate());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu myMenu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionadressmenu,myMenu);


        return super.onCreateOptionsMenu(myMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){


            case R.id.sharingAdressMenuItem:
                // ACTION_SEND with type text/plain offers the link to any app that accepts shared
                // text.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The code is appended as-is after the query key, with no URL encoding.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.sample-host.example?codeMali=" + myadress.getCode());
                shareIntent.setType("text/plain");
                // createChooser always shows the app picker, titled from R.string.send_to, instead
                // of going straight to a default app.
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));

                break;

        }


        return super.onOptionsItemSelected(item);
    }

    private void initialisation() {

        mytoolbar = findViewById(R.id.my_toolbar);
        adressTitleBox = findViewById(R.id.adressTitleBox);
        adressCodeText = findViewById(R.id.adressCodeText) ;
        adressDescriptionText = findViewById(R.id.adressDescriptionText) ;
        adressLongitudeText = findViewById(R.id.adressLongitudeText) ;
        adressLatitudeText = findViewById(R.id.adressLatitudeText) ;
        adressDateText = findViewById(R.id.adressDateText) ;
        adressCodeBox = findViewById(R.id.adressCodeBox) ;
        adressDescriptionBox = findViewById(R.id.adressDescriptionBox) ;
        adressLongitudeBox = findViewById(R.id.adressLongitudeBox) ;
        adressLatitudeBox = findViewById(R.id.adressLatitudeBox) ;
        adressDateBox = findViewById(R.id.adressDateBox) ;

    }
}
