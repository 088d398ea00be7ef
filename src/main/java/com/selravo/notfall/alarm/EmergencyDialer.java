/*
 * Opens the phone dialer prefilled with an emergency or service number. The user still has to
 * press call. Police, fire, ambulance and alpine-rescue numbers come from per-country maps keyed
 * by lowercase two-letter codes, the same form getUserCountry returns. Each map has a null key and
 * an "eu" entry to fall back on. The police, fire, ambulance and dialEmergencyNumber paths check
 * the "pref_show_address_popup" setting and, when it is on, start FloatingAddressWindowService
 * before dialing. Helpline, medical-service and poison-centre calls use fixed numbers.
 */
package com.selravo.notfall.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.service.FloatingAddressWindowService;

import java.util.HashMap;
import java.util.Locale;

public class EmergencyDialer {
	private static final String LOG_TAG = "EmergencyDialer";

	/**
	 * Each value maps to one fixed number in dialPoisonCentre; no country lookup is involved.
	 */
	public enum Direction {
		NORTH, EAST, SOUTH, WEST, EYE
	}

	/**
	 * Keyed by lowercase two-letter code. The null key answers a null country, which HashMap
	 * allows, and "eu" is the entry lookupPolice falls back to for codes missing here. The
	 * double-brace initialiser makes an anonymous HashMap subclass.
	 */
	private static HashMap<String, String> policeNumbers = new HashMap<String, String>() {
		{
			put(null, "112");
			put("eu", "112");
			put("de", "110");
			put("at", "112");
			put("ch", "112");
			put("li", "112");
			put("be", "112");
			put("bg", "112");

			put("dk", "112");
			put("fr", "112");
			put("gr", "112");
			put("in", "101");
			put("ie", "112");
			put("il", "100");
			put("it", "112");
			put("jp", "110");
			put("ca", "911");
			put("kz", "112");
			put("hr", "112");
			put("lu", "112");
			put("nz", "111");
			put("nl", "112");
			put("no", "112");
			put("pl", "112");
			put("pt", "112");
			put("ru", "02");
			put("sg", "999");
			put("sk", "112");
			put("si", "112");
			put("es", "112");
			put("sw", "112");
			put("kr", "112");
			put("cz", "112");
			put("tr", "155");
			put("au", "000");
			put("ua", "02");
			put("us", "911");
			put("gb", "112");
			put("uk", "112");
			put("ro", "055");
			put("mk", "92");
			put("hu", "107");
		}

	};

	/**
	 * Same keying and fallbacks as policeNumbers, but values differ for some codes, e.g. "at"
	 * gives 122 here and 112 in policeNumbers.
	 */
	private static HashMap<String, String> fireNumbers = new HashMap<String, String>() {
		{
			put(null, "112");
			put("eu", "112");
			put("de", "112");
			put("at", "122");
			put("ch", "112");
			put("li", "112");
			put("be", "112");
			put("bg", "112");

			put("dk", "112");
			put("fr", "112");
			put("gr", "112");
			put("in", "102");
			put("ie", "112");
			put("il", "102");
			put("it", "112");
			put("jp", "119");
			put("ca", "911");
			put("kz", "112");
			put("hr", "112");
			put("lu", "112");
			put("nz", "111");
			put("nl", "112");
			put("no", "113");
			put("pl", "112");
			put("pt", "112");
			put("ru", "03");
			put("sg", "995");
			put("sk", "112");
			put("si", "112");
			put("es", "112");
			put("sw", "112");
			put("kr", "119");
			put("cz", "112");
			put("tr", "110");
			put("au", "000");
			put("ua", "01");
			put("us", "911");
			put("gb", "112");
			put("uk", "112");
			put("ro", "061");
			put("mk", "94");
			put("hu", "104");
		}

	};
	/**
	 * Same keying as policeNumbers. "ua" has no entry here, so lookupAmbulance("ua") falls back to
	 * the "eu" value, 112.
	 */
	private static HashMap<String, String> ambulanceNumbers = new HashMap<String, String>() {
		{
			put(null, "112");
			put("eu", "112");
			put("de", "112");
			put("at", "144");
			put("ch", "112");
			put("li", "112");
			put("be", "112");
			put("bg", "112");

			put("dk", "112");
			put("fr", "112");
			put("gr", "112");
			put("in", "103");
			put("ie", "112");
			put("il", "101");
			put("it", "112");
			put("jp", "119");
			put("ca", "911");
			put("kz", "112");
			put("hr", "112");
			put("lu", "112");
			put("nz", "111");
			put("nl", "112");
			put("no", "113");
			put("pl", "112");
			put("pt", "112");
			put("ru", "03");
			put("sg", "995");
			put("sk", "112");
			put("si", "112");
			put("es", "112");
			put("sw", "112");
			put("kr", "112");
			put("cz", "112");
			put("tr", "112");
			put("au", "000");
			put("us", "911");
			put("gb", "112");
			put("uk", "112");
			put("ro", "061");
			put("mk", "94");
			put("hu", "104");
		}

	};
	/**
	 * Only five keys. Any other code, e.g. "ch", falls back to the "eu" entry and yields 112.
	 */
	private static HashMap<String, String> alpineRescueNumbers = new HashMap<String, String>() {
		{
			put(null, "112");
			put("eu", "112");
			put("de", "112");
			put("at", "140");
			put("it", "118");
		}

	};

