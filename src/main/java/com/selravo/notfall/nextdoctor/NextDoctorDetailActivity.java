/*
 * Shows the details of one place picked from a search. It reads a place reference and a distance
 * from the intent extras and asks PlaceSearch for the details. onResult runs on the UI thread,
 * collects street, city and postal code into fields, and calls showDetails, which hides every
 * missing section and sets detailsLoaded. Tapping address, phone or website asks for confirmation,
 * then opens navigation, the dialer or a browser. Once loaded, the save item lets the user pick a
 * person and a subject and stores the shown data as a Doctor on that person.
 */
package com.selravo.notfall.nextdoctor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.notfall.R;
import com.selravo.notfall.adapter.PersonAdapter;
import com.selravo.notfall.alarm.PlaceSearch;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.Doctor;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.translation.SubjectTranslations;
import com.selravo.notfall.personaldata.PersonalDataActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextDoctorDetailActivity extends AppCompatActivity implements PlaceSearch.PlaceResultCallback, PersonAdapter.OnPersonClickListener
{
    private final String TAG = NextDoctorDetailActivity.class.getSimpleName();

    private RelativeLayout phoneLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout openingLayout;
    private RelativeLayout websiteLayout;
    private TextView nameView, distanceView, addressView, phoneView, openingStateView, openingValuesView, websiteView;

    /**
     * Set only at the end of showDetails; the save menu item does nothing before then, so nothing
     * is saved before a result has been shown.
     */
    private boolean detailsLoaded = false;

    /**
     * Address parts taken from the place's address_components. They are reset on every result and
     * copied into the saved Doctor.
     */
    private String postalCode;
    private String street;
    private String city;

    /**
     * Kept so onPersonClicked can close the person picker once a person is chosen.
     */
    private MaterialDialog selectPersonDialog;
    /**
     * Chosen in onPersonClicked and read again in the subject callback to map the picked text back
     * to its position in the unsorted subject array.
     */
    private SubjectTranslations.Language language;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_doctor_detail);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        setupViews();

        // A missing reference, or one passed as the literal text "null", ends the activity before
        // any lookup is started.
        if(getIntent().getExtras().getString("reference") == null
                || "null".equals(getIntent().getExtras().getString("reference")))
        {
            AppLog.warn(TAG, "No reference id was set. Leaving activity");
            finish();
            return;
        }

        // The answer arrives in onResult, which this activity implements as the callback.
        PlaceSearch.fetchPlaceDetails(this, getIntent().getExtras().getString("reference"), this);
    }

    private void showDetails(String name, String address, String phone, String website, JSONObject openingHours)
    {
        nameView.setText(name);
        // The distance extra is shown as is, so 1.25 becomes "...: ca. 1.25 km". getDouble yields
        // 0.0 when the extra is absent.
        distanceView.setText(getResources().getString(R.string.next_doctor_field_distance) + ": ca. " + getIntent().getExtras().getDouble("distance") + " km");

        if(address != null && !address.isEmpty())
        {
            addressLayout.setVisibility(View.VISIBLE);
            // Each ", " becomes a line break, so "Road 1, 12345 Town" shows on two lines. The
            // navigation click later turns these breaks back into plus signs.
            addressView.setText(address.replace(", ", "\n"));
        }
        else
            addressLayout.setVisibility(View.GONE);

        if(phone != null && !phone.isEmpty())
        {
            phoneLayout.setVisibility(View.VISIBLE);
            phoneView.setText(phone);
        }
        else
            phoneLayout.setVisibility(View.GONE);

        if(website != null && !website.isEmpty())
        {
            websiteLayout.setVisibility(View.VISIBLE);
            websiteView.setText(website);
        }
        else
        {
            websiteLayout.setVisibility(View.GONE);
        }

        // optJSONObject gives null when the result has no opening_hours, and this hides the whole
        // section.
        if(openingHours == null)
        {
            openingLayout.setVisibility(View.GONE);
        }
        else
        {
            try
            {
                // getBoolean throws if open_now is absent. The state text then stays as it was,
                // and the weekday list is still tried in its own block.
                if(openingHours.getBoolean("open_now"))
                {
                    openingStateView.setText(getResources().getString(R.string.next_doctor_field_open));
                }
                else
                {
                    openingStateView.setText(getResources().getString(R.string.next_doctor_field_closed));
                }
            }
            catch(JSONException e)
            {
                AppLog.error(TAG, "Failed reading opening hours", e);
            }

            try
            {
                String openingValuesText = "";
                JSONArray weekdays = openingHours.getJSONArray("weekday_text");
                for(int i = 0; i < weekdays.length(); i++)
                {
                    // Puts each weekday's times on indented lines. For example, "Monday: 8:00 –
                    // 12:00, 14:00 – 18:00" becomes "Monday:" followed by each range on its own
                    // tab-indented line; "8:00" is untouched because no space follows its colon.
                    openingValuesText += weekdays.getString(i).replace(": ", ":\n\t\t").replace(", ", "\n\t\t") + "\n";
                }
                // Drops the newline after the last weekday; an empty list stays "".
                openingValuesText = openingValuesText.substring(0,Math.max(0, openingValuesText.lastIndexOf("\n")));
                openingValuesView.setText(openingValuesText);
            }
            catch(JSONException e)
            {
                AppLog.error(TAG, "Failed reading weekday text", e);
            }

            // The section is shown if at least one of the state and weekday texts ended up
            // non-empty; otherwise its visibility is left unchanged.
            if(!(openingStateView.getText().toString().isEmpty() && openingValuesView.getText().toString().isEmpty()))
                openingLayout.setVisibility(View.VISIBLE);
        }

        // The views now hold data that the save action may copy.
        detailsLoaded = true;
    }

    private void setupViews()
    {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Setting the title is wrapped so a failure is logged instead of stopping view setup.
        try
        {
            if(getSupportActionBar() != null)
                getSupportActionBar().setTitle(R.string.next_doctor_header_doctor_details);
        }
        catch(Exception e)
        {
            AppLog.error(TAG, "Could not set title!", e);
        }

        nameView = findViewById(R.id.tvName);
        distanceView = findViewById(R.id.tvDistance);
        addressView = findViewById(R.id.tvAddress);
        phoneView = findViewById(R.id.tvPhone);
        openingStateView = findViewById(R.id.tvOpeningOpenState);
        openingValuesView = findViewById(R.id.tvOpeningValues);
        websiteView = findViewById(R.id.tvWebsite);

        addressLayout = findViewById(R.id.rlAddress);
        phoneLayout = findViewById(R.id.rlPhone);
        openingLayout = findViewById(R.id.rlOpening);
        websiteLayout = findViewById(R.id.rlWebsite);

        addressLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(NextDoctorDetailActivity.this);
                alertDialog.title(getString(R.string.dialog_next_doctor_navigation_header));
                alertDialog.content(R.string.dialog_next_doctor_navigation_content);
                alertDialog.negativeText(R.string.dialog_no);
                alertDialog.positiveText(R.string.dialog_yes);
                alertDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Builds a navigation query from the displayed address by turning
                        // separators, line breaks and spaces into plus signs. For example, "Road
                        // 1\n12345 Town" gives "Road+1+12345+Town".
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + addressView.getText().toString().replace(", ", "+").replace("\n", "+").replace(" ", "+")));
                        startActivity(intent);
                    }
                });
                alertDialog.show();
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(NextDoctorDetailActivity.this);
                alertDialog.title(getString(R.string.dialog_next_doctor_phone_header));
                alertDialog.content(getString(R.string.dialog_next_doctor_phone_content));
                alertDialog.negativeText(R.string.dialog_no);
                alertDialog.positiveText(R.string.dialog_yes);
                alertDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Uses the displayed number. ACTION_DIAL only opens the dialer with the
                        // number filled in; the user still starts the call.
                        Uri number = Uri.parse("tel:" + phoneView.getText().toString());
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(callIntent);
                    }
                });
                alertDialog.show();
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(NextDoctorDetailActivity.this);
                alertDialog.title(getString(R.string.dialog_next_doctor_website_header));
                alertDialog.content(getString(R.string.dialog_next_doctor_website_content));
                alertDialog.negativeText(R.string.dialog_no);
                alertDialog.positiveText(R.string.dialog_yes);
                alertDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The displayed website text is used unchanged as the URI to view.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(websiteView.getText().toString()));
                        startActivity(intent);
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    public void onResult(final JSONArray jsonArray, final boolean isSuccess)
    {
        // The body changes views, so it is posted to the UI thread whichever thread delivers the
        // result.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The spinner is hidden for failed results too, since this runs before the success
                // check.
                findViewById(R.id.pbLoading).setVisibility(View.GONE);

                // Cleared before the success check, so a saved Doctor gets empty strings rather
                // than null when parts are missing.
                postalCode = "";
                street = "";
                city = "";

                if (!isSuccess || jsonArray == null)
                    return;

                AppLog.info(TAG, "Received data: " + String.valueOf(jsonArray));

                try
                {
                    // Only the first array element is read; its "result" object holds the place.
                    // An empty array makes getJSONObject throw, which lands in the catch below and
                    // leaves the details unshown.
                    JSONObject result = jsonArray.getJSONObject(0).getJSONObject("result");

                    JSONArray addressComponent = result.optJSONArray("address_components");
                    if (addressComponent != null)
                    {
                        // Street is assembled as "<route> <street number>" regardless of component order
                        for (int i = 0; i < addressComponent.length(); i++)
                        {
                            JSONObject address = addressComponent.getJSONObject(i);

                            JSONArray types = address.optJSONArray("types");
                            if (types != null)
                            {
                                for (int j = 0; j < types.length(); j++)
                                {
                                    if ("street_number".equals(types.getString(j)))
                                    {
                                        // A number seen after the route is appended, so "Main
                                        // Street" then "5" gives "Main Street 5".
                                        street = street.isEmpty() ?
                                                address.getString("long_name") :
                                                street + " " + address.getString("long_name");
                                    }
                                    else if ("route".equals(types.getString(j)))
                                    {
                                        // A route seen after the number goes in front, so "5" then
                                        // "Main Street" also gives "Main Street 5".
                                        street = street.isEmpty() ?
                                                address.getString("long_name") :
                                                address.getString("long_name") + " " + street;
                                    }
                                    else if ("locality".equals(types.getString(j)))
                                    {
                                        // If several components carry this type, the last one
                                        // wins; the same holds for postal_code.
                                        city = address.getString("long_name");
                                    }
                                    else if ("postal_code".equals(types.getString(j)))
                                    {
                                        postalCode = address.getString("long_name");
                                    }
                                }
                            }
                        }
                    }
                    // optString returns "" for absent keys, so showDetails receives empty strings
                    // and hides those sections.
                    showDetails(result.optString("name"),
                            result.optString("formatted_address"),
                            result.optString("formatted_phone_number"),
                            result.optString("website"),
                            result.optJSONObject("opening_hours"));
                }
                catch(JSONException e)
                {
                    AppLog.error(TAG, "Failed reading values", e);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_next_doctor_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Save is ignored until showDetails has run. Any other item returns false, leaving it to
        // default handling.
        if (item.getItemId() == R.id.action_save && detailsLoaded)
        {
            // With no stored persons, the user is offered PersonalDataActivity to create a profile
            // first.
            if(DataStore.getInstance().getPersons(this).isEmpty())
            {
                MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(NextDoctorDetailActivity.this);
                alertDialog.title("In Notfall-Daten hinterlegen");
                alertDialog.content("Erstellen Sie zun\u00e4chst ein Profil, um die hier angezeigten Daten zu hinterlegen.");
                alertDialog.positiveText("Notfall-Daten");
                alertDialog.neutralText("Abbrechen");
                alertDialog.neutralColorRes(R.color.ColorPrimary);

                alertDialog.onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        startActivity(new Intent(NextDoctorDetailActivity.this, PersonalDataActivity.class));
                    }
                });

                alertDialog.show();
            }
            else
            {
                // Inflated without a parent because the dialog hosts it as a custom view.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_person, null);
                RecyclerView recyclerView = dialogView.findViewById(R.id.rvPersons);

                if(recyclerView != null)
                {
                    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    // This activity is passed as the adapter's OnPersonClickListener, and
                    // onPersonClicked receives the chosen index.
                    PersonAdapter adapter = new PersonAdapter(this, this);
                    recyclerView.setAdapter(adapter);

                    MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(NextDoctorDetailActivity.this);
                    alertDialog.title("In Notfall-Daten hinterlegen");
                    alertDialog.customView(dialogView, false);
                    alertDialog.cancelable(true);
                    alertDialog.neutralColorRes(R.color.ColorPrimary);
                    alertDialog.neutralText("Abbrechen");

                    // The shown dialog is stored so onPersonClicked can dismiss it.
                    selectPersonDialog = alertDialog.show();
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPersonClicked(final int index)
    {
        AppLog.info(TAG, "onPersonSelected: adding contact to person with id " + index);

        // Closes the person picker before the subject picker opens.
        if(selectPersonDialog != null && selectPersonDialog.isShowing())
            selectPersonDialog.dismiss();

        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The subject language follows the app's language resource: German when it is
                // "de", English otherwise.
                language = SubjectTranslations.Language.ENGLISH;
                if("de".equals(getResources().getString(R.string.language)))
                    language = SubjectTranslations.Language.GERMAN;

                final List<String> subjectList = new ArrayList<>();
                // Index 0 is the no-subject entry. Only the entries after it are sorted
                // alphabetically, so it stays first.
                subjectList.add(getResources().getString(R.string.personaldata_doctor_subjects_no_value));
                subjectList.addAll(Arrays.asList(SubjectTranslations.getSubjectTexts(language)));
                Collections.sort(subjectList.subList(1, subjectList.size()));

                List<String> items = new ArrayList<>(subjectList);
                MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(NextDoctorDetailActivity.this);
                alertDialog.title(R.string.personaldata_doctor_field_subject);
                alertDialog.items(items);
                // Makes the callback fire on every tap, so a single tap both picks the subject and
                // saves.
                alertDialog.alwaysCallSingleChoiceCallback();
                alertDialog.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice()
                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int selectedIndex, CharSequence text)
                    {
                        // Position 0 stores null as no subject. Otherwise the sorted position
                        // differs from the subject's place in the unsorted array, so the chosen
                        // text is looked up there and stored as that index plus 1. For example,
                        // text at array index 4 is saved as subject 5.
                        Integer selectedSubjectId = selectedIndex == 0 ? null : selectedIndex;
                        if(selectedSubjectId != null)
                        {
                            String[] subjects = SubjectTranslations.getSubjectTexts(language);
                            for(int i = 0; i < subjects.length; i++)
                            {
                                if(subjects[i].equals(subjectList.get(selectedSubjectId)))
                                {
                                    selectedSubjectId = i + 1;
                                    break;
                                }
                            }
                        }

                        // Copies the shown details and the parsed address parts into a new Doctor.
                        Doctor doctor = new Doctor();
                        doctor.setCity(city);
                        doctor.setStreet(street);
                        doctor.setZip(postalCode);
                        doctor.setDescription(nameView.getText().toString());
                        doctor.setPhone(phoneView.getText().toString());
                        // An empty website leaves the homepage unset.
                        if(!websiteView.getText().toString().isEmpty())
                            doctor.setHomepage(websiteView.getText().toString());
                        doctor.setSubject(selectedSubjectId);

                        // Opening hours are saved only when their section is visible; otherwise
                        // the detail is an empty string.
                        boolean openingHoursAvailable = openingLayout.getVisibility() == View.VISIBLE;
                        doctor.setDetail(openingHoursAvailable ? openingValuesView.getText().toString() : "");

                        // index is the person's position in the DataStore list. The doctor is
                        // appended to that person, and then all persons are saved.
                        Person person = DataStore.getInstance().getPersons(NextDoctorDetailActivity.this).get(index);
                        person.getDoctors().add(doctor);
                        DataStore.getInstance().savePersons(NextDoctorDetailActivity.this);

                        dialog.dismiss();
                        // Returning true keeps the selection; the dialog has already been
                        // dismissed just above.
                        return true;
                    }
                });
                alertDialog.show();
            }
        });
    }
}
