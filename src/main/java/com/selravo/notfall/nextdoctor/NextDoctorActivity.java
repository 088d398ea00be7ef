/*
 * Shows three lists of search categories, for urgent doctors, specialists and police, taken from
 * ServiceTypeTranslator and laid out as inflated rows. A separate button dials the medical
 * emergency service. Tapping a row opens NextDoctorSearchResultsActivity with that row's category
 * text as the searchterm extra. Each list is kept in a field, and each row's listener captures its
 * own index so the click reads the text back from the list at that position. Enter and back
 * transitions slide in from opposite sides.
 */
package com.selravo.notfall.nextdoctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selravo.notfall.R;
import com.selravo.notfall.alarm.EmergencyDialer;
import com.selravo.notfall.alarm.ServiceTypeTranslator;

import java.util.List;

public class NextDoctorActivity extends AppCompatActivity
{

    /**
     * Filled by populateLists. Click listeners index into these lists, so their order must match
     * the order in which the rows were added.
     */
    List<String> urgentDoctors;
    List<String> specialistDoctors;
    List<String> policeStations;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applied after super.onBackPressed so the closing animation mirrors the slide-in used in
        // onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_doctor);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        setupEmergencyButton();
        populateLists();
    }

    private void populateLists()
    {
        // Tracks the position of the row within the list being walked; it is reset to 0 before
        // each of the three lists.
        int index = 0;

        LinearLayout urgentLayout = findViewById(R.id.llUrgent);
        urgentDoctors = ServiceTypeTranslator.getUrgentTypes(this);
        for(String type: urgentDoctors)
        {
            // A final copy is needed because the anonymous listener can only capture effectively
            // final locals. For example, the third urgent row captures 2 and sends
            // urgentDoctors.get(2).
            final int value = index;
            View row = addRow(urgentLayout, type);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(NextDoctorActivity.this, NextDoctorSearchResultsActivity.class);
                    intent.putExtra("searchterm", urgentDoctors.get(value));
                    startActivity(intent);
                }
            });
            index++;
        }

        index = 0;
        LinearLayout specialistsLayout = findViewById(R.id.llSpecialists);
        // Same pattern as the urgent list, with its own field and index count.
        specialistDoctors = ServiceTypeTranslator.getSpecialistTypes(this);
        for(String type: specialistDoctors)
        {
            final int value = index;
            View row = addRow(specialistsLayout, type);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(NextDoctorActivity.this, NextDoctorSearchResultsActivity.class);
                    intent.putExtra("searchterm", specialistDoctors.get(value));
                    startActivity(intent);
                }
            });
            index++;
        }

        index = 0;
        LinearLayout policeLayout = findViewById(R.id.llPolice);
        // Same pattern again for police; the result screen receives the police category text as
        // its search term.
        policeStations = ServiceTypeTranslator.getPoliceTypes(this);
        for(String type: policeStations)
        {
            final int value = index;
            View row = addRow(policeLayout, type);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(NextDoctorActivity.this, NextDoctorSearchResultsActivity.class);
                    intent.putExtra("searchterm", policeStations.get(value));
                    startActivity(intent);
                }
            });
            index++;
        }
    }

    private View addRow(LinearLayout layout, String text)
    {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the container with attachToRoot false resolves the row's layout attributes but
        // leaves attaching to addView below.
        View rowView = vi.inflate(R.layout.next_doctor_row_item, layout, false);
        TextView header = rowView.findViewById(R.id.header);
        header.setText(text);

        // Appending at getChildCount keeps rows in list order. The explicit wrap-content params
        // replace whatever the inflated row declared.
        layout.addView(rowView, layout.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rowView;
    }

    private void setupEmergencyButton()
    {
        findViewById(R.id.llCallMedicalEmergencyService).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dialing is delegated to EmergencyDialer with this activity as context.
                EmergencyDialer.dialMedicalService(NextDoctorActivity.this);
            }
        });
    }
}
