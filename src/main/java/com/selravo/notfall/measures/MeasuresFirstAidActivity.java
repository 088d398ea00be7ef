package com.selravo.notfall.measures;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selravo.notfall.R;

/**
 * This activity displays the first aid measures information page.
 */
public class MeasuresFirstAidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static page. All content comes from the layout, and no state is kept.
        setContentView( R.layout.activity_measures_first_aid );
    }

}
