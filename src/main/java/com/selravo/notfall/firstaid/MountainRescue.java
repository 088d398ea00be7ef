/*
 * Shows a mountain-rescue help screen made of collapsible sections, each filled with bulleted text
 * from string-array resources, with shortcuts to dial alpine rescue, open a first-aid screen and
 * send a feedback email. onCreate reads the country code from the intent extras, then bindViews
 * looks up every header, content layout and text view and attaches listeners, and only after that
 * does fillTexts write into those views. Clicks on headers and content areas go through one shared
 * listener into toggleSection, which hides every section before opening the chosen one. The
 * country code is shared state, passed to the dialer and forwarded to FirstAidActivity.
 */
package com.selravo.notfall.firstaid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.EmergencyDialer;
import com.selravo.notfall.log.AppLog;

public class MountainRescue extends AppCompatActivity
{
  /**
   * Log tag passed to every AppLog call in this activity.
   */
  private static final String TAG = MountainRescue.class.getSimpleName();

  /**
   * Content containers that toggleSection shows and hides; each is also clickable, so tapping an
   * open section's content closes it again.
   */
  LinearLayout callContentLayout;
  LinearLayout distressSignalLayout;
  LinearLayout firstAidLayout;
  LinearLayout firstAidConsciousLayout;
  LinearLayout firstAidUnconsciousLayout;
  LinearLayout coldDamageLayout;
  LinearLayout frostbiteLayout;
  LinearLayout generalHypothermiaLayout;
  /**
   * Section headers; tapping one toggles the content layout that shares its section.
   */
  TextView callHeader;
  TextView callContentText;
  TextView distressSignalHeader;
  TextView distressSignalText1;
  TextView distressSignalText2;
  TextView distressSignalText3;
  TextView firstAidHeader;
  TextView firstAidConsciousHeader;
  TextView firstAidUnconsciousHeader;
  TextView coldDamageHeader;
  TextView frostbiteHeader;
  TextView generalHypothermiaHeader;
  /**
   * Text views that fillTexts fills with bullet lists; they are assigned in bindViews and are null
   * before it runs.
   */
  TextView firstAidText1;
  TextView firstAidText2;
  TextView firstAidText3;
  TextView firstAidText4;
  TextView firstAidText5;
  TextView firstAidText6;
  TextView firstAidConsciousText1;
  TextView firstAidConsciousText2;
  TextView firstAidUnconsciousText1;
  TextView firstAidUnconsciousText2;
  TextView coldDamageText1;
  TextView coldDamageText2;
  TextView coldDamageText3;
  TextView frostbiteText1;
  TextView frostbiteText2;
  TextView frostbiteText3;
  TextView frostbiteText4;
  TextView frostbiteText5;
  TextView generalHypothermiaText1;
  TextView generalHypothermiaText2;
  TextView generalHypothermiaText3;
  /**
   * Stays null when the intent carries no extras; when extras exist but lack "countryIso", it
   * becomes "de".
   */
  String countryIso;

