/*
 * Menu screen that opens the first aid, breakdown or mountain rescue screen and forwards to each
 * the countryIso extra it was launched with; it also swaps the slide animations on entry and exit
 * and installs the toolbar as the action bar.
 */
package com.selravo.notfall.firstaid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selravo.notfall.R;

public class FirstAidMainMenu extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_aid_main_menue);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Add Toolbar

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

    }


    /**
     * The public void (View) form is what an android:onClick layout attribute requires. The
     * launching intent must carry extras, since getExtras() is dereferenced directly; a missing
     * key forwards null.
     */
    public void goFirstAid(View view) {
        Intent intFirstAid = new Intent(this, FirstAidActivity.class);
        intFirstAid.putExtra("countryIso", getIntent().getExtras().getString("countryIso"));

        startActivity(intFirstAid);

    }

    public void goBreakdown(View view) {
        Intent intBreakdown = new Intent(this, BreakdownActivity.class);
        intBreakdown.putExtra("countryIso", getIntent().getExtras().getString("countryIso"));
        startActivity(intBreakdown);
    }

    public void goMountainRescue(View view) {
        Intent intMountainRescue = new Intent(this, MountainRescue.class);
        intMountainRescue.putExtra("countryIso", getIntent().getExtras().getString("countryIso"));
        startActivity(intMountainRescue);
    }

}
