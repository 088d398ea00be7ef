/*
 * Builds an SMS text describing the user's position and hands it to the device's messaging app,
 * where the user sends it. sendPositionSms adds a map link when a location is known and picks a
 * template with or without the street address. launchSmsApp then puts the body and the default
 * contact's number into an ACTION_SENDTO intent.
 */
package com.selravo.notfall.alarm;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.selravo.notfall.R;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;

public class SmsPositionSender
{
    private static final String TAG = "SmsPositionSender";

    public static void sendPositionSms(Context context, String address, Location location)
    {
        // Stays empty when location is null, so the template receives an empty link.
        String mapsUrl = "";
        if(location != null)
        {
            mapsUrl = "http://maps.google.com?q=" + location.getLatitude() + "," + location.getLongitude();
        }

        String smsText;

        // The loading placeholder text counts as no address, so an address lookup still in
        // progress falls back to the link-only template.
        if(address == null || context.getResources().getString(R.string.loading_address).equals(address))
            smsText = String.format(context.getString(R.string.send_position_sms_no_address), mapsUrl);
        else
            smsText = String.format(context.getString(R.string.send_position_sms), address, mapsUrl);

        AppLog.info(TAG, "Sending SMS...");
        AppLog.info(TAG, "SMS: " + smsText);
        launchSmsApp(context, smsText);
    }

    private static void launchSmsApp(Context context, String smsBody)
    {
        // The recipient comes from getDefaultContactPhone. An empty value gives the URI "sms:", which
        // leaves choosing the recipient to the user.
        String number = DataStore.getInstance().getDefaultContactPhone(context);
        number = number.isEmpty() ? "" : number;

        Uri uri = Uri.parse("sms:" + number);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", smsBody);
        context.startActivity(smsIntent);
    }
}
