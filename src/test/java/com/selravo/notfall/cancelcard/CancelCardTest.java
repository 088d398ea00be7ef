/*
 * Robolectric tests that drive the cancel-card feature end to end: the main screen's cancel-card
 * button is gated by premium status and a password dialog, and the list, editor and detail
 * activities are built from the intents each screen starts. All tests share the DataStore
 * singleton, adding persons and cards to it directly before building activities. Dialogs are
 * reached as ShadowDialog's latest dialog, and button presses idle the main looper so posted work
 * finishes before the assertions run. Started activities and services are taken from Robolectric's
 * shadow queues one at a time, so each next() call consumes one pending intent.
 */
package com.selravo.notfall.cancelcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.cancelcard.crypto.CryptoCtrl;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Insurance;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.personaldata.PersonalDataActivity;
import com.selravo.notfall.premium.PremiumShowcaseActivity;
import com.selravo.notfall.service.FloatingCardWindowService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CancelCardTest {
    /**
     * Application context from Robolectric, used for resource lookups and every DataStore call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same singleton the activities under test read, so persons added here are what the screens
     * display.
     */
    private final DataStore store = DataStore.getInstance();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the tests assume no persons, cards or cancel password exist when
        // they start.
        TestSupport.reset();
    }

    @Test
    public void unpaidUsersGetThePremiumShowcaseInsteadOfTheVault() {
        store.addPerson(context, new Person());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears any dialog MainActivity showed during setup, so the null check below only sees
        // what the button click opened.
        ShadowDialog.reset();
        main.findViewById(R.id.bMainCancelCards).performClick();
        assertEquals(PremiumShowcaseActivity.class.getName(), next(main).getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void vaultAsksForAPersonThenCreatesThePasswordAndOpensOnlyWithItUntilReset() {
        MainActivity main = paidMain();
        main.findViewById(R.id.bMainCancelCards).performClick();
        // With no person stored, the positive button of the first dialog routes to
        // PersonalDataActivity instead of asking for a password.
        press(DialogAction.POSITIVE);
        assertEquals(PersonalDataActivity.class.getName(), next(main).getComponent().getClassName());

        Person person = new Person();
        store.addPerson(context, person);
        // A whitespace-only password starts nothing, and the creation dialog stays the latest
        // dialog, so it can be filled in directly.
        enter(main, "   ");
        assertNull(next(main));
        assertEquals(context.getString(R.string.dialog_cancelcards_creation_header), dialog().getTitleView().getText().toString());
        dialog().getInputEditText().setText("geheim");
        press(DialogAction.POSITIVE);
        Intent opened = next(main);
        assertEquals(CancelCardActivity.class.getName(), opened.getComponent().getClassName());
        // The password chosen here travels to the list as the "sosecretmuchriddle" extra.
        assertEquals("geheim", opened.getStringExtra("sosecretmuchriddle"));

        enter(main, "falsch");
        assertNull(next(main));
        enter(main, "geheim");
        assertEquals(CancelCardActivity.class.getName(), next(main).getComponent().getClassName());

        // Adds a card encrypted with the same password, so the reset below can be shown to clear
        // cards as well as the password.
        person.getCards().add(card("geheim", 0, "Bank", "1234"));
        main.findViewById(R.id.bMainCancelCards).performClick();
        // Neutral opens the reset path and positive confirms it; only after both steps are the
        // password and the person's cards gone.
        press(DialogAction.NEUTRAL);
        press(DialogAction.POSITIVE);
        assertFalse(store.hasCancelPassword(context));
        assertTrue(store.getPersons(context).get(0).getCards().isEmpty());
    }

    @Test
    public void aCardAddedInTheEditorIsShownAfterARestartOnlyWithThePasswordAndIsStoredEncrypted() throws Exception {
        store.addPerson(context, new Person());
        MainActivity main = paidMain();
        enter(main, "geheim");
        // Built from the intent main started, so the list receives the password extra; the person
        // has no cards yet, hence the empty-state text.
        CancelCardActivity list = Robolectric.buildActivity(CancelCardActivity.class, next(main)).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvNoCardData).getVisibility());

        list.findViewById(R.id.fabEditCards).performClick();
        ActivityController<CancelCardEditActivity> edit = Robolectric.buildActivity(CancelCardEditActivity.class, next(list)).setup();
        EditText identity = edit.get().findViewById(R.id.etIdentityCard);
        // Each field gets focus before text is set, as with real typing; the lifecycle calls below
        // then let the screens keep what was entered.
        identity.requestFocus();
        identity.setText("L01X00T47");
        edit.get().findViewById(R.id.tvAddNewCard).performClick();
        edit.pause().stop();

        ActivityController<CancelCardDetailActivity> detail = Robolectric.buildActivity(CancelCardDetailActivity.class, next(edit.get())).setup();
        tap(detail.get().findViewById(R.id.etType));
        // Picks the second type entry; the reopened row must later show
        // cancel_cards_values_type[1] as its header.
        choose(1);
        EditText institute = detail.get().findViewById(R.id.etInstitute);
        institute.requestFocus();
        institute.setText("Sparkasse");
        EditText number = detail.get().findViewById(R.id.etNumber);
        number.requestFocus();
        number.setText("4111 2222");
        // Back finishes here because the card has a type; the last test shows a filled card
        // without a type keeps the screen open.
        detail.get().onBackPressed();
        assertTrue(detail.get().isFinishing());
        detail.pause().stop().destroy();
        edit.restart().start().resume().pause().stop().destroy();

        // Simulates the restart named by the test before the vault is opened again with the same
        // password.
        TestSupport.forgetLoadedData();
        enter(main, "geheim");
        CancelCardActivity reopened = Robolectric.buildActivity(CancelCardActivity.class, next(main)).setup().get();
        View row = ((LinearLayout) reopened.findViewById(R.id.llCardContent)).getChildAt(0);
        assertEquals("4111 2222", ((TextView) row.findViewById(R.id.subfooter)).getText().toString());
        assertEquals("Sparkasse", ((TextView) row.findViewById(R.id.footer)).getText().toString());
        assertEquals(context.getResources().getStringArray(R.array.cancel_cards_values_type)[1], ((TextView) row.findViewById(R.id.header)).getText().toString());
        assertEquals("L01X00T47", ((TextView) reopened.findViewById(R.id.cancelCardValueIdentityCard)).getText().toString());

        byte[] stored = store.getPersons(context).get(0).getCards().get(0).getNumber();
        // ISO-8859-1 maps every byte to one char, so the plaintext digits would be found if the
        // number were stored unencrypted.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("4111"));
        // A CryptoCtrl built from another password yields null instead of text, and the same wrong
        // password opens no list.
        assertNull(new CryptoCtrl("falsch").decryptText(stored));
        enter(main, "falsch");
        assertNull(next(main));

        // Tapping a list row opens the detail with "editing" false, i.e. the read-only view.
        row.performClick();
        Intent readOnly = next(reopened);
        assertEquals(CancelCardDetailActivity.class.getName(), readOnly.getComponent().getClassName());
        assertFalse(readOnly.getBooleanExtra("editing", false));
    }

    /**
     * Without the popup preference, the helpline row only dials. With it on, a person holding one
     * card sends that card at once to FloatingCardWindowService as JSON, with the type index
     * resolved to its label. A person with two cards gets a multi-choice dialog first.
     */
    @Test
    public void theHelplineRowDialsAndWithThePopupSettingSendsTheChosenCardsToTheOverlay() throws Exception {
        Person one = new Person();
        one.getCards().add(card("pw", 1, "Visa", "4111"));
        Person two = new Person();
        two.getCards().add(card("pw", 0, "Sparkasse", "1111"));
        // A card with a null type; the overlay later receives its institute in the "type" field.
        two.getCards().add(card("pw", null, "Kundenkarte", "2222"));
        store.addPerson(context, one);
        store.addPerson(context, two);
        CancelCardActivity list = Robolectric.buildActivity(CancelCardActivity.class,
                new Intent(context, CancelCardActivity.class).putExtra("sosecretmuchriddle", "pw")).setup().get();
        View call = list.findViewById(R.id.llCallCancelCards);

        call.performClick();
        assertDial(next(list));
        // Without the preference, the tap starts no service.
        assertNull(shadowOf(list).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_address_popup", true).commit();
        call.performClick();
        JSONArray sent = sentCards(list);
        assertEquals(1, sent.length());
        assertEquals("4111", sent.getJSONObject(0).getString("number"));
        assertEquals(context.getResources().getStringArray(R.array.cancel_cards_values_type)[1], sent.getJSONObject(0).getString("type"));
        assertEquals("Visa", sent.getJSONObject(0).getString("institute"));
        assertDial(next(list));

        ((LinearLayout) list.findViewById(R.id.llPersonSlider)).getChildAt(1).performClick();
        // After the second person is chosen in the slider, the tap starts nothing until the
        // card-choice dialog is answered.
        call.performClick();
        assertNull(shadowOf(list).getNextStartedService());
        // Index 1 selects only the second card, the one numbered "2222".
        dialog().setSelectedIndices(new Integer[]{1});
        press(DialogAction.POSITIVE);
        sent = sentCards(list);
        assertEquals(1, sent.length());
        assertEquals("2222", sent.getJSONObject(0).getString("number"));
        assertEquals("Kundenkarte", sent.getJSONObject(0).getString("type"));
        assertDial(next(list));

        call.performClick();
        // The negative button still dials and sends both cards of the person rather than none.
        press(DialogAction.NEGATIVE);
        assertEquals(2, sentCards(list).length());
        assertDial(next(list));
    }

    @Test
    public void theSliderShowsThePersonItOpensWithLargeAndATapMovesTheSelection() {
        store.addPerson(context, new Person());
        store.addPerson(context, new Person());
        CancelCardActivity list = Robolectric.buildActivity(CancelCardActivity.class, new Intent(context, CancelCardActivity.class)
                .putExtra("sosecretmuchriddle", "pw").putExtra("selectedPerson", 1)).setup().get();
        LinearLayout slider = list.findViewById(R.id.llPersonSlider);
        // The person named by "selectedPerson" (index 1) starts with the wider image: 80 against
        // 60 for the other.
        assertEquals("60 80", imageSizes(slider));
        slider.getChildAt(0).performClick();
        // One second of looper time lets delayed work scheduled by the tap run before the widths
        // are read again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("80 60", imageSizes(slider));
    }

    @Test
    public void detailSetsTypeAndExpiryDateThroughTheirDialogsAndClearsTheDateOnConfirm() {
        Person person = new Person();
        person.getCards().add(new Insurance());
        store.addPerson(context, person);
        CancelCardDetailActivity detail = Robolectric.buildActivity(CancelCardDetailActivity.class, detailIntent(true)).setup().get();
        Insurance card = person.getCards().get(0);

        tap(detail.findViewById(R.id.etType));
        // Position 2 in the list dialog sets the card type to 2 and shows that entry's label in
        // the field.
        choose(2);
        assertEquals(Integer.valueOf(2), card.getType());
        assertEquals(context.getResources().getStringArray(R.array.cancel_cards_values_type)[2],
                ((TextView) detail.findViewById(R.id.etType)).getText().toString());

        tap(detail.findViewById(R.id.etExpireDate));
        // The first expiry tap shows an explanation dialog; its positive button then opens the
        // picker fragment.
        assertEquals(context.getString(R.string.dialog_how_to_select_year_content), dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        DatePickerDialog picker = picker(detail);
        // Only the year is asserted, so the month and day values just need to form a valid date.
        picker.onDayOfMonthSelected(2031, 4, 17);
        picker.notifyOnDateListener();
        assertEquals(card.getExpireDateText(), ((TextView) detail.findViewById(R.id.etExpireDate)).getText().toString());
        assertEquals(2031, card.getExpireDate().get(java.util.Calendar.YEAR));
        picker.dismiss();

        ShadowDialog.reset();
        tap(detail.findViewById(R.id.etExpireDate));
        // The second tap skips the explanation and opens the picker directly.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        picker(detail).onCancel(null);
        // Cancelling the picker leads to a confirmation whose positive button clears the stored
        // date and the field.
        press(DialogAction.POSITIVE);
        assertNull(card.getExpireDate());
        assertEquals("", ((TextView) detail.findViewById(R.id.etExpireDate)).getText().toString());
    }

    @Test
    public void detailDeletesOnConfirmDropsAnEmptyCardAndAsksForTheTypeOfAFilledOne() {
        Person person = new Person();
        person.getCards().add(card("pw", 0, "Bank", "1234"));
        person.getCards().add(new Insurance());
        person.getCards().add(new Insurance());
        store.addPerson(context, person);

        // Read-only mode shows the decrypted number but makes fields unfocusable and hides the
        // delete and editing-mode views.
        CancelCardDetailActivity readOnly = Robolectric.buildActivity(CancelCardDetailActivity.class, detailIntent(false)).setup().get();
        assertEquals("1234", ((TextView) readOnly.findViewById(R.id.etNumber)).getText().toString());
        assertFalse(readOnly.findViewById(R.id.etNumber).isFocusable());
        assertEquals(View.GONE, readOnly.findViewById(R.id.ivDeleteCard).getVisibility());
        assertEquals(View.GONE, readOnly.findViewById(R.id.editingMode).getVisibility());

        // Every detail intent points at card 0, so each step below works on whichever card is
        // first after the previous removal.
        CancelCardDetailActivity detail = Robolectric.buildActivity(CancelCardDetailActivity.class, detailIntent(true)).setup().get();
        detail.findViewById(R.id.ivDeleteCard).performClick();
        // Negative keeps all three cards; positive removes card 0 and finishes the screen.
        press(DialogAction.NEGATIVE);
        assertEquals(3, person.getCards().size());
        detail.findViewById(R.id.ivDeleteCard).performClick();
        press(DialogAction.POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(2, person.getCards().size());

        CancelCardDetailActivity empty = Robolectric.buildActivity(CancelCardDetailActivity.class, detailIntent(true)).setup().get();
        // An empty card left with back is removed and the screen finishes.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertEquals(1, person.getCards().size());

        CancelCardDetailActivity untyped = Robolectric.buildActivity(CancelCardDetailActivity.class, detailIntent(true)).setup().get();
        ((TextView) untyped.findViewById(R.id.etInstitute)).setText("Bank");
        // A card with an institute but no type stays open and asks for the type instead of
        // finishing.
        untyped.onBackPressed();
        assertFalse(untyped.isFinishing());
        assertEquals(context.getString(R.string.dialog_cancel_cards_missing_type_header), dialog().getTitleView().getText().toString());
    }

    /**
     * Registers the test purchase before building MainActivity, so it starts as premium. The loop
     * drains every activity the start screen launched, leaving the queue empty for the caller.
     */
    private MainActivity paidMain() {
        BillingClient.addTestPurchase("pass_notfallhilfe_premium");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.isPremium);
        while (next(main) != null) {
            // drops what the start screen itself started (the location permission request)
        }
        return main;
    }

    /**
     * Opens the password dialog from the main button, whether it creates the password or asks for
     * it, and confirms with the given text.
     */
    private static void enter(MainActivity main, String password) {
        main.findViewById(R.id.bMainCancelCards).performClick();
        dialog().getInputEditText().setText(password);
        press(DialogAction.POSITIVE);
    }

    /**
     * Only the number is encrypted, with the given password; type and institute stay plain, and a
     * null type is allowed.
     */
    private static Insurance card(String password, Integer type, String institute, String number) {
        Insurance card = new Insurance();
        card.setType(type);
        card.setInstitute(institute);
        card.setNumber(new CryptoCtrl(password).encryptText(number));
        return card;
    }

    /**
     * Always addresses card 0 of person 0 with password "pw", which matches cards built with
     * card("pw", ...).
     */
    private Intent detailIntent(boolean editing) {
        return new Intent(context, CancelCardDetailActivity.class).putExtra("sosecretmuchriddle", "pw")
                .putExtra("cardId", 0).putExtra("selectedPerson", 0).putExtra("editing", editing);
    }

    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog, and returns null if
     * no dialog was shown.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling afterwards runs callbacks the button posted, so the dialog's effects are visible to
     * the next assertion.
     */
    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The list dialog's RecyclerView is measured and laid out explicitly at 1000 wide and up to
     * 3000 tall; without layout, no view holder exists and the lookup would return null.
     */
    private static void choose(int position) {
        android.support.v7.widget.RecyclerView list = dialog().getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Returns the layout widths of the first child of the first two slider entries, e.g. "60 80".
     */
    private static String imageSizes(LinearLayout slider) {
        return ((ViewGroup) slider.getChildAt(0)).getChildAt(0).getLayoutParams().width + " "
                + ((ViewGroup) slider.getChildAt(1)).getChildAt(0).getLayoutParams().width;
    }

    /**
     * Returns null when nothing is pending, which the tests use to assert that no screen started.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sends a down event and an up event at (5,5), 10 ms apart, so touch listeners on the view
     * fire, then idles the looper for their results.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a pending show of the picker has run before the fragment is looked up by its
     * "datePicker" tag.
     */
    private static DatePickerDialog picker(CancelCardDetailActivity detail) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) detail.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertNotNull(picker);
        return picker;
    }

    /**
     * Consumes the next started service, checks that it is the overlay service and parses its
     * "selectedCards" extra as a JSON array.
     */
    private static JSONArray sentCards(Activity activity) throws Exception {
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingCardWindowService.class.getName(), service.getComponent().getClassName());
        return new JSONArray(service.getStringExtra("selectedCards"));
    }

    /**
     * Expects a dial intent, not a direct call, carrying the fixed helpline URI.
     */
    private static void assertDial(Intent intent) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+49116116", intent.getDataString());
    }
}
