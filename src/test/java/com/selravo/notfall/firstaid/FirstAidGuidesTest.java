/*
 * Robolectric tests that drive the first-aid screens through real clicks: the main screen entries,
 * the guide menu, and the first-aid, breakdown and mountain-rescue guides. Each test builds an
 * activity, usually with a "countryIso" extra, and clicks views. It then checks three things: the
 * intents queued by the shadow activity, the visibility of the collapsible sections, and the
 * dialogs reached through ShadowDialog. The private helpers at the end handle the repeated parts:
 * building the de and at activities, taking the newest dialog after the main looper runs, reading
 * a dial intent, and searching a view tree for text.
 */
package com.selravo.notfall.firstaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.measures.MeasuresFirstAidActivity;
import com.selravo.notfall.model.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstAidGuidesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from whatever state TestSupport.reset
        // leaves. The empty default breakdown number asserted later depends on that.
        TestSupport.reset();
    }

    @Test
    public void mainEntriesOpenTheMenuWithDeAndTheMeasuresPage() {
        // MainActivity is started without extras, yet the menu intent below carries "de", so the
        // main screen supplies that country on its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bMainFirstAid).performClick();
        // getNextStartedActivity takes the oldest queued intent off the shadow's queue. Each click
        // must therefore be followed by exactly one read, in the same order.
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstAidMainMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals("de", menu.getStringExtra("countryIso"));

        main.findViewById(R.id.bMainMeasures).performClick();
        Intent measures = shadowOf(main).getNextStartedActivity();
        // The measures intent is used to really start the page. The check then looks for the title
        // text anywhere in its content tree rather than at a fixed view id.
        Activity page = Robolectric.buildActivity(MeasuresFirstAidActivity.class, measures).setup().get();
        assertTrue(containsText(page.findViewById(android.R.id.content), page.getString(R.string.measures_title)));
    }

    @Test
    public void menuButtonsOpenEachGuideWithTheCountry() {
        FirstAidMainMenu menu = Robolectric.buildActivity(FirstAidMainMenu.class,
                new Intent().putExtra("countryIso", "at")).setup().get();
        // The guide buttons are found as siblings of the toolbar. The loop clicks children 1 to 3,
        // so it relies on the toolbar at index 0 and the buttons following it in the order of the
        // guides list.
        ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.tool_bar).getParent();
        List<Class<? extends Activity>> guides = Arrays.asList(FirstAidActivity.class, BreakdownActivity.class, MountainRescue.class);
        for (int i = 0; i < guides.size(); i++) {
            buttons.getChildAt(i + 1).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(guides.get(i).getName(), started.getComponent().getClassName());
            assertEquals("at", started.getStringExtra("countryIso"));
            // Starting each guide with the intent the menu produced checks that the guide sets up
            // without throwing when given that extra.
            Robolectric.buildActivity(guides.get(i), started).setup();
        }
    }

    @Test
    public void firstAidSectionsOpenOneAtATimeWithTheirBullets() {
        FirstAidActivity activity = firstAid();
        activity.findViewById(R.id.tvNoBreathHeader).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNoBreathContent).getVisibility());
        StringBuilder bullets = new StringBuilder();
        for (String question : activity.getResources().getStringArray(R.array.first_aid_no_w_questions)) {
            // This rebuilds the expected text: each question gets a bullet and three tabs, and
            // lines are joined by newlines with none at the end. For example, questions "A" and
            // "B" become "•\t\t\tA\n•\t\t\tB".
            bullets.append(bullets.length() == 0 ? "" : "\n").append("\u2022\t\t\t").append(question);
        }
        assertEquals(bullets.toString(), text(activity, R.id.firstAidWQuestions));

        activity.findViewById(R.id.tvPoisonedHeader).performClick();
        // Opening the poisoning section closes the no-breath section, so only one top-level
        // section is open at a time, and a second click on a header closes it again.
        assertEquals(View.GONE, activity.findViewById(R.id.llNoBreathContent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPoisonedContent).getVisibility());
        activity.findViewById(R.id.tvPoisonedHeader).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llPoisonedContent).getVisibility());

        // the helmet section lies inside "discover" and keeps it open
        activity.findViewById(R.id.tvDiscoverHeader).performClick();
        // Discover is opened first so the nested helmet header can be tapped. Closing the helmet
        // part must leave its parent section open.
        activity.findViewById(R.id.tvDiscoverHelmetHeader).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDiscoverHelmetContent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDiscoverContent).getVisibility());
        activity.findViewById(R.id.tvDiscoverHelmetHeader).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llDiscoverHelmetContent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDiscoverContent).getVisibility());

        // the CPR line in the poisoning section opens the no-breath section
        activity.findViewById(R.id.firstAidPoisonedPart16).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNoBreathContent).getVisibility());
        // Runs whatever the last click posted to the main looper, so that work finishes inside
        // this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioButtonsPlayPauseAndResumeTheirClips() {
        // Both raw clips are registered with ShadowMediaPlayer as 3000 ms long with no preparation
        // delay. The players the activity builds from these resource URIs can then prepare and
        // play.
        int[] clips = {R.raw.wiederbelebung_audioanleitung, R.raw.wiederbelebung_takt};
        for (int clip : clips) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the activity creates is collected here in creation order.
        // players.get(0) is therefore the first clip started, and the last entry is the newest
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The controller is kept so the activity can be paused later in the test.
        ActivityController<FirstAidActivity> controller = Robolectric.buildActivity(FirstAidActivity.class,
                new Intent().putExtra("countryIso", "de")).setup();
        FirstAidActivity activity = controller.get();
        ImageView manual = activity.findViewById(R.id.ivFirstAidNoBreathPlayResurrectionManual);
        ImageView tact = activity.findViewById(R.id.ivFirstAidNoBreathPlayResurrectionTact);

        manual.performClick();
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(R.raw.wiederbelebung_audioanleitung, shadowOf(player).getSourceResId());
        // Button state is read from the resource id the current drawable was built from. While the
        // clip plays, the button shows the pause icon.
        assertEquals(R.drawable.ic_pause_circle, shadowOf(manual.getDrawable()).getCreatedFromResId());
        manual.performClick();
        // A second click on the same button pauses that same player and brings back the play icon.
        // A third click resumes it without creating a new player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(R.drawable.ic_play_circle, shadowOf(manual.getDrawable()).getCreatedFromResId());
        manual.performClick();
        assertTrue(player.isPlaying());

        // another clip releases the first one; the CPR beat loops
        tact.performClick();
        // END is the state of a released player, so starting the beat clip released the guidance
        // clip instead of pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        MediaPlayer beat = players.get(players.size() - 1);
        assertTrue(beat.isPlaying() && beat.isLooping());
        // The first button falls back to the play icon once its clip has been released by the
        // other clip.
        assertEquals(R.drawable.ic_play_circle, shadowOf(manual.getDrawable()).getCreatedFromResId());

        // Pausing the activity releases the running beat player and resets its button icon to
        // play.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beat).getState());
        assertEquals(R.drawable.ic_play_circle, shadowOf(tact.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void firstAidCallsAmbulanceAndFireBrigadeAndMailsSuggestions() {
        FirstAidActivity activity = firstAid();
        // With the de country both the ambulance and the fire brigade rows dial the same number.
        assertEquals("tel:112", dialedAfterClick(activity, R.id.llCallAmbulance));
        assertEquals("tel:112", dialedAfterClick(activity, R.id.llCallFireDepartment));

        activity.findViewById(R.id.tvSuggestions).performClick();
        // The suggestion link starts a chooser, and the actual mail intent is wrapped inside it
        // under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.mail_pass_apps), mail.getDataString());
        // The address resource must be one non-blank part, one @, and another non-blank part, with
        // no whitespace.
        assertTrue(activity.getString(R.string.mail_pass_apps).matches("[^@\\s]+@[^@\\s]+"));
    }

    @Test
    public void poisonCentreLinesDialTheirNumbers() {
        FirstAidActivity activity = firstAid();
        // Each poison-centre line is bound to its own number by view id, so these pairs fail if
        // lines are reordered in the layout.
        assertEquals("tel:+4955119240", dialedAfterClick(activity, R.id.firstAidPoisonedPart4));
        assertEquals("tel:+498919240", dialedAfterClick(activity, R.id.firstAidPoisonedPart5));
        assertEquals("tel:+49361730730", dialedAfterClick(activity, R.id.firstAidPoisonedPart6));
        assertEquals("tel:+4922819240", dialedAfterClick(activity, R.id.firstAidPoisonedPart7));
        assertEquals("tel:+491805044100", dialedAfterClick(activity, R.id.firstAidPoisonedPart8));
    }

    @Test
    public void breakdownStoresATypedNumberConfirmsAndDialsIt() {
        BreakdownActivity activity = breakdown();
        activity.findViewById(R.id.llCallBreakdownService).performClick();
        // The first tap on the breakdown row, with no number stored yet, opens an input dialog.
        MaterialDialog input = latestDialog();
        input.getInputEditText().setText("0800123456");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // The typed number is saved as the default breakdown number as soon as the positive button
        // is pressed, before any call is made.
        assertEquals("0800123456", DataStore.getInstance().getDefaultBreakdownNumber(activity));

        MaterialDialog confirm = latestDialog();
        // The confirmation dialog that follows ends its text with a space and the number.
        // Confirming it dials that number.
        assertTrue(confirm.getContentView().getText().toString().endsWith(" 0800123456"));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("tel:0800123456", shadowOf(activity).getNextStartedActivity().getDataString());

        // later taps go straight to the confirmation
        activity.findViewById(R.id.llCallBreakdownService).performClick();
        // The number is already stored, so the newest dialog here is the confirmation and its
        // positive button dials directly.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("tel:0800123456", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void breakdownClubPickStoresTheClubPhoneAndEmptyInputAsksAgain() {
        BreakdownActivity activity = breakdown();
        activity.findViewById(R.id.llCallBreakdownService).performClick();
        MaterialDialog input = latestDialog();
        // An empty input stores an empty string and opens a fresh input dialog; "again != input"
        // shows it is a new dialog, not the old one kept open.
        input.getInputEditText().setText("");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog again = latestDialog();
        assertTrue(again != input && again.getInputEditText() != null);
        assertEquals("", DataStore.getInstance().getDefaultBreakdownNumber(activity));

        again.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog clubs = latestDialog();
        // The neutral button opens a list of clubs. Picking the row at position 1 stores that
        // row's phone number, and the confirmation text ends with a newline, the club name and the
        // number.
        clubs.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("+4989222222", DataStore.getInstance().getDefaultBreakdownNumber(activity));
        assertTrue(latestDialog().getContentView().getText().toString().endsWith("\nADAC   +4989222222"));
    }

    @Test
    public void breakdownCallsAmbulanceAndPoliceAndLinksToFirstAid() {
        BreakdownActivity activity = breakdown();
        assertEquals("tel:112", dialedAfterClick(activity, R.id.llCallAmbulance));
        // With the at country the ambulance row dials tel:112 and the police row dials tel:110.
        assertEquals("tel:110", dialedAfterClick(activity, R.id.llCallPolice));
        activity.findViewById(R.id.tvProtectAreaHeader).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llProtectAreaContent).getVisibility());
        // Bullet lines in this guide use the same bullet-and-three-tabs prefix as the first-aid
        // guide.
        assertTrue(text(activity, R.id.breakDownProtectAreaPart2).startsWith("\u2022\t\t\t"));

        activity.findViewById(R.id.breakDownDiscoverPart4).performClick();
        // The link row inside the discover part opens the first-aid guide and passes this
        // activity's country "at" on.
        Intent firstAid = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstAidActivity.class.getName(), firstAid.getComponent().getClassName());
        assertEquals("at", firstAid.getStringExtra("countryIso"));
    }

    @Test
    public void mountainRescueSubsectionsKeepFirstAidOpenAndCallsHonourTheCountryOnlyWithK() {
        MountainRescue activity = Robolectric.buildActivity(MountainRescue.class,
                new Intent().putExtra("countryIso", "at")).setup().get();
        activity.findViewById(R.id.tvFirstAidHeader).performClick();
        activity.findViewById(R.id.tvFirstAidConsciousHeader).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFirstAidConsciousContent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFirstAidContent).getVisibility());
        // Opening another top-level section closes the first-aid container, including the
        // subsection opened inside it.
        activity.findViewById(R.id.tvColdDamageHeader).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llFirstAidContent).getVisibility());
        assertTrue(text(activity, R.id.MountainRescueColdDamagePart1).startsWith("\u2022\t\t\t"));

        activity.findViewById(R.id.MountainRescueFirstAidPart3).performClick();
        Intent firstAid = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstAidActivity.class.getName(), firstAid.getComponent().getClassName());
        assertEquals("at", firstAid.getStringExtra("countryIso"));

        // The ambulance row dials the same number here as in the other guides.
        assertEquals("tel:112", dialedAfterClick(activity, R.id.llCallAmbulance));
        // The expected number for this line holds only after K is true. K is static, so this value
        // stays set after the test returns unless other code resets it.
        MainActivity.K = true;
        assertEquals("tel:140", dialedAfterClick(activity, R.id.MountainRescueFirstAidPart2));
    }

    private static FirstAidActivity firstAid() {
        // Every first-aid test built through this helper runs with the de country.
        return Robolectric.buildActivity(FirstAidActivity.class, new Intent().putExtra("countryIso", "de")).setup().get();
    }

    private static BreakdownActivity breakdown() {
        // Breakdown tests run with the at country, which is why the first-aid link above expects
        // "at".
        return Robolectric.buildActivity(BreakdownActivity.class, new Intent().putExtra("countryIso", "at")).setup().get();
    }

    private static MaterialDialog latestDialog() {
        // Runs pending main-looper work first so a dialog shown by the last click exists. The cast
        // assumes the newest dialog is a MaterialDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialedAfterClick(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Takes the single intent the click queued and fails unless it is a dial intent. It
        // returns the "tel:" URI so callers compare the number.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getDataString();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Searches the tree depth first and stops at the first TextView whose whole text equals the
     * given string; partial matches do not count.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
