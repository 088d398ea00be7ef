/*
 * Shows the vehicle breakdown guide: three collapsible text sections filled from string arrays,
 * buttons to call an ambulance, the police or a breakdown service, a suggestions email link and a
 * shortcut to the first aid screen. onCreate reads the country code, then setupListeners finds the
 * views and attaches the handlers, and only after that does bindSectionTexts fill the TextViews it
 * found. The sections behave as an accordion through toggleSection. The breakdown service number
 * lives in DataStore and is edited through a chain of dialogs that open one another until the user
 * dials or leaves.
 */
package com.selravo.notfall.firstaid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selravo.notfall.R;
import com.selravo.notfall.alarm.EmergencyDialer;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class BreakdownActivity extends AppCompatActivity {

    public static final String TAG = BreakdownActivity.class.getSimpleName();
    TextView discoverHeader;
    TextView protectAreaHeader;
    TextView crashHeader;
    /**
     * adacNames, adacShortNames and adacPhones are parallel arrays: one index names, abbreviates
     * and dials the same club, so all three must keep the same length and order.
     */
    CharSequence[] adacNames = {"Auto Club Europa (ACE)", "Allgemeiner Deutscher Automobil-Club (ADAC)",
            "Auto- und Reiseclub Deutschland (ARCD)", "Automobilclub von Deutschland (AvD)"};
    CharSequence[] adacShortNames = {"ACE", "ADAC", "ARCD", "AvD"};

    /**
     * Picking a club stores its entry from here unchanged, which is how the confirmation and
     * selection dialogs later recognise it by exact string equality.
     */
    String[] adacPhones = {"+49711530343536", "+4989222222", "+49984140949", "+498009909909"};

    /**
     * Country code passed on to EmergencyDialer and to FirstAidActivity; it stays null when the
     * launching intent carries no extras.
     */
    String countryIso;
    LinearLayout discoverContent;
    LinearLayout crashContent;
    LinearLayout protectAreaContent;
    TextView protectAreaPart1;
    TextView protectAreaPart2;
    TextView discoverPart1;
    TextView discoverPart2;
    TextView discoverPart4;
    TextView discoverPart5;
    TextView discoverPart3;
    TextView crashPart1;
    TextView crashPart2;
    TextView crashPart3;
    TextView crashPart4;
    TextView crashPart5;
    TextView crashPart6;
    TextView crashPart7;

    /**
     * Header and content of a section share this listener, so tapping either one opens a closed
     * section or closes an open one; ids outside the three pairs do nothing.
     */
    View.OnClickListener sectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvDiscoverHeader:
                case R.id.llDiscoverContent:
                    AppLog.info(TAG, "Toggle view for 'Discover' section");
                    toggleSection(discoverContent, findViewById(R.id.incDiscover));
                    break;
                case R.id.tvProtectAreaHeader:
                case R.id.llProtectAreaContent:
                    AppLog.info(TAG, "Toggle view for 'Protected Area' section");
                    toggleSection(protectAreaContent, findViewById(R.id.incProtectArea));
                    break;
                case R.id.tvCrashHeader:
                case R.id.llCrashContent:
                    AppLog.info(TAG, "Toggle view for 'Crash' section");
                    toggleSection(crashContent, findViewById(R.id.incCrash));
                    break;
            }
        }
    };

    /**
     * Runs once, because setArrayText appends to whatever text each view already holds; a second
     * call would repeat every bullet.
     */
    private void bindSectionTexts() {
        this.setArrayText(R.array.breakdown_protect_area_part1, protectAreaPart1);
        this.setArrayText(R.array.breakdown_protect_area_part2, protectAreaPart2);

        this.setArrayText(R.array.breakdown_discover_part1, discoverPart1);
        this.setArrayText(R.array.breakdown_discover_part2, discoverPart2);
        this.setArrayText(R.array.breakdown_discover_part3, discoverPart3);
        this.setArrayText(R.array.breakdown_discover_part4, discoverPart4);
        this.setArrayText(R.array.breakdown_discover_part5, discoverPart5);

        this.setArrayText(R.array.breakdown_crash_part1, crashPart1);
        this.setArrayText(R.array.breakdown_crash_part2, crashPart2);
        this.setArrayText(R.array.breakdown_crash_part3, crashPart3);
        this.setArrayText(R.array.breakdown_crash_part4, crashPart4);
        this.setArrayText(R.array.breakdown_crash_part5, crashPart5);
        this.setArrayText(R.array.breakdown_crash_part6, crashPart6);
        this.setArrayText(R.array.breakdown_crash_part7, crashPart7);
    }

    private void hideAllSections() {
        protectAreaContent.setVisibility(View.GONE);
        discoverContent.setVisibility(View.GONE);
        crashContent.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the override then replaces the default exit
        // animation with the right slide pair.
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breakdown);


        // The entry animation is swapped for the left slide pair; onBackPressed uses the mirrored
        // pair on exit.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Intent extras
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The "de" default applies only when extras exist but lack the key; with no extras at
            // all countryIso is left null.
            countryIso = getIntent().getExtras().getString("countryIso", "de");
        }


        // Order matters: setupListeners assigns the section TextViews that bindSectionTexts then
        // writes into.
        this.setupListeners();
        this.bindSectionTexts();
    }

    private void setupListeners() {
        //Call emergency service
        View llCallAmbulance = findViewById(R.id.llCallAmbulance);
        llCallAmbulance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmergencyDialer.dialAmbulance(BreakdownActivity.this, countryIso);
            }
        });

        View llCallPolice = findViewById(R.id.llCallPolice);
        llCallPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmergencyDialer.dialPolice(BreakdownActivity.this, countryIso);
            }
        });

        View llCallBreakdownService = findViewById(R.id.llCallBreakdownService);
        llCallBreakdownService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty stored number goes straight to the confirmation dialog; a null or
                // empty one starts with the number entry dialog.
                String number = DataStore.getInstance().getDefaultBreakdownNumber(BreakdownActivity.this);

                if (number != null && !number.isEmpty()) {
                    showCurrentNumber();
                } else {
                    askForNumber();
                }
            }

            // Confirmation dialog: Yes dials through EmergencyDialer.dialEmergencyNumber, the
            // neutral button reopens number entry, and No just closes it.
            private void showCurrentNumber() {
                String number = DataStore.getInstance().getDefaultBreakdownNumber(BreakdownActivity.this);
                if (number == null || number.isEmpty()) {
                    number = getString(R.string.first_aid_breakdown_call_first_dialog_output_number);
                    askForNumber();
                } else
                    for (int i = 0; i < adacPhones.length; i++) {
                        if (adacPhones[i].equals(number)) {
                            number = "\n" + adacShortNames[i] + "   " + number;
                        }
                    }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(BreakdownActivity.this);
                builder.title(R.string.first_aid_breakdown_call_number_or_change_title);
                builder.content(getString(R.string.first_aid_breakdown_call_first_dialog_title_number) + " " + number);
                builder.neutralText(R.string.first_aid_breakdown_call_number_or_change_neutral);
                builder.neutralColorRes(R.color.ColorPrimary);
                builder.negativeText(R.string.dialog_no);
                builder.positiveText(R.string.dialog_yes);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        EmergencyDialer.dialEmergencyNumber(BreakdownActivity.this);
                    }
                });
                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        askForNumber();
                    }
                });
                builder.show();
            }

            // Lists the clubs as single-choice items with the one whose phone equals the stored
            // number checked; selection stays -1, meaning nothing checked, when none matches.
            private void showServiceSelection() {
                int selection = -1;
                for (int i = 0; i < adacPhones.length; i++) {
                    if (adacPhones[i].equals(DataStore.getInstance().getDefaultBreakdownNumber(BreakdownActivity.this))) {
                        selection = i;
                    }
                }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(BreakdownActivity.this);
                builder.title(R.string.firstaid_call_breakdown_service_selection);
                builder.items(adacNames);
                // With this flag the callback runs on every tap rather than on a positive button,
                // so a single tap saves the club's number and moves on to the confirmation.
                builder.alwaysCallSingleChoiceCallback();
                builder.itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // which indexes adacNames, so the same index into adacPhones yields that
                        // club's number.
                        DataStore.getInstance().setDefaultBreakdownNumber(BreakdownActivity.this, adacPhones[which]);

                        showCurrentNumber();
                        dialog.dismiss();
                        // Returning true accepts the tapped item as the checked one.
                        return true;

                    }


                });

                builder.show();

            }

            // Number entry dialog with a numeric keyboard, prefilled with the stored number: an
            // entry is saved and confirmed, the neutral button opens the club list, and Cancel
            // returns to the confirmation only when a number is already stored.
            void askForNumber() {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(BreakdownActivity.this);
                builder.title(R.string.first_aid_breakdown_call_change_number_title);

                builder.negativeText(R.string.dialog_cancel);
                builder.neutralText(R.string.first_aid_breakdown_call_first_dialog_neutral_text);
                builder.neutralColorRes(R.color.ColorPrimary);
                builder.inputType(InputType.TYPE_CLASS_NUMBER);

                builder.input(getString(R.string.first_aid_breakdown_call_first_dialog_hint),
                        DataStore.getInstance().getDefaultBreakdownNumber(BreakdownActivity.this), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // An empty entry clears the stored number to an empty string and
                                // reopens this dialog, so the user stays here until they type a
                                // number, pick a club or cancel.
                                if (input == null || input.toString().isEmpty()) {
                                    DataStore.getInstance().setDefaultBreakdownNumber(BreakdownActivity.this,
                                            "");
                                    askForNumber();
                                } else {
                                    DataStore.getInstance().setDefaultBreakdownNumber(BreakdownActivity.this,
                                            input.toString());


                                    showCurrentNumber();

                                }

                            }
                        }

                );
                builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // show selection of breakdown services
                        showServiceSelection();
                    }
                });
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // With nothing stored, Cancel only closes the dialog, which ends the
                        // chain.
                        if (DataStore.getInstance().getDefaultBreakdownNumber(BreakdownActivity.this) != null
                                && !DataStore.getInstance().getDefaultBreakdownNumber(BreakdownActivity.this).isEmpty())
                            showCurrentNumber();
                    }
                });
                builder.show();
            }
        });


        //Suggestions button
        View tvSuggestions = findViewById(R.id.tvSuggestions);
        tvSuggestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email;
                // the subject is prefilled from resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + BreakdownActivity.this.getString(R.string.mail_pass_apps)));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, BreakdownActivity.this.getString(R.string.mail_header));
                try {
                    startActivity(Intent.createChooser(emailIntent, BreakdownActivity.this.getString(R.string.mail_send)));
                } catch (ActivityNotFoundException ex) {
                    AppLog.warn(TAG, "No email app found to send mail");
                }
            }
        });

        // init the protect area section
        protectAreaHeader = findViewById(R.id.tvProtectAreaHeader);
        protectAreaHeader.setOnClickListener(sectionClickListener);
        protectAreaContent = findViewById(R.id.llProtectAreaContent);
        protectAreaContent.setOnClickListener(sectionClickListener);
        protectAreaPart1 = findViewById(R.id.breakDownProtectAreaPart1);
        protectAreaPart2 = findViewById(R.id.breakDownProtectAreaPart2);

        // init the discover section
        discoverHeader = findViewById(R.id.tvDiscoverHeader);
        discoverHeader.setOnClickListener(this.sectionClickListener);
        discoverContent = findViewById(R.id.llDiscoverContent);
        discoverContent.setOnClickListener(sectionClickListener);
        discoverPart1 = findViewById(R.id.breakDownDiscoverPart1);
        discoverPart2 = findViewById(R.id.breakDownDiscoverPart2);
        discoverPart3 = findViewById(R.id.breakDownDiscoverPart3);
        discoverPart4 = findViewById(R.id.breakDownDiscoverPart4);
        discoverPart5 = findViewById(R.id.breakDownDiscoverPart5);

        // The fourth discover paragraph opens the first aid guide for the same country code.
        discoverPart4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intFirstAid = new Intent(BreakdownActivity.this, FirstAidActivity.class);
                intFirstAid.putExtra("countryIso", countryIso);
                startActivity(intFirstAid);
            }
        });


        // init the crash section
        crashHeader = findViewById(R.id.tvCrashHeader);
        crashHeader.setOnClickListener(sectionClickListener);
        crashContent = findViewById(R.id.llCrashContent);
        crashContent.setOnClickListener(this.sectionClickListener);
        crashPart1 = findViewById(R.id.breakDownCrashPart1);
        crashPart2 = findViewById(R.id.breakDownCrashPart2);
        crashPart3 = findViewById(R.id.breakDownCrashPart3);
        crashPart4 = findViewById(R.id.breakDownCrashPart4);
        crashPart5 = findViewById(R.id.breakDownCrashPart5);
        crashPart6 = findViewById(R.id.breakDownCrashPart6);
        crashPart7 = findViewById(R.id.breakDownCrashPart7);

    }


    /**
     * Appends each array entry to the view's current text as a bullet, three tabs, the entry and a
     * new line, then cuts from the last new line onward. For entries A and B on an empty view the
     * result is bullet, tabs, A, new line, bullet, tabs, B. The cut relies on at least one entry
     * or an existing new line in the text, since lastIndexOf otherwise returns -1 and substring(0,
     * -1) throws.
     */
    private void setArrayText(int resId, TextView textView) {
        String[] list = this.getResources().getStringArray(resId);
        for (String currentElement : list) {
            textView.setText(textView.getText() + "\u2022\t\t\t" + currentElement + "\n");
        }
        // remove the last "newline" added by the element loop
        textView.setText(textView.getText().toString().substring(0, textView.getText().toString().lastIndexOf("\n")));
    }

    private void toggleSection(final LinearLayout linearLayout, final View target) {
        // Visibility is read before hideAllSections, which would otherwise report every section as
        // GONE and make this branch always open it.
        int state = linearLayout.getVisibility();
        // accordion behaviour: only one section is open at a time
        this.hideAllSections();
        if (state == View.GONE) {
            linearLayout.setVisibility(View.VISIBLE);
            // Posting the scroll to the main thread queue lets the layout pass for the newly shown
            // section run first, so target.getTop() reflects the opened layout.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    View scrollView = findViewById(R.id.llScrollView);
                    // Only the vertical offset changes; the horizontal scroll is reset to 0.
                    scrollView.scrollTo(0, target.getTop());
                }
            });
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }
}
