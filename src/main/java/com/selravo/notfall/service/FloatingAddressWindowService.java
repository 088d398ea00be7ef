/*
 * Shows the current street address and GPS coordinates in a small draggable window drawn over
 * other apps and over the lock screen. onCreate only builds the window if overlay permission
 * exists and the pref_show_address_popup preference is on. In that case it starts LocationHelper
 * with itself as callback, runs in the foreground on O and later, and adds the popup with a
 * circular reveal. The text is rebuilt from LocationHelper's last address and location on each
 * location or address callback and every 2 s by a self-reposting runnable. The dismiss button
 * reverses the reveal, removes the window and stops the service; onDestroy stops location updates
 * and the refresh loop.
 */
package com.selravo.notfall.service;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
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
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.selravo.notfall.R;
import com.selravo.notfall.alarm.LocationHelper;
import com.selravo.notfall.log.AppLog;

import java.text.DecimalFormat;

public class FloatingAddressWindowService extends Service implements LocationHelper.LocationHelperCallback {

    private static final String logTag = FloatingAddressWindowService.class.getSimpleName();

    private WindowManager windowManager;
    private View popupView;
    private TextView addressView;

    /**
     * Created in onCreate on the main thread, so every posted runnable, including the setText in
     * updateAddressText, runs there. It stays null when onCreate returns early.
     */
    public Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows only starting this service, not binding to it.
        return null;
    }

    /**
     * Null gives "". Example: latitude 48.1372 gives 48°, (int)(0.1372*60)=8', and 0.1372*3600-480
     * = 13.92", so "N: 48° 8' 13.92"". The sign stays only on the degrees, also under one degree:
     * -0.5 gives "-0° 30' 0.00"".
     */
    private String formatCoordinates(Location l) {
        if(l == null) return "";

        double latitude = l.getLatitude();
        double longitude = l.getLongitude();
        float accuracy = l.getAccuracy();

        // "#0.00" always gives two decimals and at least one integer digit. DecimalFormat takes
        // the default locale's symbols, so the separator may be a comma.
        DecimalFormat errorFormat = new DecimalFormat("#0.00");

        // degrees, minutes and seconds
        int degrees = (int) latitude;
        // The fraction is made positive so minutes and seconds never carry a sign; the cast to int
        // cuts toward zero, so degrees keep the sign whenever they are not 0.
        double fraction = Math.abs(latitude - degrees);
        int minutes = (int) (fraction * 60);
        double seconds = fraction * 3600 - minutes * 60;
        String lat = "N: " + (latitude < 0 ? "-" : "") + Math.abs(degrees) + "° " + minutes + "' " + errorFormat.format(seconds) + "\"";

        degrees = (int) longitude;
        fraction = Math.abs(longitude - degrees);
        minutes = (int) (fraction * 60);
        seconds = fraction * 3600 - minutes * 60;
        // Same steps as the latitude. Math.abs drops the sign from the degrees, so the sign is
        // rebuilt from longitude < 0. This keeps values between -1 and 0 negative.
        String lon = "O: " + (longitude < 0 ? "-" : "") + Math.abs(degrees) + "° " + minutes + "' " + errorFormat.format(seconds) + "\"";

        // Accuracy is printed in metres with two decimals, for example 12.5 gives "± 12.50m" on a
        // third line.
        return lat + "\n" + lon + "\n± " + errorFormat.format(accuracy) + "m";
    }

    /**
     * Each run queues itself again 2 s later, so one initial post keeps it going until onDestroy
     * removes it from the handler.
     */
    Runnable addressRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateAddressText();
            handler.postDelayed(this, 2 * 1000);
        }
    };

    /**
     * Builds the text from LocationHelper's stored state and ignores callback arguments. An
     * address is used if any of its four parts is non-empty. The parts are joined even when some
     * are empty: street "Main St", number "", zip "12345", city "Springfield" gives "Main St
     * \n12345 Springfield".
     */
    private void updateAddressText() {
        String address = "";

        if (LocationHelper.getInstance().getLastAddress() != null) {
            LocationHelper.AddressInformation addressInfo = LocationHelper.getInstance().getLastAddress();
            // Calls isEmpty on each part, so the getters must return non-null strings.
            if (!addressInfo.getStreet().isEmpty() || !addressInfo.getStreetNumber().isEmpty() || !addressInfo.getZip().isEmpty() || !addressInfo.getCity().isEmpty()) {
                address = addressInfo.getStreet() + " " + addressInfo.getStreetNumber() + "\n" + addressInfo.getZip() + " " + addressInfo.getCity();
            }
        }

        String coordinates = formatCoordinates(LocationHelper.getInstance().getLastLocation());

        // With nothing to show, the previous text stays on screen and is not cleared.
        if(address.isEmpty() && coordinates.isEmpty()) return;

        // address is reassigned above, so the anonymous Runnable cannot capture it; this
        // effectively final copy can be captured.
        String addressText = address;

        handler.post(new Runnable() {
            public void run() {
                // The blank-line separator appears only when there is an address. With no address
                // the window shows just the coordinates, and with no location it shows the address
                // followed by a blank line.
                addressView.setText(String.format(
                        "%1$s%2$s%3$s",
                        addressText,
                        addressText.isEmpty() ? "" : "\n\n",
                        coordinates
                ));
            }
        });
    }

    @Override
    public void onLocationUpdate(Location l) {
        // Both the location and the address callbacks simply rebuild the whole text from
        // LocationHelper's current state.
        updateAddressText();
    }

    @Override
    public void onAddressChanged(LocationHelper.AddressInformation address) {
        updateAddressText();
    }

    @Override
    public void onServiceStarted() {

    }

    @Override
    public void onPermissionDeniedPermanently() {

    }

    @Override
    public void onGpsDisabled() {

    }

    @Override public void onCreate() {
        super.onCreate();

        // From Android M the overlay permission can be withdrawn at runtime, so without it no
        // window is built; earlier versions skip this check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }

        // The popup is off unless the preference has been set to true.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_address_popup", false)) {
            return;
        }

        AppLog.info(logTag, "Generating FAWS");

        // Location updates start before the window exists; the first updateAddressText below shows
        // whatever data is already stored.
        LocationHelper.getInstance().startLocationService(this.getApplicationContext(), this);

        // Android O and later require a notification channel for any notification, and this one is
        // used to run the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_01";
            String channelName = "Standortdaten bei Notruf";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Notification notification = notificationBuilder.setContentTitle("")
                    .setContentText("").build();
            // Uses notification id 1; stopForeground(true) in the dismiss path and in onDestroy
            // removes it again.
            startForeground(1, notification);
        }

        // Must exist before updateAddressText below, which posts its text change to this handler.
        handler = new Handler();

        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        AppLog.info(logTag, "LI found: " + (li != null));
        // With no parent, the layout root's own layout params are not applied; the window manager
        // receives its params later in addView.
        popupView = li.inflate(R.layout.popup_address, null);
        AppLog.info(logTag, "PUV generated: " + (popupView != null));

        addressView = popupView.findViewById(R.id.tvPopupAddress);
        // Fills the text once before the window is shown.
        updateAddressText();
        AppLog.info(logTag, "updateAddress");

        Button b = popupView.findViewById(R.id.bDismissWindow);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shrinks a circle from the half-diagonal to 0, then removes the window and stops
                // the service. Example: a 400x300 view gives sqrt(200²+150²) = 250. A second tap
                // would remove the window twice, so the button takes no more taps.
                view.setOnClickListener(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // get the center for the clipping circle
                    int cx = (popupView.getLeft() + popupView.getRight()) / 2;
                    int cy = (popupView.getTop() + popupView.getBottom()) / 2;

                    // get the initial radius for the clipping circle
                    int initialRadius = (int) Math.sqrt(Math.pow(popupView.getWidth() / 2, 2) + Math.pow(popupView.getHeight() / 2, 2));

                    // create the animation (the final radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(popupView, cx, cy, initialRadius, 0);

                    // make the view invisible when the animation is done
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hides the fully clipped view so it cannot reappear unclipped before
                            // it is removed.
                            popupView.setVisibility(View.INVISIBLE);
                            windowManager.removeView(popupView);
                            // stopSelf leads to onDestroy, which ends location updates and the
                            // refresh loop.
                            stopForeground(true);
                            stopSelf();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }

                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });

                    // start the animation
                    anim.start();
                } else {
                    // Without circular reveal support the window is removed at once.
                    windowManager.removeView(popupView);
                    stopForeground(true);
                    stopSelf();
                }
            }
        });

        // Assigned after the dismiss listener is set; that listener only reads it on a tap, after
        // the window has been added.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int layoutType;
        // On O and later overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top/start gravity, x and y are pixel offsets from the top-left corner: 10 across
        // and 100 down.
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        layoutParams.x = 10;
        layoutParams.y = 100;

        // This replaces the flag given to the constructor. NOT_FOCUSABLE leaves key input to the
        // app below, SHOW_WHEN_LOCKED draws over the lock screen, and DISMISS_KEYGUARD dismisses a
        // keyguard that is not secure.
        int flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        layoutParams.flags = flags;

        // Adding the view starts the first layout pass, which the listener below waits for.
        windowManager.addView(popupView, layoutParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Width and height are 0 until the first layout, so the reveal radius can only be
            // computed once layout is done.
            popupView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onGlobalLayout() {
                            // remove the observer so that it does not fire after later layout changes
                            popupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // get the center for the clipping circle
                            int cx = (popupView.getLeft() + popupView.getRight()) / 2;
                            int cy = (popupView.getTop() + popupView.getBottom()) / 2;

                            // get the final radius for the clipping circle
                            int finalRadius = (int) Math.sqrt(Math.pow(popupView.getWidth() / 2, 2) + Math.pow(popupView.getHeight() / 2, 2));

                            // create and start the animator for this view
                            // (the start radius is zero)
                            Animator anim =
                                    ViewAnimationUtils.createCircularReveal(popupView, cx, cy, 0, finalRadius);
                            popupView.setVisibility(View.VISIBLE);
                            anim.start();
                        }
                    });
        } else {
            popupView.setVisibility(View.VISIBLE);
        }

        try {
            // lets the popup be dragged around the screen
            popupView.setOnTouchListener(new View.OnTouchListener() {
                // Window position and raw screen touch point are saved at ACTION_DOWN; each move
                // sets the window to the saved position plus the finger's travel. Example: down at
                // raw (200,300) with params (10,100), then a move to (250,280), gives params
                // (60,80).
                private int initialParamX;
                private int initialParamY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialParamX = layoutParams.x;
                            initialParamY = layoutParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Raw coordinates are relative to the screen, so moving the window
                            // does not shift the reference point the way view-relative coordinates
                            // would.
                            layoutParams.x = initialParamX + (int) (event.getRawX() - initialTouchX);
                            layoutParams.y = initialParamY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(v, layoutParams);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so it still reaches the view's
                    // normal touch handling.
                    return false;
                }
            });
        } catch (Exception e) {
            AppLog.warnWithException(logTag, "Error moving popup window", e);
        }

        // The first refresh comes 2 s after start. The text was already filled once above.
        handler.postDelayed(addressRefreshRunnable, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the foreground notification also when the service is stopped from outside and
        // not by the dismiss button.
        stopForeground(true);

        LocationHelper.getInstance().stopService();

        // handler is null when onCreate returned early because of missing permission or the
        // preference being off.
        if(handler != null) handler.removeCallbacks(addressRefreshRunnable);
    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onNoProviderEnabled() {

    }
}
