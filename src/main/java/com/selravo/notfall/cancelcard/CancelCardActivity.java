/*
 * Shows one person's stored cards, identity card number and driving licence number, read from
 * DataStore, and starts a helpline call, optionally first sending chosen card numbers as a JSON
 * array to FloatingCardWindowService. onCreate builds numberCipher from the "sosecretmuchriddle"
 * extra and calls setupViews, which reads the starting person, binds views, wires the buttons and
 * fills the person slider. onResume then calls refreshCards, so the screen is redrawn every time
 * it returns from the edit or detail screens. selectedPerson is the one index shared by
 * DataStore.getPersons and the slider's children. editLaunched and sliderAnimating make repeated
 * taps do nothing while an edit screen opens or a slider animation runs.
 */
package com.selravo.notfall.cancelcard;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.ContactImageCache;
import com.selravo.notfall.cancelcard.crypto.CryptoCtrl;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Insurance;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.service.FloatingCardWindowService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing one person's stored cards, identity card and driving licence numbers, with a
 * slider to switch person and a button that dials the helpline. Every number is passed through
 * numberCipher.decryptText before it is shown or sent on.
 */
public class CancelCardActivity extends AppCompatActivity
{

    /**
     * These three separators frame the identity card and driving licence rows, and refreshCards
     * shows or hides each one depending on which of the two numbers exist.
     */
    private View separatorTop;
    private View separatorMid;
    private View separatorBottom;
    private View separatorCards;
    private LinearLayout personSlider;
    private LinearLayout cardContainer;
    private TextView noCardText;
    private TextView identityCardValue;
    private TextView drivingLicenceValue;
    private RelativeLayout cardContent;
    private ScrollView scrollView;

    /**
     * Created in onCreate before setupViews runs. Each card number, identity number and licence
     * number read from DataStore passes through its decryptText before it is shown or put into
     * JSON.
     */
    private CryptoCtrl numberCipher;

    /**
     * Index into DataStore.getPersons(this) and also the child index in personSlider, because
     * slider items are appended in the same loop order as the persons. It starts from the
     * "selectedPerson" extra, which defaults to 0.
     */
    private int selectedPerson;
    /**
     * Set by the first tap on the edit button and cleared in onResume, so a second tap before the
     * edit screen covers this one starts no second edit activity.
     */
    private boolean editLaunched = false;
    /**
     * Set when a slider tap starts its animations and cleared when the growing animation ends.
     * Slider taps in between are ignored.
     */
    private boolean sliderAnimating = false;

    /**
     * Inflates with attachToRoot false and then appends the row itself. The row is returned so the
     * caller can cast it to RelativeLayout, resize its first child and attach the click handler.
     */
    private View addPersonView(LinearLayout layout, Bitmap image)
    {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View personView = inflater.inflate(R.layout.cancel_cards_row_item_person, layout, false);
        final ImageView imagePerson = personView.findViewById(R.id.ivPersonImage);
        if(imagePerson != null) {
            imagePerson.setImageBitmap(circularBitmap(image, imagePerson));
        }
        // Appending at getChildCount keeps each row's child index equal to the loop index in
        // setupViews, which the slider click handler relies on to find the old image by
        // selectedPerson.
        layout.addView(personView, layout.getChildCount());
        return personView;
    }

