/*
 * Stateless static helpers for screen units, launching outside apps, and number and date text,
 * including Russian plural forms. The two date methods share the FORMAT_DATE pattern, so date text
 * in any other form yields an empty string from one and 0 from the other.
 */
package ru.tornevio.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.network.ConnectionStatus;

public class Tools {

    /**
     * Both parsers use this pattern. A new SimpleDateFormat is built on each call because
     * instances keep state between calls, and parsing uses the device's default time zone.
     */
    private static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline density, so 10 dp on a 320 dpi screen gives 10 * 2 = 20 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The inverse of convertDpToPixel: 20 px at 320 dpi gives 20 / 2 = 10 dp.
        return px / (metrics.densityDpi / 160f);
    }

    public static void openWebPage(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Throws ActivityNotFoundException when no installed app can handle the URL.
        context.startActivity(intent);
    }

    public static void composeEmail(String[] addresses, String subject, Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Only mail apps handle the mailto: scheme.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        return ConnectionStatus.checkInternetConnection(context);
    }

    /**
     * Groups the digits by thousands with spaces, e.g. 1234567 gives "1 234 567".
     */
    public static String numberFormat(long number) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        // The pattern #,### groups by three, so -1234 gives -1 234 and 0 gives 0.
        return new DecimalFormat("#,###", symbols).format(number);
    }

    /**
     * Relative text for a "yyyy-MM-dd HH:mm:ss" date, with the same rules as the adapters: today
     * and yesterday through R.string.date_format within the current year, otherwise
     * "dd MMM yyyy, HH:mm". Returns "" when the date cannot be parsed.
     */
    public static String getDateFromString(String stringDate) {
        Date date;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; only text that does not match the pattern at its start throws
            // ParseException.
            date = new SimpleDateFormat(FORMAT_DATE).parse(stringDate);
        } catch (ParseException e) {
            SLog.d("HITECH", "getDateFromString: cannot parse " + stringDate);
            return "";
        }

        Context context = HitechApp.getInstance();
        // cal2 holds the current time, and both calendars use the default time zone, so today is
        // judged by the device clock.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        Calendar cal2 = Calendar.getInstance();
        String dateFormat = context.getText(R.string.date_format).toString();
        // Today and yesterday are only tested inside one year. A post from the last day of last
        // year, read on the first day of this year, fails this test and gets the full format.
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                // date_format takes two arguments in this order: the day word, then the HH:mm
                // time.
                return String.format(dateFormat, context.getText(R.string.date_today),
                        new SimpleDateFormat("HH:mm").format(date));
            } else if (cal1.get(Calendar.DAY_OF_YEAR) + 1 == cal2.get(Calendar.DAY_OF_YEAR)) {
                return String.format(dateFormat, context.getText(R.string.date_yesterday),
                        new SimpleDateFormat("HH:mm").format(date));
            }
        }
        // Month names follow the device's default locale.
        return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
    }

    /**
     * Russian plural form for n: 1, 21 give one; 2-4, 22-24 give few; 0, 5-20, 25 give many.
     */
    public static String nget_text(int n, String one, String few, String many) {
        // Math.abs makes negative counts follow the same forms. Integer.MIN_VALUE stays negative,
        // so n10 becomes -8 and the method returns many.
        int n10 = Math.abs(n) % 10;
        int n100 = Math.abs(n) % 100;
        // 11 is excluded: 11 gives n10 1 and n100 11, so it returns many, while 101 gives n100 1
        // and returns one.
        if (n10 == 1 && n100 != 11) {
            return one;
        }
        // 12 to 14 are excluded, so 112 gives many and 122 gives few.
        if (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) {
            return few;
        }
        return many;
    }

    /**
     * Epoch seconds of a "yyyy-MM-dd HH:mm:ss" date read in the device's default time zone, or 0
     * when it cannot be parsed.
     */
    public static long strToTime(String stringDate) {
        try {
            // Dividing the milliseconds by 1000 loses nothing, because the pattern has no fraction
            // of a second.
            return new SimpleDateFormat(FORMAT_DATE).parse(stringDate).getTime() / 1000;
        } catch (ParseException e) {
            SLog.e("HITECH", "strToTime: cannot parse " + stringDate);
            // 0 cannot be told apart from the epoch itself, so text that fails to parse reads as
            // the oldest possible time.
            return 0;
        }
    }

}
