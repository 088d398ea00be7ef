/*
 * Shows a screen of collapsible first-aid sections whose bullet texts come from string-array
 * resources, with taps that dial emergency numbers and buttons that play audio guides. onCreate
 * calls bindViews, which looks up views and attaches listeners, and then populateTexts, which
 * writes into those views. That order matters because the text views are null until bindViews
 * assigns them. Section headers and bodies share one toggle listener that hides every section
 * before opening the tapped one. Audio buttons share one listener and one MediaPlayer, tracked
 * through playingViewId and pausedAtMillis, which the completion callback and onPause clear again.
 */
package com.selravo.notfall.firstaid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selravo.notfall.R;
import com.selravo.notfall.alarm.EmergencyDialer;
import com.selravo.notfall.log.AppLog;

import java.util.Date;

public class FirstAidActivity extends AppCompatActivity {

    public static final String TAG = FirstAidActivity.class.getSimpleName();

    /**
     * Collapsible section bodies. hideAllSections sets each to GONE and toggleSection shows one;
     * bindViews assigns them, so they are null before it runs.
     */
    private LinearLayout noBreathContent, poisonedContent, breathAwarenessContent, breathNoAwarenessContent, discoverContent,
            shockContent, discoverHelmetContent, fireContent;
    private TextView discoverPart1, discoverPart2, discoverPart3;
    private TextView discoverHelmetPart1, discoverHelmetPart2, discoverHelmetPart3, firePart1, firePart2, firePart3, firePart4, firePart5,
            firePart6, firePart7, firePart8, firePart9;
    private TextView noBreathPart1, noBreathWQuestions, noBreathPart2, noBreathPart3, noBreathPart4, noBreathPart5, noBreathPart6,
            noBreathPart7, noBreathPart8, noBreathPart9, noBreathPart10;
    private TextView breathNoAwarenessPart1, breathNoAwarenessPart2, breathNoAwarenessPart3;
    private TextView breathAwarenessPart1, breathAwarenessPart2, breathAwarenessPart3, breathAwarenessPart4;
    private TextView shockPart1, shockPart2, shockPart3, shockPart4, shockPart5;
    private TextView poisonedPart1, poisonedPart2, poisonedPart3, poisonedPart4, poisonedPart5, poisonedPart6, poisonedPart7, poisonedPart8, poisonedPart9, poisonedPart10, poisonedPart11, poisonedPart12, poisonedPart13,
            poisonedPart14, poisonedPart15, poisonedPart16, poisonedPart17, poisonedPart18, poisonedPart19;
    /**
     * Audio buttons. Each is keyed into audioResIds by its view id, and resetPlayButtons sets all
     * of them back to the play icon.
     */
    private ImageView resuscitationTactButton, resuscitationManualButton, recoveryPositionButton, stopBleedingButton, shockManualButton;
    /**
     * Country code handed to every ambulance and fire brigade dial. onCreate sets it only when the
     * intent has extras, so it stays null otherwise.
     */
    private String countryIso;
    /**
     * The one shared player for all audio buttons, or null when nothing is loaded; it is replaced,
     * not reused, whenever a different button is tapped.
     */
    private MediaPlayer mediaPlayer;
    /**
     * View id of the button whose audio is loaded in mediaPlayer; null once playback completes or
     * the activity pauses.
     */
    private Integer playingViewId;
    /**
     * Wall-clock milliseconds of the last pause; null while playing or after any restart, and read
     * by the 10-second resume rule.
     */
    private Long pausedAtMillis;

    /**
     * Maps an audio button's view id to its raw audio resource, filled in bindViews;
     * SparseIntArray.get returns 0 for an id that was never put.
     */
    private SparseIntArray audioResIds = new SparseIntArray();

    /**
     * Handles taps on every audio button: the same button toggles pause and play, while any other
     * button, or a stale pause, starts its audio from the beginning with a new player.
     */
    private OnClickListener audioClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Every icon goes back to play first, so afterwards only the tapped button can show
            // pause.
            resetPlayButtons(); // first reset

