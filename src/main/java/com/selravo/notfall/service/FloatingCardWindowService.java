/*
 * Shows a draggable floating card window over other apps and pages through a list of cards passed
 * in as a JSON string. onCreate builds the window only when overlays are allowed and the popup
 * preference is on; otherwise popupView stays null and onStartCommand just stops the service.
 * onStartCommand parses the list and resets the position, the arrow handlers move index and call
 * showCard, and the close button goes through ConfirmDismissListener to dismissWithAnimation. On
 * Lollipop and later, a circular animation reveals the window when it appears and shrinks it on
 * dismiss. onDestroy removes the window for any stop that left it attached.
 */
package com.selravo.notfall.service;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravo.notfall.R;
import com.selravo.notfall.log.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatingCardWindowService extends Service{
    private static final String TAG = FloatingCardWindowService.class.getSimpleName();

    private WindowManager windowManager;
    private View popupView;

    private TextView numberText;
    private TextView typeText;
    private TextView instituteText;

    private ImageView prevButton;
    private ImageView nextButton;

    /**
     * The card list comes from the latest start command, and index is the card on screen. The
     * arrow handlers keep index in range by hiding prev at 0 and next at the last card, so neither
     * can step past an end.
     */
    private JSONArray cards;
    private int index = 0;

    /**
     * Reads the card at index and fills the three text views; a missing field shows as empty text.
     * If index is outside the array or the entry is not an object, getJSONObject throws
     * JSONException, which stops the service.
     */
    private void showCard() {
        try {
            JSONObject cardObject = cards.getJSONObject(index);
            String number = cardObject.optString("number", "");
            String type = cardObject.optString("type", "");
            String institute = cardObject.optString("institute", "");
            // group the card number in blocks of four digits
            int i = 4;
            // Inserts a space after each block of four digits; i advances by five to step over the
            // space just added. Example: "1234567890123456" gets spaces at 4, 9 and 14, giving
            // "1234 5678 9012 3456". The loop ends at i = 19, the new length, so no trailing space
            // is added. A number of four digits or fewer is left as is.
            while (i < number.length()) {
                number = number.substring(0, i) + " " + number.substring(Math.min(i, number.length()));
                i = i + 5;
            }
            numberText.setText(number);
            typeText.setText(type);
            instituteText.setText(institute);
        }catch(JSONException e) {
            stopSelf();
        }
    }

    /**
     * Called from ConfirmDismissListener. On Lollipop and later it shrinks the window with a
     * circular animation and removes it only when that ends; earlier versions remove it at once.
     * In both paths the view is detached before stopSelf, so onDestroy finds no parent and does
     * not remove it again.
     */
    final void dismissWithAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = (popupView.getLeft() + popupView.getRight()) / 2;
            int cy = (popupView.getTop() + popupView.getBottom()) / 2;
            // The start radius is half the view's diagonal, which covers the corners from the
            // center. Example: 400 by 300 gives sqrt(200² + 150²) = 250.
            int initialRadius = (int) Math.sqrt(Math.pow(popupView.getWidth() / 2, 2) + Math.pow(popupView.getHeight() / 2, 2));

            Animator anim =  ViewAnimationUtils.createCircularReveal(popupView, cx, cy, initialRadius, 0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) {
                    popupView.setVisibility(View.INVISIBLE);
                    windowManager.removeView(popupView);
                    stopSelf();
                }

                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
            });
            anim.start();
        }
        else {
            windowManager.removeView(popupView);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // allowed by default on android versions < 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            // With the preference off the method returns early and popupView stays null, which
            // onStartCommand treats as nothing to show.
            boolean showPopups = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_address_popup", false);
            if (!showPopups)
                return;
            //Inflate the floating view layout we created
            popupView = ((LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_card, null);
            numberText = popupView.findViewById(R.id.tvPopupCardNumber);
            typeText = popupView.findViewById(R.id.tvPopupCardType);
            instituteText = popupView.findViewById(R.id.tvPopupCardInstitute);

            prevButton = popupView.findViewById(R.id.ivCardPrev);
            nextButton = popupView.findViewById(R.id.ivCardNext);

            // Stepping back always makes next visible again, and prev hides once index reaches the
            // first card.
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        nextButton.setVisibility(View.VISIBLE);
                        index--;
                        if (index == 0) {
                            prevButton.setVisibility(View.INVISIBLE);
                        }
                        showCard();
                }
            });

            // Mirrors prev: stepping forward shows prev and hides next on reaching cards.length()
            // - 1. Example: with three cards, two taps move index from 0 to 2 and hide next.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prevButton.setVisibility(View.VISIBLE);
                    index++;
                    if (index == (cards.length() - 1)) {
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                    showCard();
                }
            });
            Button close = popupView.findViewById(R.id.bDismissWindow);
            close.setOnClickListener(new ConfirmDismissListener(this, close));
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // Below Android 8.0 the window uses TYPE_PHONE; from 8.0 on, overlay windows must use
            // TYPE_APPLICATION_OVERLAY.
            int layoutType = WindowManager.LayoutParams.TYPE_PHONE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            //Add the view to the window
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            //Specify the view position
            params.gravity = Gravity.TOP | Gravity.START;
            // With the top-start gravity these are pixel offsets from the top-left corner, and the
            // drag handler below rewrites the same fields. FLAG_NOT_FOCUSABLE keeps key input with
            // the app underneath.
            params.x = 10;
            params.y = 100;
            windowManager.addView(popupView, params);

            //Reveal the popup once it has been laid out
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Width and height are zero until the first layout pass, so the reveal waits for
                // it. The listener removes itself on its first call, so later layouts, such as
                // those after a card change, do not replay the animation.
                popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onGlobalLayout() {
                        popupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int cx = (popupView.getLeft() + popupView.getRight()) / 2;
                        int cy = (popupView.getTop() + popupView.getBottom()) / 2;
                        int finalRadius = (int) Math.sqrt(Math.pow(popupView.getWidth() / 2, 2) + Math.pow(popupView.getHeight() / 2, 2));

                        Animator anim =  ViewAnimationUtils.createCircularReveal(popupView, cx, cy, 0, finalRadius);
                        popupView.setVisibility(View.VISIBLE);
                        anim.start();
                    }
                });
            }
            else {
                popupView.setVisibility(View.VISIBLE);
            }

            //Drag and move floating view using user's touch action.
            try {
                // Tracks a drag in screen coordinates. ACTION_DOWN stores the window offset and
                // the raw touch point, and each ACTION_MOVE sets the offset to that start plus the
                // finger's travel. Example: window at x 10, touch down at raw x 300, move to 350,
                // gives x 60. Raw coordinates are used because the view moves under the finger,
                // and returning false leaves the event unconsumed here.
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                windowManager.updateViewLayout(v, params);
                                break;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                AppLog.warnWithException(TAG, "Error moving popup window", e);
            }
        }
    }

    /**
     * Expects a "selectedCards" extra holding a JSON array string. If it does not parse, the
     * service stops. Each list starts at its first card; with a single card, both arrows are
     * hidden.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (popupView == null || intent == null) {
            // the popup was not created, or a restart after the process died brought no cards:
            // nothing to show
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        try {
            cards = new JSONArray(intent.getExtras().getString("selectedCards"));
            index = 0;
            prevButton.setVisibility(View.INVISIBLE);
            // An empty array has no card at index 0, so the JSONException from showCard stops the
            // service.
            nextButton.setVisibility(cards.length() == 1 ? View.INVISIBLE : View.VISIBLE);
            showCard();
        }catch (JSONException e) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A stop other than the dismiss (an unreadable card list, a restart without cards) leaves the
     * window attached, so it is removed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popupView != null && popupView.getParent() != null) {
            windowManager.removeView(popupView);
        }
    }
}