  /**
   * A section's header id and content id share one case, so tapping either toggles the same
   * section; the second argument to toggleSection is the view to scroll to, and ids not listed
   * here do nothing.
   */
  View.OnClickListener sectionToggleListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      switch (v.getId())
      {
        case R.id.llCallContentContent:
        case R.id.tvCallContentHeader:
          AppLog.info(TAG, "Toggle view for 'Call' section");
          toggleSection(callContentLayout, findViewById(R.id.incCallContent));
          break;
        case R.id.llFirstAidContent:
        case R.id.tvFirstAidHeader:
          AppLog.info(TAG, "Toggle view for 'First Aid' section");
          toggleSection(firstAidLayout, findViewById(R.id.incFirstAid));
          break;
        case R.id.llFirstAidUnconsciousContent:
        case R.id.tvFirstAidUnconsciousHeader:
          AppLog.info(TAG, "Toggle view for 'First Aid Unconscious' section");
          // The two nested first-aid sections pass null, so they open without scrolling.
          toggleSection(firstAidUnconsciousLayout, null);
          break;
        case R.id.llFirstAidConsciousContent:
        case R.id.tvFirstAidConsciousHeader:
          AppLog.info(TAG, "Toggle view for 'First Aid Conscious' section");
          toggleSection(firstAidConsciousLayout, null);
          break;
        case R.id.llDistressSignalContent:
        case R.id.tvDistressSignalHeader:
          AppLog.info(TAG, "Toggle view for 'Distress' section");
          toggleSection(distressSignalLayout, findViewById(R.id.incDistressSignal));
          break;
        case R.id.llColdDamageContent:
        case R.id.tvColdDamageHeader:
          AppLog.info(TAG, "Toggle view for 'Cold Damage' section");
          toggleSection(coldDamageLayout, findViewById(R.id.incColdDamage));
          break;
        case R.id.llFrostbiteContent:
        case R.id.tvFrostbiteHeader:
          AppLog.info(TAG, "Toggle view for 'Frostbite' section");
          toggleSection(frostbiteLayout, findViewById(R.id.incFrostbite));
          break;
        case R.id.llGeneralHypothermiaContent:
        case R.id.tvGeneralHypothermiaHeader:
          AppLog.info(TAG, "Toggle view for 'General Hypothermia' section");
          toggleSection(generalHypothermiaLayout, findViewById(R.id.incGeneralHypothermia));
          break;
      }
    }
  };

  View.OnClickListener callAmbulanceListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // countryIso is read when the click happens, so it may still be null if onCreate found no
      // extras.
      EmergencyDialer.dialAlpineRescue(MountainRescue.this, countryIso);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mountain_rescue);
    // Slide-in animation, reversed by the transition in onBackPressed.
    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

    if (getIntent() != null
        && getIntent().getExtras() != null)
    {
      // The default "de" only covers a missing key; without any extras this line is skipped.
      countryIso = getIntent().getExtras().getString("countryIso", "de");
    }

    // bindViews must run first, because fillTexts writes into the view fields that bindViews
    // assigns.
    bindViews();
    fillTexts();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // Called after super so it replaces the transition of the finishing activity.
    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
  }

  /**
   * Each string array goes to exactly one text view; fillTextFromArray appends to the existing
   * text, so calling this twice would duplicate every bullet.
   */
  private void fillTexts()
  {
    fillTextFromArray(R.array.mountain_rescue_call_content, callContentText);
    fillTextFromArray(R.array.mountain_rescue_distress_signal_content, distressSignalText1);
    fillTextFromArray(R.array.mountain_rescue_distress_signal_content_sign, distressSignalText2);
    fillTextFromArray(R.array.mountain_rescue_distress_signal_sign, distressSignalText3);
    fillTextFromArray(R.array.mountain_rescue_first_aid_content1, firstAidText1);
    fillTextFromArray(R.array.mountain_rescue_first_aid_content2, firstAidText2);
    fillTextFromArray(R.array.mountain_rescue_first_aid_content3, firstAidText3);
    fillTextFromArray(R.array.mountain_rescue_first_aid_content4, firstAidText4);
    fillTextFromArray(R.array.mountain_rescue_first_aid_big_wound, firstAidText5);
    fillTextFromArray(R.array.mountain_rescue_first_aid_explanation_attention, firstAidText6);
    fillTextFromArray(R.array.mountain_rescue_first_aid_conscious_content, firstAidConsciousText1);
    fillTextFromArray(R.array.mountain_rescue_first_aid_consious_principle, firstAidConsciousText2);
    fillTextFromArray(R.array.mountain_rescue_first_aid_unconsious_content, firstAidUnconsciousText1);
    fillTextFromArray(R.array.mountain_rescue_first_aid_unconsious_principle, firstAidUnconsciousText2);
    fillTextFromArray(R.array.mountain_rescue_colddamage_content, coldDamageText1);
    fillTextFromArray(R.array.mountain_rescue_colddamage_content_prevention, coldDamageText2);
    fillTextFromArray(R.array.mountain_rescue_colddamage_content_measurements, coldDamageText3);
    fillTextFromArray(R.array.mountain_rescue_frostbite_content, frostbiteText1);
    fillTextFromArray(R.array.mountain_rescue_frostbite_first_aid, frostbiteText2);
    fillTextFromArray(R.array.mountain_rescue_basic_principle, frostbiteText3);
    fillTextFromArray(R.array.mountain_rescue_basic_principle_content, frostbiteText4);
    fillTextFromArray(R.array.mountain_rescue_frostbite_own_help, frostbiteText5);
    fillTextFromArray(R.array.mountain_rescue_general_hypothermia_content, generalHypothermiaText1);
    fillTextFromArray(R.array.mountain_rescue_general_hypothermia_content_detail, generalHypothermiaText2);
    fillTextFromArray(R.array.mountain_rescue_general_hypothermia_content_recognition, generalHypothermiaText3);
  }

  /**
   * Hides all eight content layouts; a new section layout has to be added here, or it stays open
   * when another section is toggled.
   */
  private void hideAllSections()
  {
    callContentLayout.setVisibility(View.GONE);
    firstAidLayout.setVisibility(View.GONE);
    firstAidConsciousLayout.setVisibility(View.GONE);
    firstAidUnconsciousLayout.setVisibility(View.GONE);
    coldDamageLayout.setVisibility(View.GONE);
    frostbiteLayout.setVisibility(View.GONE);
    generalHypothermiaLayout.setVisibility(View.GONE);
    distressSignalLayout.setVisibility(View.GONE);
  }

  /**
   * All view lookups go here.
   */
  private void bindViews()
  {
    // The call row dials alpine rescue with the current country code.
    findViewById(R.id.llCallAmbulance).setOnClickListener(callAmbulanceListener);

    findViewById(R.id.tvSuggestions).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + getString(R.string.mail_pass_apps)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_header));
        // If no activity can handle the chooser intent, the exception is logged and the tap has no
        // other effect.
        try
        {
          startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_send)));
        }
        catch (ActivityNotFoundException e)
        {
          AppLog.warn(TAG, "No email app found to send mail");
        }
      }
    });

    // For each section, the header and the content layout both get sectionToggleListener; their
    // ids must match a case in its switch, or taps are ignored.
    callHeader = findViewById(R.id.tvCallContentHeader);
    callHeader.setOnClickListener(sectionToggleListener);
    callContentLayout = findViewById(R.id.llCallContentContent);
    callContentLayout.setOnClickListener(sectionToggleListener);
    callContentText = findViewById(R.id.MountainRescueCallContentPart1);

    distressSignalHeader = findViewById(R.id.tvDistressSignalHeader);
    distressSignalHeader.setOnClickListener(sectionToggleListener);
    distressSignalLayout = findViewById(R.id.llDistressSignalContent);
    distressSignalLayout.setOnClickListener(sectionToggleListener);
    distressSignalText1 = findViewById(R.id.MountainRescueDistressSignalPart1);
    distressSignalText2 = findViewById(R.id.MountainRescueDistressSignalPart2);
    distressSignalText3 = findViewById(R.id.MountainRescueDistressSignalPart3);

    firstAidHeader = findViewById(R.id.tvFirstAidHeader);
    firstAidHeader.setOnClickListener(sectionToggleListener);
    firstAidConsciousHeader = findViewById(R.id.tvFirstAidConsciousHeader);
    firstAidConsciousHeader.setOnClickListener(sectionToggleListener);
    firstAidUnconsciousHeader = findViewById(R.id.tvFirstAidUnconsciousHeader);
    firstAidUnconsciousHeader.setOnClickListener(sectionToggleListener);
    firstAidLayout = findViewById(R.id.llFirstAidContent);
    firstAidLayout.setOnClickListener(sectionToggleListener);
    firstAidConsciousLayout = findViewById(R.id.llFirstAidConsciousContent);
    firstAidConsciousLayout.setOnClickListener(sectionToggleListener);
    firstAidUnconsciousLayout = findViewById(R.id.llFirstAidUnconsciousContent);
    firstAidUnconsciousLayout.setOnClickListener(sectionToggleListener);
    firstAidText1 = findViewById(R.id.MountainRescueFirstAidPart1);
    firstAidText2 = findViewById(R.id.MountainRescueFirstAidPart2);
    firstAidText3 = findViewById(R.id.MountainRescueFirstAidPart3);
    firstAidText4 = findViewById(R.id.MountainRescueFirstAidPart4);
    firstAidText5 = findViewById(R.id.MountainRescueFirstAidPart5);
    firstAidText6 = findViewById(R.id.MountainRescueFirstAidPart6);
    firstAidConsciousText1 = findViewById(R.id.MountainRescueFirstAidConsciousPart1);
    firstAidConsciousText2 = findViewById(R.id.MountainRescueFirstAidConsciousPart2);
    firstAidUnconsciousText1 = findViewById(R.id.MountainRescueFirstAidUnconsciousPart1);
    firstAidUnconsciousText2 = findViewById(R.id.MountainRescueFirstAidUnconsciousPart2);
    // The second first-aid paragraph doubles as a shortcut to dial alpine rescue.
    firstAidText2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        EmergencyDialer.dialAlpineRescue(MountainRescue.this, countryIso);
      }
    });
    // The third paragraph opens FirstAidActivity, passing countryIso under the same "countryIso"
    // key that onCreate reads.
    firstAidText3.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MountainRescue.this, FirstAidActivity.class);
        intent.putExtra("countryIso", countryIso);
        startActivity(intent);
      }
    });

    coldDamageHeader = findViewById(R.id.tvColdDamageHeader);
    coldDamageHeader.setOnClickListener(sectionToggleListener);
    coldDamageLayout = findViewById(R.id.llColdDamageContent);
    coldDamageLayout.setOnClickListener(sectionToggleListener);
    coldDamageText1 = findViewById(R.id.MountainRescueColdDamagePart1);
    coldDamageText2 = findViewById(R.id.MountainRescueColdDamagePart2);
    coldDamageText3 = findViewById(R.id.MountainRescueColdDamagePart3);

    frostbiteHeader = findViewById(R.id.tvFrostbiteHeader);
    frostbiteHeader.setOnClickListener(sectionToggleListener);
    frostbiteLayout = findViewById(R.id.llFrostbiteContent);
    frostbiteLayout.setOnClickListener(sectionToggleListener);
    frostbiteText1 = findViewById(R.id.MountainRescueFrostbitePart1);
    frostbiteText2 = findViewById(R.id.MountainRescueFrostbitePart2);
    frostbiteText3 = findViewById(R.id.MountainRescueFrostbitePart3);
    frostbiteText4 = findViewById(R.id.MountainRescueFrostbitePart4);
    frostbiteText5 = findViewById(R.id.MountainRescueFrostbitePart5);

    generalHypothermiaHeader = findViewById(R.id.tvGeneralHypothermiaHeader);
    generalHypothermiaHeader.setOnClickListener(sectionToggleListener);
    generalHypothermiaLayout = findViewById(R.id.llGeneralHypothermiaContent);
    generalHypothermiaLayout.setOnClickListener(sectionToggleListener);
    generalHypothermiaText1 = findViewById(R.id.MountainRescueGeneralHypothermiaPart1);
    generalHypothermiaText2 = findViewById(R.id.MountainRescueGeneralHypothermiaPart2);
    generalHypothermiaText3 = findViewById(R.id.MountainRescueGeneralHypothermiaPart3);
  }

  /**
   * Utility method for easy filling of text in this activity.
   *
   * @param resIdToFill resource id of a string array
   * @param resultText  view which has to be filled with the entries in string array.
   */
  private void fillTextFromArray(final int resIdToFill, final TextView resultText)
  {
    // Each entry is appended to the view's current text as a bullet, three tabs, the entry and a
    // newline. The last newline is then cut off. For example, entries {"A", "B"} on an empty view
    // build "•\t\t\tA\n•\t\t\tB\n", which is trimmed to "•\t\t\tA\n•\t\t\tB".
    String[] stringValues = getResources().getStringArray(resIdToFill);
    for (String stringValue : stringValues)
    {
      resultText.setText(resultText.getText() + "\u2022\t\t\t" + stringValue + "\n");
    }
    // Keeps everything before the final newline, which removes the trailing newline left by the
    // loop.
    resultText.setText(resultText.getText()
        .toString()
        .substring(0, resultText.getText()
            .toString()
            .lastIndexOf("\n")));
  }

  /**
   * There are several sections to be seen on this activity (e.g. call content, first aid...). Each section is
   * represented by its own header and layout. This method can be called to toggle the visibility state of these
   * views.
   *
   * @param section section which in and out state has to be changed
   * @param target  target view for post handler that it scrolls to the position
   */
  private void toggleSection(final LinearLayout section, final View target)
  {
    // Visibility is read before hideAllSections runs, because after that call every section is
    // GONE and the toggle would always open.
    int visibility = section.getVisibility();
    hideAllSections();
    // A section that was closed opens, and the sections that were open are already hidden, so the
    // one chosen is the only top-level section shown. A section that was open ends up closed.
    if (visibility == View.GONE)
    {
      section.setVisibility(View.VISIBLE);
      // hideAllSections also hid the First Aid layout, so it is shown again whenever the conscious
      // or unconscious section opens.
      if (section.getId() == R.id.llFirstAidConsciousContent
          || section.getId() == R.id.llFirstAidUnconsciousContent)
      {
        firstAidLayout.setVisibility(View.VISIBLE);
      }
      // Posting defers the scroll until after the pending layout pass, so target.getTop() reflects
      // the newly shown section.
      new Handler().post(new Runnable()
      {
        @Override
        public void run()
        {
          if (target != null)
          {
            // Scrolls vertically to the target's top offset within its parent; a null target
            // leaves the scroll position unchanged.
            findViewById(R.id.llScrollView).scrollTo(0, target.getTop());
          }
        }
      });
    }
    else
    {
      // Already hidden by hideAllSections, so closing leaves every section closed except the case
      // below.
      section.setVisibility(View.GONE);
      if (section.getId() == R.id.llFirstAidConsciousContent
          || section.getId() == R.id.llFirstAidUnconsciousContent)
      {
        // Closing the conscious or unconscious section keeps the First Aid section open, so the
        // user stays in that part of the page.
        firstAidLayout.setVisibility(View.VISIBLE);
      }
    }
  }
}