            // Example: pause at t = 1000 and tap again at t = 8000, and 7000 < 10000 resumes; tap
            // at t = 13000 instead and the else branch reloads the audio. playingViewId is only
            // non-null while mediaPlayer is, because both are cleared together.
            if (playingViewId != null && playingViewId == v.getId()
                    && (pausedAtMillis == null || new Date().getTime() - pausedAtMillis < 10000)) {
                // Cleared on both paths; the pause branch sets it again just below.
                pausedAtMillis = null;
                // same audio: toggle between pause and play (a pause older than 10 seconds restarts it)
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // The timestamp the next tap compares against for the 10-second rule.
                    pausedAtMillis = new Date().getTime();
                    ((ImageView) v).setImageResource(R.drawable.ic_play_circle);
                } else {
                    mediaPlayer.start();
                    ((ImageView) v).setImageResource(R.drawable.ic_pause_circle);
                }
            } else {
                // A new or restarted audio never carries an old pause time into the next tap.
                pausedAtMillis = null;
                playingViewId = v.getId();

                // The old player is stopped and released before a new one is created, so two
                // guides never play at once.
                if (mediaPlayer != null) {
                    // make sure no other instances of media player are playing
                    try {
                        if (mediaPlayer.isPlaying()) {
                            // stop throws IllegalStateException in some player states; it is
                            // caught and logged so release still runs below.
                            mediaPlayer.stop();
                        }
                    } catch (IllegalStateException e) {
                        AppLog.error(TAG, "Could not stop media player", e);
                    }
                    mediaPlayer.release();
                }

                // MediaPlayer.create returns an already prepared player, so start can follow
                // directly without prepare.
                mediaPlayer = MediaPlayer.create(FirstAidActivity.this, audioResIds.get(v.getId()));
                mediaPlayer.setLooping(false);
                // Only the beat track loops, and a looping player never reaches onCompletion, so
                // it keeps going until the user taps again or the activity pauses.
                if (v.getId() == resuscitationTactButton.getId()) mediaPlayer.setLooping(true);
                // Runs when a non-looping guide ends and releases that player.
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                        // a released player must not be resumed on the next click, and its button
                        // shows play again
                        if (player == mediaPlayer) {
                            mediaPlayer = null;
                            playingViewId = null;
                            resetPlayButtons();
                        }
                    }
                });

                ((ImageView) v).setImageResource(R.drawable.ic_pause_circle);
                mediaPlayer.start();
            }
        }

    };

    /**
     * Header text and content body of a section map to the same case, so tapping the open body
     * also closes it.
     */
    private OnClickListener sectionToggleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            LinearLayout toToggle = null;
            // The view scrolled to the top once the section opens; it stays null for the helmet
            // section, so that one opens without scrolling.
            View top = null;
            switch (v.getId()) {
                case R.id.tvBreathAwarenessHeader:
                case R.id.llBreathAwarenessContent:
                    toToggle = breathAwarenessContent;
                    top = findViewById(R.id.incBreathAwareness);
                    AppLog.info(TAG, "Toggle view for 'Breath Awareness' section");
                    break;
                case R.id.tvBreathNoAwarenessHeader:
                case R.id.llBreathNoAwarenessContent:
                    toToggle = breathNoAwarenessContent;
                    top = findViewById(R.id.incBreathNoAwareness);
                    AppLog.info(TAG, "Toggle view for 'Breath No Awareness' section");
                    break;
                case R.id.tvDiscoverHeader:
                case R.id.llDiscoverContent:
                    toToggle = discoverContent;
                    top = findViewById(R.id.incDiscover);
                    AppLog.info(TAG, "Toggle view for 'Discover' section");
                    break;
                case R.id.tvDiscoverHelmetHeader:
                case R.id.llDiscoverHelmetContent:
                    toToggle = discoverHelmetContent;
                    AppLog.info(TAG, "Toggle view for 'Helmet' section");
                    break;
                case R.id.tvFireHeader:
                case R.id.llFireContent:
                    toToggle = fireContent;
                    top = findViewById(R.id.incFire);
                    AppLog.info(TAG, "Toggle view for 'Fire' section");
                    break;
                case R.id.tvNoBreathHeader:
                case R.id.llNoBreathContent:
                    toToggle = noBreathContent;
                    top = findViewById(R.id.incNoBreath);
                    AppLog.info(TAG, "Toggle view for 'No Breath' section");
                    break;
                case R.id.tvPoisonedHeader:
                case R.id.llPoisonedContent:
                    toToggle = poisonedContent;
                    top = findViewById(R.id.incPoisoned);
                    AppLog.info(TAG, "Toggle view for 'Poisoned' section");
                    break;
                case R.id.tvShockHeader:
                case R.id.llShockContent:
                    toToggle = shockContent;
                    top = findViewById(R.id.incShock);
                    AppLog.info(TAG, "Toggle view for 'Shock' section");
                    break;
            }

            // Ids not listed above leave toToggle null and the tap is ignored.
            if (toToggle != null) toggleSection(toToggle, top);
        }
    };

    private OnClickListener callAmbulanceListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes countryIso, which can be null when the activity started without extras.
            EmergencyDialer.dialAmbulance(FirstAidActivity.this, countryIso);
        }
    };

    private OnClickListener callFireListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            EmergencyDialer.dialFireBrigade(FirstAidActivity.this, countryIso);
        }
    };

    /**
     * Must run after bindViews; each call appends one string array as bullet lines to its text
     * view.
     */
    private void populateTexts() {
        appendArrayLines(R.array.first_aid_discover_part1, discoverPart1);
        appendArrayLines(R.array.first_aid_discover_part2, discoverPart2);
        appendArrayLines(R.array.first_aid_discover_part3, discoverPart3);
        appendArrayLines(R.array.first_aid_discover_helmet_part1, discoverHelmetPart1);
        appendArrayLines(R.array.first_aid_discover_helmet_part2, discoverHelmetPart2);
        appendArrayLines(R.array.first_aid_discover_helmet_part3, discoverHelmetPart3);
        appendArrayLines(R.array.first_aid_no_breath_part1, noBreathPart1);
        // The W-questions array fills a text view in the no-breath section, placed between part 1
        // and part 2.
        appendArrayLines(R.array.first_aid_no_w_questions, noBreathWQuestions);
        appendArrayLines(R.array.first_aid_no_breath_part2, noBreathPart2);
        appendArrayLines(R.array.first_aid_no_breath_part3, noBreathPart3);
        appendArrayLines(R.array.first_aid_no_breath_part4, noBreathPart4);
        appendArrayLines(R.array.first_aid_no_breath_part5, noBreathPart5);
        appendArrayLines(R.array.first_aid_no_breath_part6, noBreathPart6);
        appendArrayLines(R.array.first_aid_no_breath_part7, noBreathPart7);
        appendArrayLines(R.array.first_aid_no_breath_part8, noBreathPart8);
        appendArrayLines(R.array.first_aid_no_breath_part9, noBreathPart9);
        appendArrayLines(R.array.first_aid_no_breath_part10, noBreathPart10);
        appendArrayLines(R.array.first_aid_breath_no_awareness_part1, breathNoAwarenessPart1);
        appendArrayLines(R.array.first_aid_breath_no_awareness_part2, breathNoAwarenessPart2);
        appendArrayLines(R.array.first_aid_breath_no_awareness_part3, breathNoAwarenessPart3);
        appendArrayLines(R.array.first_aid_breath_awareness_part1, breathAwarenessPart1);
        appendArrayLines(R.array.first_aid_breath_awareness_part2, breathAwarenessPart2);
        appendArrayLines(R.array.first_aid_breath_awareness_part3, breathAwarenessPart3);
        appendArrayLines(R.array.first_aid_breath_awareness_part4, breathAwarenessPart4);
        appendArrayLines(R.array.first_aid_shock_part1, shockPart1);
        appendArrayLines(R.array.first_aid_shock_part2, shockPart2);
        appendArrayLines(R.array.first_aid_shock_part3, shockPart3);
        appendArrayLines(R.array.first_aid_shock_part4, shockPart4);
        appendArrayLines(R.array.first_aid_shock_part5, shockPart5);
        appendArrayLines(R.array.first_aid_poisoned_part1, poisonedPart1);
        appendArrayLines(R.array.first_aid_poisoned_part2, poisonedPart2);
        appendArrayLines(R.array.first_aid_poisoned_part3, poisonedPart3);
        appendArrayLines(R.array.first_aid_poisoned_part4, poisonedPart4);
        appendArrayLines(R.array.first_aid_poisoned_part5, poisonedPart5);
        appendArrayLines(R.array.first_aid_poisoned_part6, poisonedPart6);
        appendArrayLines(R.array.first_aid_poisoned_part7, poisonedPart7);
        appendArrayLines(R.array.first_aid_poisoned_part8, poisonedPart8);
        appendArrayLines(R.array.first_aid_poisoned_part9, poisonedPart9);
        appendArrayLines(R.array.first_aid_poisoned_part10, poisonedPart10);
        appendArrayLines(R.array.first_aid_poisoned_part11, poisonedPart11);
        appendArrayLines(R.array.first_aid_poisoned_part12, poisonedPart12);
        appendArrayLines(R.array.first_aid_poisoned_part13, poisonedPart13);
        appendArrayLines(R.array.first_aid_poisoned_part14, poisonedPart14);
        appendArrayLines(R.array.first_aid_poisoned_part15, poisonedPart15);
        appendArrayLines(R.array.first_aid_poisoned_part16, poisonedPart16);
        appendArrayLines(R.array.first_aid_poisoned_part17, poisonedPart17);
        appendArrayLines(R.array.first_aid_poisoned_part18, poisonedPart18);
        appendArrayLines(R.array.first_aid_poisoned_part19, poisonedPart19);
        appendArrayLines(R.array.first_aid_fire_part1, firePart1);
        appendArrayLines(R.array.first_aid_fire_part2, firePart2);
        appendArrayLines(R.array.first_aid_fire_part3, firePart3);
        appendArrayLines(R.array.first_aid_fire_part4, firePart4);
        appendArrayLines(R.array.first_aid_fire_part5, firePart5);
        appendArrayLines(R.array.first_aid_fire_part6, firePart6);
        appendArrayLines(R.array.first_aid_fire_part7, firePart7);
        appendArrayLines(R.array.first_aid_fire_part8, firePart8);
        appendArrayLines(R.array.first_aid_fire_part9, firePart9);
    }

    /**
     * Called by toggleSection before it opens anything, so at most the requested section, plus
     * discover for the helmet case, is shown.
     */
    private void hideAllSections() {
        noBreathContent.setVisibility(View.GONE);
        poisonedContent.setVisibility(View.GONE);
        breathAwarenessContent.setVisibility(View.GONE);
        breathNoAwarenessContent.setVisibility(View.GONE);
        discoverContent.setVisibility(View.GONE);
        shockContent.setVisibility(View.GONE);
        fireContent.setVisibility(View.GONE);
        discoverHelmetContent.setVisibility(View.GONE);
    }

    /**
     * Looks up each section's header, body, texts and audio buttons, and wires taps to section
     * toggling, dialing or audio playback.
     */
    private void bindViews() {
        findViewById(R.id.llCallAmbulance).setOnClickListener(callAmbulanceListener);
        findViewById(R.id.llCallFireDepartment).setOnClickListener(callFireListener);
        findViewById(R.id.tvSuggestions).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI lets only email apps answer; if none is
                // installed, the thrown ActivityNotFoundException is logged and nothing opens.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + getString(R.string.mail_pass_apps)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_header));
                try {
                    Intent chooseIntent = Intent.createChooser(intent, getString(R.string.mail_send));
                    startActivity(chooseIntent);
                } catch (ActivityNotFoundException e) {
                    AppLog.warn(TAG, "No email app found to send mail");
                }
            }
        });

        findViewById(R.id.tvDiscoverHeader).setOnClickListener(sectionToggleListener);
        findViewById(R.id.tvDiscoverHelmetHeader).setOnClickListener(sectionToggleListener);
        discoverContent = findViewById(R.id.llDiscoverContent);
        discoverContent.setOnClickListener(sectionToggleListener);
        discoverHelmetContent = findViewById(R.id.llDiscoverHelmetContent);
        discoverHelmetContent.setOnClickListener(sectionToggleListener);
        discoverPart1 = findViewById(R.id.firstAidDiscoverPart1);
        discoverPart2 = findViewById(R.id.firstAidDiscoverPart2);
        discoverPart3 = findViewById(R.id.firstAidDiscoverPart3);
        discoverHelmetPart1 = findViewById(R.id.firstAidDiscoverHelmetPart1);
        discoverHelmetPart2 = findViewById(R.id.firstAidDiscoverHelmetPart2);
        discoverHelmetPart3 = findViewById(R.id.firstAidDiscoverHelmetPart3);

        findViewById(R.id.tvNoBreathHeader).setOnClickListener(sectionToggleListener);
        noBreathContent = findViewById(R.id.llNoBreathContent);
        noBreathContent.setOnClickListener(sectionToggleListener);
        noBreathPart1 = findViewById(R.id.firstAidNoBreathPart1);
        noBreathWQuestions = findViewById(R.id.firstAidWQuestions);
        noBreathPart2 = findViewById(R.id.firstAidNoBreathPart2);
        noBreathPart3 = findViewById(R.id.firstAidNoBreathPart3);
        noBreathPart4 = findViewById(R.id.firstAidNoBreathPart4);
        noBreathPart5 = findViewById(R.id.firstAidNoBreathPart5);
        noBreathPart6 = findViewById(R.id.firstAidNoBreathPart6);
        noBreathPart7 = findViewById(R.id.firstAidNoBreathPart7);
        noBreathPart8 = findViewById(R.id.firstAidNoBreathPart8);
        noBreathPart9 = findViewById(R.id.firstAidNoBreathPart9);
        noBreathPart10 = findViewById(R.id.firstAidNoBreathPart10);
        // Tapping the first no-breath text dials the ambulance directly.
        noBreathPart1.setOnClickListener(callAmbulanceListener);
        resuscitationManualButton = findViewById(R.id.ivFirstAidNoBreathPlayResurrectionManual);
        resuscitationTactButton = findViewById(R.id.ivFirstAidNoBreathPlayResurrectionTact);
        // Audio is looked up by view id, so each audio button needs a distinct id in the layout.
        audioResIds.put(resuscitationManualButton.getId(), R.raw.wiederbelebung_audioanleitung);
        audioResIds.put(resuscitationTactButton.getId(), R.raw.wiederbelebung_takt);
        resuscitationManualButton.setOnClickListener(audioClickListener);
        resuscitationTactButton.setOnClickListener(audioClickListener);

        findViewById(R.id.tvBreathNoAwarenessHeader).setOnClickListener(sectionToggleListener);
        breathNoAwarenessContent = findViewById(R.id.llBreathNoAwarenessContent);
        breathNoAwarenessContent.setOnClickListener(sectionToggleListener);
        breathNoAwarenessPart1 = findViewById(R.id.firstAidBreathNoAwarenessPart1);
        breathNoAwarenessPart2 = findViewById(R.id.firstAidBreathNoAwarenessPart2);
        breathNoAwarenessPart3 = findViewById(R.id.firstAidBreathNoAwarenessPart3);
        breathNoAwarenessPart3.setOnClickListener(callAmbulanceListener);
        recoveryPositionButton = findViewById(R.id.ivFirstAidBreathNoAwarenessPlayRecoveryPositionManual);
        audioResIds.put(recoveryPositionButton.getId(), R.raw.stabileseitenlage_audioanleitung);
        recoveryPositionButton.setOnClickListener(audioClickListener);

        findViewById(R.id.tvBreathAwarenessHeader).setOnClickListener(sectionToggleListener);
        breathAwarenessContent = findViewById(R.id.llBreathAwarenessContent);
        breathAwarenessContent.setOnClickListener(sectionToggleListener);
        breathAwarenessPart1 = findViewById(R.id.firstAidBreathAwarenessPart1);
        breathAwarenessPart2 = findViewById(R.id.firstAidBreathAwarenessPart2);
        breathAwarenessPart3 = findViewById(R.id.firstAidBreathAwarenessPart3);
        breathAwarenessPart4 = findViewById(R.id.firstAidBreathAwarenessPart4);
        breathAwarenessPart3.setOnClickListener(callAmbulanceListener);
        stopBleedingButton = findViewById(R.id.ivFirstAidBreathAwarenessPlayStopBleedingManual);
        audioResIds.put(stopBleedingButton.getId(), R.raw.wundversorgung_audioanleitung);
        stopBleedingButton.setOnClickListener(audioClickListener);

        findViewById(R.id.tvShockHeader).setOnClickListener(sectionToggleListener);
        shockContent = findViewById(R.id.llShockContent);
        shockContent.setOnClickListener(sectionToggleListener);
        shockPart1 = findViewById(R.id.firstAidShockPart1);
        shockPart2 = findViewById(R.id.firstAidShockPart2);
        shockPart3 = findViewById(R.id.firstAidShockPart3);
        shockPart4 = findViewById(R.id.firstAidShockPart4);
        shockPart5 = findViewById(R.id.firstAidShockPart5);
        shockPart4.setOnClickListener(callAmbulanceListener);
        shockManualButton = findViewById(R.id.ivFirstAidShockManual);
        audioResIds.put(shockManualButton.getId(), R.raw.schock_audioanleitung);
        shockManualButton.setOnClickListener(audioClickListener);

        findViewById(R.id.tvPoisonedHeader).setOnClickListener(sectionToggleListener);
        poisonedContent = findViewById(R.id.llPoisonedContent);
        poisonedContent.setOnClickListener(sectionToggleListener);
        poisonedPart1 = findViewById(R.id.firstAidPoisonedPart1);
        poisonedPart2 = findViewById(R.id.firstAidPoisonedPart2);
        poisonedPart3 = findViewById(R.id.firstAidPoisonedPart3);
        poisonedPart4 = findViewById(R.id.firstAidPoisonedPart4);
        poisonedPart5 = findViewById(R.id.firstAidPoisonedPart5);
        poisonedPart6 = findViewById(R.id.firstAidPoisonedPart6);
        poisonedPart7 = findViewById(R.id.firstAidPoisonedPart7);
        poisonedPart8 = findViewById(R.id.firstAidPoisonedPart8);
        poisonedPart9 = findViewById(R.id.firstAidPoisonedPart9);
        poisonedPart10 = findViewById(R.id.firstAidPoisonedPart10);
        poisonedPart11 = findViewById(R.id.firstAidPoisonedPart11);
        poisonedPart12 = findViewById(R.id.firstAidPoisonedPart12);
        poisonedPart13 = findViewById(R.id.firstAidPoisonedPart13);
        poisonedPart14 = findViewById(R.id.firstAidPoisonedPart14);
        poisonedPart15 = findViewById(R.id.firstAidPoisonedPart15);
        poisonedPart16 = findViewById(R.id.firstAidPoisonedPart16);
        poisonedPart17 = findViewById(R.id.firstAidPoisonedPart17);
        poisonedPart18 = findViewById(R.id.firstAidPoisonedPart18);
        poisonedPart19 = findViewById(R.id.firstAidPoisonedPart19);
        poisonedPart3.setOnClickListener(callAmbulanceListener);
        // Parts 4 to 8 each dial a poison centre, picked by the Direction value passed.
        poisonedPart4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EmergencyDialer.dialPoisonCentre(FirstAidActivity.this, EmergencyDialer.Direction.NORTH);
            }
        });
        poisonedPart5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EmergencyDialer.dialPoisonCentre(FirstAidActivity.this, EmergencyDialer.Direction.SOUTH);
            }
        });
        poisonedPart6.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EmergencyDialer.dialPoisonCentre(FirstAidActivity.this, EmergencyDialer.Direction.EAST);
            }
        });
        poisonedPart7.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EmergencyDialer.dialPoisonCentre(FirstAidActivity.this, EmergencyDialer.Direction.WEST);
            }
        });
        poisonedPart8.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EmergencyDialer.dialPoisonCentre(FirstAidActivity.this, EmergencyDialer.Direction.EYE);
            }
        });
        // Opens the no-breath section from inside the poisoned one; toggleSection hides the
        // poisoned section first, and closes no-breath if it is already open.
        poisonedPart16.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSection(noBreathContent, findViewById(R.id.incNoBreath));
            }
        });

        findViewById(R.id.tvFireHeader).setOnClickListener(sectionToggleListener);
        fireContent = findViewById(R.id.llFireContent);
        fireContent.setOnClickListener(sectionToggleListener);
        firePart1 = findViewById(R.id.firstAidFirePart1);
        firePart2 = findViewById(R.id.firstAidFirePart2);
        firePart3 = findViewById(R.id.firstAidFirePart3);
        firePart4 = findViewById(R.id.firstAidFirePart4);
        firePart5 = findViewById(R.id.firstAidFirePart5);
        firePart6 = findViewById(R.id.firstAidFirePart6);
        firePart7 = findViewById(R.id.firstAidFirePart7);
        firePart8 = findViewById(R.id.firstAidFirePart8);
        firePart9 = findViewById(R.id.firstAidFirePart9);
        // Tapping the first fire text dials the ambulance, not the fire brigade.
        firePart1.setOnClickListener(callAmbulanceListener);
    }

    /**
     * Reset play buttons
     */
    private void resetPlayButtons() {
        // Covers all five audio buttons; a new audio button must be added here, or its pause icon
        // stays after another audio starts.
        resuscitationTactButton.setImageResource(R.drawable.ic_play_circle);
        resuscitationManualButton.setImageResource(R.drawable.ic_play_circle);
        recoveryPositionButton.setImageResource(R.drawable.ic_play_circle);
        stopBleedingButton.setImageResource(R.drawable.ic_play_circle);
        shockManualButton.setImageResource(R.drawable.ic_play_circle);
    }

    /**
     * append lines from given string array to text view
     *
     * @param arrayId id of string array (res)
     * @param tView   text view to append lines added
     */
    private void appendArrayLines(int arrayId, TextView tView) {
        // Lines are appended to any text the view already has, so calling this twice for one view
        // shows the lines twice.
        String[] lines = getResources().getStringArray(arrayId);
        // Example: ["A", "B"] on an empty view builds "•\t\t\tA\n•\t\t\tB\n", then the trim below
        // leaves "•\t\t\tA\n•\t\t\tB".
        for (String line : lines) {
            tView.setText(tView.getText() + "\u2022\t\t\t" + line + "\n");
        }

        // Cuts off everything from the last newline, which drops the trailing newline; the array
        // needs at least one line so that a newline exists.
        tView.setText(tView.getText().toString().substring(0, tView.getText().toString().lastIndexOf("\n")));
    }

    /**
     * toggle view on a single section
     *
     * @param llToOpenView to toggle when clicked
     * @param anchor       use this view as anchor: view top will be scrolled to screen top
     */
    private void toggleSection(LinearLayout llToOpenView, final View anchor) {
        // Read before hideAllSections, which would otherwise make every section look hidden and
        // the section could never close.
        boolean visible = llToOpenView.getVisibility() != View.GONE;
        hideAllSections();

        if (!visible) {
            llToOpenView.setVisibility(View.VISIBLE);
            // hideAllSections also hid the discover section, so it is shown again alongside the
            // helmet section.
            if (llToOpenView.getId() == R.id.llDiscoverHelmetContent) discoverContent.setVisibility(View.VISIBLE);

            // scroll the anchor to the top of the scroll view
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // llScrollView is scrolled so the anchor's top edge lines up with the top of
                    // the screen; a null anchor skips the scroll.
                    if (anchor != null) findViewById(R.id.llScrollView).scrollTo(0, anchor.getTop());
                }
            });
        } else {
            // Closing the helmet section leaves the discover section visible, matching the open
            // case.
            llToOpenView.setVisibility(View.GONE);
            if (llToOpenView.getId() == R.id.llDiscoverHelmetContent) discoverContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Slide-out animation for leaving, the reverse of the slide-in set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_aid);

        // Slide-in animation for entering the screen.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Falls back to "de" only when extras exist but lack the key; with no extras
            // countryIso stays null.
            countryIso = getIntent().getExtras().getString("countryIso", "de");
        }

        // Views must be bound before populateTexts writes into them.
        bindViews();
        populateTexts();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the player whenever the screen leaves the foreground, so audio does not keep
        // playing in the background.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                AppLog.error(TAG, "Could not stop media player", e);
            }
            mediaPlayer.release();
            // With the player and ids cleared, the next tap takes the fresh-start branch and
            // creates a new player.
            mediaPlayer = null;
            pausedAtMillis = null;
            // Only the button whose audio was loaded needs its icon reset, because the click
            // listener keeps the others on play.
            if (playingViewId != null) ((ImageView) findViewById(playingViewId)).setImageResource(R.drawable.ic_play_circle);
            playingViewId = null;
        }
    }

}