    /**
     * type indexes the cancel_cards_values_type array, so type 2 shows that array's third entry. A
     * null type leaves the header with whatever text the inflated layout holds.
     */
    private View addCardRow(LinearLayout layout, Integer type, String institute, String number)
    {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.cancel_cards_row_item, layout, false);
        TextView header = rowView.findViewById(R.id.header);
        TextView footer = rowView.findViewById(R.id.footer);
        TextView subfooter = rowView.findViewById(R.id.subfooter);
        if(type != null)
            header.setText(getResources().getStringArray(R.array.cancel_cards_values_type)[type]);
        footer.setText(institute);
        subfooter.setText(number);
        layout.addView(rowView, layout.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rowView;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel rather than truncating. For
     * example, 1dp at density 1.5 gives 1.5 + 0.5 = 2.0, which is 2 px, and 80dp at density 2.625
     * gives 210.0 + 0.5, which is 210 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)((float)dp * density + 0.5f);
    }

    /**
     * Called from onResume and after every slider selection. It rebuilds the card rows for
     * selectedPerson and then picks the visibility of the no-data text, the card section and the
     * identity and licence rows.
     */
    private void refreshCards()
    {
        List<Insurance> cards = DataStore.getInstance().getPersons(this).get(selectedPerson).getCards();
        String identityNumber = numberCipher.decryptText(DataStore.getInstance().getPersons(this).get(selectedPerson).getIdentityCard());
        String drivingLicence = numberCipher.decryptText(DataStore.getInstance().getPersons(this).get(selectedPerson).getDrivingLicence());

        // With no cards the old rows in cardContainer are not removed. They stay hidden because
        // the scroll view around them is gone.
        if(cards.isEmpty()) {
            findViewById(R.id.cancelCardHeaderCards).setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            separatorCards.setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.cancelCardHeaderCards).setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            separatorCards.setVisibility(View.VISIBLE);

            // Clearing first stops repeated calls from onResume or slider taps from stacking
            // duplicate rows.
            cardContainer.removeAllViews();
            int i = 0;
            for(final Insurance card : cards) {
                View view = addCardRow(cardContainer, card.getType(), card.getInstitute(), numberCipher.decryptText(card.getNumber()));
                // finalI is the card's position in getCards(). The detail screen receives it as
                // "cardId" together with selectedPerson as it stood when the row was tapped.
                final int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CancelCardActivity.this, CancelCardDetailActivity.class);
                        intent.putExtra("sosecretmuchriddle", getIntent().getExtras().getString("sosecretmuchriddle"));
                        intent.putExtra("cardId", finalI);
                        intent.putExtra("selectedPerson", selectedPerson);
                        startActivity(intent);
                    }
                });
                i++;
            }
        }

        // A number counts as missing when it is null or empty. The no-data text appears only when
        // there are no cards and both numbers are missing.
        if(cards.isEmpty() && (identityNumber == null || identityNumber.isEmpty()) && (drivingLicence == null || drivingLicence.isEmpty())) {
            // No data at all, show 'No data' text
            noCardText.setVisibility(View.VISIBLE);
            cardContent.setVisibility(View.GONE);
        } else {
            cardContent.setVisibility(View.VISIBLE);
            noCardText.setVisibility(View.GONE);

            // At most one of the two numbers is set. The identity-only and neither branches return
            // early. The driving-licence-only branch falls through to the end, which is what
            // makes its value visible.
            if (identityNumber == null || identityNumber.isEmpty() || drivingLicence == null || drivingLicence.isEmpty()) {
                if(identityNumber != null && !identityNumber.isEmpty()) {
                    separatorTop.setVisibility(View.VISIBLE);
                    separatorMid.setVisibility(View.GONE);
                    separatorBottom.setVisibility(View.VISIBLE);
                    findViewById(R.id.cancelCardHeaderIdentityCard).setVisibility(View.VISIBLE);
                    findViewById(R.id.cancelCardHeaderDrivingLicence).setVisibility(View.GONE);
                    identityCardValue.setText(identityNumber);
                    drivingLicenceValue.setText(null);
                    identityCardValue.setVisibility(View.VISIBLE);
                    drivingLicenceValue.setVisibility(View.GONE);
                    return;
                } else {
                    if(drivingLicence != null && !drivingLicence.isEmpty()) {
                        separatorTop.setVisibility(View.VISIBLE);
                        separatorMid.setVisibility(View.GONE);
                        separatorBottom.setVisibility(View.VISIBLE);
                        findViewById(R.id.cancelCardHeaderIdentityCard).setVisibility(View.GONE);
                        findViewById(R.id.cancelCardHeaderDrivingLicence).setVisibility(View.VISIBLE);
                        identityCardValue.setText(null);
                        drivingLicenceValue.setText(drivingLicence);
                        identityCardValue.setVisibility(View.GONE);
                    } else {
                        separatorTop.setVisibility(View.GONE);
                        separatorMid.setVisibility(View.GONE);
                        separatorBottom.setVisibility(View.GONE);
                        findViewById(R.id.cancelCardHeaderIdentityCard).setVisibility(View.GONE);
                        findViewById(R.id.cancelCardHeaderDrivingLicence).setVisibility(View.GONE);
                        identityCardValue.setText(null);
                        drivingLicenceValue.setText(null);
                        identityCardValue.setVisibility(View.GONE);
                        drivingLicenceValue.setVisibility(View.GONE);
                        return;
                    }
                }
            } else {
                // Everything is set
                separatorTop.setVisibility(View.VISIBLE);
                // separatorMid, the line between the identity and licence rows, is shown only
                // here, where both rows appear. Both single-row branches hide it.
                separatorMid.setVisibility(View.VISIBLE);
                separatorBottom.setVisibility(View.VISIBLE);
                findViewById(R.id.cancelCardHeaderIdentityCard).setVisibility(View.VISIBLE);
                findViewById(R.id.cancelCardHeaderDrivingLicence).setVisibility(View.VISIBLE);
                identityCardValue.setText(identityNumber);
                drivingLicenceValue.setText(drivingLicence);
                identityCardValue.setVisibility(View.VISIBLE);
            }
            drivingLicenceValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Crops a bitmap to a circle and draws a thin ring on it. With a null bitmap it falls back to
     * the ic_person drawable, which is cast to BitmapDrawable, and tints the ImageView itself with
     * ColorPrimary rather than changing the bitmap.
     */
    private Bitmap circularBitmap(Bitmap bitmap, ImageView image)
    {
        if(bitmap == null) {
            Drawable defaultImage = ContextCompat.getDrawable(this, R.drawable.ic_person);
            bitmap = ((BitmapDrawable) defaultImage).getBitmap();
            image.setColorFilter(ContextCompat.getColor(this, R.color.ColorPrimary));
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clearing to fully transparent first means the corners outside the circle stay
        // transparent in the ARGB_8888 output.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The radius comes from the width only, with integer division. A 120x120 bitmap gives
        // centre (60, 60) and radius 60, and a bitmap 121 pixels wide still gives radius 60.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        // With SRC_IN the bitmap is kept only where the opaque circle was already drawn, which
        // produces the round crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);


        Paint paintControl = new Paint();
        paintControl.setColor(Color.parseColor("#607D8B"));
        paintControl.setStyle(Paint.Style.STROKE);
        paintControl.setAntiAlias(true);
        paintControl.setStrokeWidth(dpToPx(1));
        // The ring's radius is inset by one dp. Because a stroke is centred on its path, the
        // ring's outer edge lies half a stroke inside the bitmap edge. At density 2 the radius is
        // 60 - 2 = 58 with a 2 px stroke, so the outer edge is at 59.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 - dpToPx(1), paintControl);
        return output;
    }

    /**
     * Runs from onCreate after setContentView, because every findViewById here depends on that
     * layout. It fills no card data itself; refreshCards in onResume does that.
     */
    private void setupViews() {

        FloatingActionButton fabEditCards = findViewById(R.id.fabEditCards);
        fabEditCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set even when the intent is skipped, and it is cleared only when
                // this screen resumes.
                if(!editLaunched) {
                    Intent intent = new Intent(CancelCardActivity.this, CancelCardEditActivity.class);
                    intent.putExtra("sosecretmuchriddle", getIntent().getExtras().getString("sosecretmuchriddle"));
                    intent.putExtra("selectedPerson", selectedPerson);
                    startActivity(intent);
                }
                editLaunched = true;
            }
        });

        Bundle extras = getIntent().getExtras();
        selectedPerson = extras.getInt("selectedPerson", 0);

        noCardText = findViewById(R.id.tvNoCardData);
        cardContent = findViewById(R.id.rlCardContent);
        // Both are hidden until refreshCards decides which one to show.
        noCardText.setVisibility(View.GONE);
        cardContent.setVisibility(View.GONE);

        identityCardValue = findViewById(R.id.cancelCardValueIdentityCard);
        drivingLicenceValue = findViewById(R.id.cancelCardValueDrivingLicence);
        separatorTop = findViewById(R.id.hseparatorTopCustomCards);
        separatorMid = findViewById(R.id.hSeparatorMidCustomCards);
        separatorBottom = findViewById(R.id.hseparatorBottomCustomCards);
        separatorCards = findViewById(R.id.hseparatorCards);

        cardContainer = findViewById(R.id.llCardContent);
        personSlider = findViewById(R.id.llPersonSlider);
        scrollView = findViewById(R.id.llScrollView);

        View callCancelCards = findViewById(R.id.llCallCancelCards);
        callCancelCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the preference off, which is the default, the call starts at once. With it
                // on, the user may first pick cards to send to the floating window.
                if(!PreferenceManager.getDefaultSharedPreferences(CancelCardActivity.this).getBoolean("pref_show_address_popup", false))
                {
                    com.selravo.notfall.alarm.EmergencyDialer.dialHelpline(CancelCardActivity.this);
                }
                else
                {
                    // The cards are copied into a local list in the same order as the dialog
                    // items, so the item indexes the dialog returns map straight onto this list.
                    // Each item's text is the decrypted number, a line break and the institute.
                    final List<Insurance> cards = new ArrayList<>();
                    final List<CharSequence> items = new ArrayList<CharSequence>();
                    for(Insurance card : DataStore.getInstance().getPersons(CancelCardActivity.this).get(selectedPerson).getCards())
                    {
                        cards.add(card);
                        items.add(numberCipher.decryptText(card.getNumber()) + "\n" + card.getInstitute());
                    }
                    // No cards means a plain call. One card is sent without asking. Two or more
                    // open a multi-choice dialog.
                    if(cards.size() == 0)
                        com.selravo.notfall.alarm.EmergencyDialer.dialHelpline(CancelCardActivity.this);
                    else if(cards.size() == 1)
                    {
                        // Single card
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("number", numberCipher.decryptText(cards.get(0).getNumber()));
                            // A card with no type puts its institute under "type" and adds no
                            // "institute" key. A typed card with type 0 and institute "X" gives
                            // {"number": decrypted, "type": first array entry, "institute": "X"}.
                            if(cards.get(0).getType() == null)
                                jsonObject.put("type", cards.get(0).getInstitute());
                            else {
                                jsonObject.put("type", getResources().getStringArray(R.array.cancel_cards_values_type)[cards.get(0).getType()]);
                                jsonObject.put("institute", cards.get(0).getInstitute());
                            }
                            jsonArray.put(jsonObject);
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // A JSONException leaves the array empty, which skips the service, but the
                        // helpline is still dialled.
                        if(jsonArray.length() != 0) {
                            Intent intent = new Intent(CancelCardActivity.this, FloatingCardWindowService.class);
                            intent.putExtra("selectedCards", jsonArray.toString());
                            startService(intent);
                        }
                        com.selravo.notfall.alarm.EmergencyDialer.dialHelpline(CancelCardActivity.this);
                    }
                    else
                    {
                        // Three buttons: the multi-choice callback handles the ticked items, the
                        // negative "all" button sends every card whatever is ticked, and the
                        // neutral button has no handler here, so it dials nothing.
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(CancelCardActivity.this);
                        builder.title(R.string.cancel_cards_popup_which_cards);
                        builder.items(items);
                        // A null initial selection means no item starts ticked.
                        builder.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                JSONArray jsonArray = new JSONArray();
                                // which holds item indexes, and these are also indexes into cards.
                                // Ticking the second and third items gives [1, 2], which
                                // serialises cards.get(1) and cards.get(2).
                                for(Integer i : which) {
                                    // Items are serialized
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("number", numberCipher.decryptText(cards.get(i).getNumber()));
                                        if(cards.get(i).getType() == null)
                                            jsonObject.put("type", cards.get(i).getInstitute());
                                        else {
                                            jsonObject.put("type", getResources().getStringArray(R.array.cancel_cards_values_type)[cards.get(i).getType()]);
                                            jsonObject.put("institute", cards.get(i).getInstitute());
                                        }
                                        jsonArray.put(jsonObject);
                                    } catch(JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // With nothing ticked, no service starts but the call still goes
                                // out.
                                if(jsonArray.length() != 0) {
                                    Intent intent = new Intent(CancelCardActivity.this, FloatingCardWindowService.class);
                                    intent.putExtra("selectedCards", jsonArray.toString());
                                    startService(intent);
                                }
                                com.selravo.notfall.alarm.EmergencyDialer.dialHelpline(CancelCardActivity.this);
                                return false;
                            }
                        });
                        builder.positiveText(R.string.cancel_cards_popup_cancel_cards);
                        builder.negativeText(R.string.all);
                        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                // Unlike the other two paths, this one starts the service without
                                // checking the array length, so an array emptied by JSON errors is
                                // still sent.
                                JSONArray jsonArray = new JSONArray();
                                for (Insurance card : cards) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("number", numberCipher.decryptText(card.getNumber()));
                                        if(card.getType() == null)
                                            jsonObject.put("type", card.getInstitute());
                                        else {
                                            jsonObject.put("type", getResources().getStringArray(R.array.cancel_cards_values_type)[card.getType()]);
                                            jsonObject.put("institute", card.getInstitute());
                                        }
                                        jsonArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Intent intent = new Intent(CancelCardActivity.this, FloatingCardWindowService.class);
                                intent.putExtra("selectedCards", jsonArray.toString());
                                startService(intent);
                                com.selravo.notfall.alarm.EmergencyDialer.dialHelpline(CancelCardActivity.this);
                            }
                        });
                        builder.neutralColorRes(R.color.ColorPrimary);
                        builder.neutralText(R.string.dialog_cancel);
                        builder.show();
                    }
                }
            }
        });

        // i follows the DataStore order, so it equals both the person index and the slider child
        // index.
        int i = 0;
        for(Person person : DataStore.getInstance().getPersons(this)) {
            // The cached image may be null, and circularBitmap then draws the default person icon.
            RelativeLayout personSliderItem = (RelativeLayout) addPersonView(personSlider, ContactImageCache.getPersonImage(this, person));
            // The selected person's slider item starts at 80dp, the same size the selection
            // animation grows an image to.
            if(i == selectedPerson) {
                // Set selected item large
                personSliderItem.getChildAt(0).getLayoutParams().height = dpToPx(80);
                // Child 0 of each slider item is the image. The other items keep their layout
                // size, which the 60dp start of the growing animation assumes.
                personSliderItem.getChildAt(0).getLayoutParams().width = dpToPx(80);
                personSliderItem.getChildAt(0).requestLayout();
            }
            final int finalI = i;
            personSliderItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the person already shown, or tapping during an animation, does
                    // nothing.
                    if(selectedPerson != finalI && !sliderAnimating) {
                        sliderAnimating = true;
                        final ImageView newImage = (ImageView) ((RelativeLayout) view).getChildAt(0);
                        // The old image is looked up by selectedPerson before finalI overwrites
                        // it. Moving the assignment above this line would shrink the newly chosen
                        // image instead.
                        final ImageView oldImage = (ImageView) ((RelativeLayout) personSlider.getChildAt(selectedPerson)).getChildAt(0);

                        // The old image shrinks from 80dp to 60dp while the new one grows from
                        // 60dp to 80dp. Both use the same 250 ms duration and interpolator, so
                        // they finish together, and only the new one's end listener clears
                        // sliderAnimating.
                        ValueAnimator valueAnimatorOld = ValueAnimator.ofInt(dpToPx(80), dpToPx(60));
                        valueAnimatorOld.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                oldImage.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                                oldImage.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                                oldImage.requestLayout();
                            }
                        });
                        valueAnimatorOld.setInterpolator(new AccelerateDecelerateInterpolator());
                        valueAnimatorOld.setDuration(250);
                        valueAnimatorOld.start();

                        // This is updated before refreshCards below, so the card list switches to
                        // the newly tapped person.
                        selectedPerson = finalI;

                        ValueAnimator valueAnimatorNew = ValueAnimator.ofInt(dpToPx(60), dpToPx(80));
                        valueAnimatorNew.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                newImage.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                                newImage.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                                newImage.requestLayout();
                            }
                        });
                        valueAnimatorNew.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                sliderAnimating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        valueAnimatorNew.setInterpolator(new AccelerateDecelerateInterpolator());
                        valueAnimatorNew.setDuration(250);
                        valueAnimatorNew.start();

                        // The data switches at once, without waiting for the animation to finish.
                        refreshCards();
                    }
                }
            });
            i++;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the exit from this screen uses the right-slide animation
        // pair.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cancel_card);
        // Pairs with the right-slide transition in onBackPressed.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // The cipher must exist before setupViews and onResume, because the click handlers and
        // refreshCards all call numberCipher.decryptText.
        numberCipher = new CryptoCtrl(getIntent().getExtras().getString("sosecretmuchriddle"));
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redrawing here picks up changes made in the edit or detail screens. editLaunched is then
        // cleared so the edit button works again.
        refreshCards();
        editLaunched = false;
    }
}