	static {
		new HashMap<String, String>() {
			{
				put(null, "112");
				put("eu", "112");
				put("de", "112");

				put("it", "1530");
				put("es", "902202202");

			}
		};
	}

    /**
     * Looks up "de" unless MainActivity.K is true, in which case the country argument is used. If
     * starting the popup service throws, the error is logged and the dialer still opens.
     */
    public static void dialAmbulance(Context ctx, String country) {
        String ambulanceString = lookupAmbulance("de");
        if (MainActivity.K) {
            ambulanceString = lookupAmbulance(country);
        }
        if (ambulanceString == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean showAddressPopup = prefs.getBoolean("pref_show_address_popup", false);

        if (showAddressPopup) {
            Intent intent = new Intent(ctx, FloatingAddressWindowService.class);
            try {
                // From API 26 a service that may run while the app is in the background must be
                // started with startForegroundService; older releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent);
                } else {
                    ctx.startService(intent);
                }
            } catch (Exception e) {
                AppLog.error(LOG_TAG, "Could not open position window", e);
            }
        }

        AppLog.info(LOG_TAG, "Calling number: " + ambulanceString);
        // ACTION_DIAL only fills in the dialer and leaves the call to the user, so no call
        // permission is needed.
        Uri call = Uri.parse("tel:" + ambulanceString);
        Intent intent = new Intent(Intent.ACTION_DIAL, call);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Dials whatever DataStore returns as the default breakdown number and does nothing when it is
     * null. Here an exception from starting the popup service is not caught, so it propagates and
     * the dialer is not opened.
     */
    public static void dialEmergencyNumber(Context ctx) {
        String defaultBreakdownNumber = DataStore.getInstance().getDefaultBreakdownNumber(ctx);
        if (defaultBreakdownNumber == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean showAddressPopup = prefs.getBoolean("pref_show_address_popup", false);

        if (showAddressPopup) {
            Intent intent = new Intent(ctx, FloatingAddressWindowService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }

        AppLog.info(LOG_TAG, "Calling number: " + defaultBreakdownNumber);
        Uri call = Uri.parse("tel:" + defaultBreakdownNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL, call);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

	/**
	 * Fixed number for every country and no address popup. The intent has no
	 * FLAG_ACTIVITY_NEW_TASK, so the context passed in should be an Activity.
	 */
	public static void dialHelpline(Context context) {
		final String phone = "+49116116";
		AppLog.info(LOG_TAG, "Calling number: " + phone);
		final Uri uri = Uri.parse("tel:" + phone);
		final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		context.startActivity(intent);
	}

    /**
     * Same flow as dialPolice, reading fireNumbers instead.
     */
    public static void dialFireBrigade(Context ctx, String country) {
        String fireString = lookupFire("de");
        if (MainActivity.K) {
            fireString = lookupFire(country);
        }
        if (fireString == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean showAddressPopup = prefs.getBoolean("pref_show_address_popup", false);

        if (showAddressPopup) {
            Intent intent = new Intent(ctx, FloatingAddressWindowService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }

        AppLog.info(LOG_TAG, "Calling number: " + fireString);
        Uri call = Uri.parse("tel:" + fireString);
        Intent intent = new Intent(Intent.ACTION_DIAL, call);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Same fixed-number path as dialHelpline, and it needs an Activity context for the same
     * reason.
     */
    public static void dialMedicalService(Context context) {
        final String phone = "+49116117";
        AppLog.info(LOG_TAG, "Calling number: " + phone);
        final Uri uri = Uri.parse("tel:" + phone);
        final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        context.startActivity(intent);
    }

    /**
     * The country is chosen as in dialPolice, but this path never offers the address popup.
     */
    public static void dialAlpineRescue(Context ctx, String country) {
        String alpineRescueString = lookupAlpineRescue("de");
        if (MainActivity.K) {
            alpineRescueString = lookupAlpineRescue(country);
        }
        if (alpineRescueString == null) {
            return;
        }

        AppLog.info(LOG_TAG, "Calling number: " + alpineRescueString);
        Uri call = Uri.parse("tel:" + alpineRescueString);
        Intent intent = new Intent(Intent.ACTION_DIAL, call);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Each Direction picks one fixed number. The default branch returns without dialing, and a
     * null direction throws NullPointerException at the switch.
     */
    public static void dialPoisonCentre(Context ctx, Direction direction) {
        String phone;

        switch (direction) {
            case SOUTH:
                phone = "+498919240";
                break;
            case NORTH:
                phone = "+4955119240";
                break;
            case EAST:
                phone = "+49361730730";
                break;
            case WEST:
                phone = "+4922819240";
                break;
            case EYE:
                phone = "+491805044100";
                break;
            default:
                return;
        }
        AppLog.info(LOG_TAG, "Calling number: " + phone);
        Uri call = Uri.parse("tel:" + phone);
        Intent intent = new Intent(Intent.ACTION_DIAL, call);
        ctx.startActivity(intent);
    }

    /**
     * Uses the "de" number unless MainActivity.K is true, then the country argument. For example,
     * with K true, "fi" is absent from policeNumbers, so lookupPolice returns the "eu" value 112.
     * A null country hits the null key, which is also 112.
     */
    public static void dialPolice(Context ctx, String country) {
        String policeString = lookupPolice("de");
        if (MainActivity.K) {
            policeString = lookupPolice(country);
        }
        if (policeString == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean showAddressPopup = prefs.getBoolean("pref_show_address_popup", false);

        if (showAddressPopup) {
            Intent intent = new Intent(ctx, FloatingAddressWindowService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }

        AppLog.info(LOG_TAG, "Calling number: " + policeString);
        Uri call = Uri.parse("tel:" + policeString);
        Intent intent = new Intent(Intent.ACTION_DIAL, call);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Tries the exact key, then "eu", and returns "" only if both are missing. lookupFire,
     * lookupAlpineRescue and lookupPolice follow the same three steps.
     */
    private static String lookupAmbulance(String country) {

        String number = ambulanceNumbers.get(country);
        if (number == null) {
            number = ambulanceNumbers.get("eu");
        }
        if (number == null) {
            return "";
        }
        return number;
    }

    private static String lookupFire(String country) {
        String number = fireNumbers.get(country);
        if (number == null) {
            number = fireNumbers.get("eu");
        }
        if (number == null) {
            return "";
        }
        return number;
    }

    private static String lookupAlpineRescue(String country) {
        String number = alpineRescueNumbers.get(country);
        if (number == null) {
            number = alpineRescueNumbers.get("eu");
        }
        if (number == null) {
            return "";
        }
        return number;
    }

    private static String lookupPolice(String country) {
        String number = policeNumbers.get(country);
        if (number == null) {
            number = policeNumbers.get("eu");
        }
        if (number == null) {
            return "";
        }
        return number;
    }

    /**
     * Prefers the SIM's country code over the network's. It returns null when neither gives a
     * two-letter code or the telephony service throws.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                // Lowercasing with Locale.US keeps the result independent of the device locale, so
                // it matches the map keys, e.g. "DE" becomes "de".
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                // Reached only when the SIM code is unusable and the phone is not CDMA. CDMA
                // phones skip this check and get null.
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) // network country code is available
                {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "getUserCountry: Failed to get users country", e);
        }
        return null;
    }

}
