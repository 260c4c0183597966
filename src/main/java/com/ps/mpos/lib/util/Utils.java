/*
 * Shared helpers for debug-gated logging, toasts, timestamp and money formatting, phone-number
 * grouping, a loading dialog, a root check and MD5 hashing. The only shared state is mDEBUG, read
 * by each LOG method on every call; the other helpers are static functions without state, and
 * several return an empty string instead of throwing on bad input.
 */
package com.ps.mpos.lib.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ps.mpos.lib.core.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class Utils {
    /**
     * Off by default, so every LOG call does nothing until it is set to true; it can be changed at
     * any time.
     */
    public static boolean mDEBUG = false;

    public static void LOGI(String tag, String message) {
        if (mDEBUG) {
            // A null message is swapped for "" before reaching Log, so callers may pass
            // possibly-null values.
            if (null == message) {
                message = "";
            }
            Log.i(tag, message);
        }

    }

    public static void LOGE(String tag, String message) {
        LOGE(tag, message, null);
    }

    public static void LOGE(String tag, String message, Throwable t) {
        if (mDEBUG) {
            if (null == message) {
                message = "";
            }
            Log.e(tag, message, t);
        }

    }

    public static void LOGD(String tag, String message) {
        if (mDEBUG) {
            if (null == message) {
                message = "";
            }
            Log.d(tag, message);
        }

    }

    public static void LOGW(String tag, String message) {
        if (mDEBUG) {
            if (null == message) {
                message = "";
            }
            Log.w(tag, message);
        }

    }

    public static void mToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Formats a millisecond timestamp as "{hour}h{minute}p - d/m/yyyy".
     *
     * @param time timestamp in milliseconds
     * @return the formatted time
     */
    public static String convertTimestamp(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder();

        // Fields are not zero-padded: 9:05 on day 3 of month 3 gives "9h5p - 3/3/" followed by the
        // year; MONTH is zero-based, hence the +1 below.
        sb.append(calendar.get(Calendar.HOUR_OF_DAY)).append("h").append(calendar.get(Calendar.MINUTE)).append("p");

        sb.append(" - ");

        sb.append(calendar.get(Calendar.DAY_OF_MONTH))
                .append("/")
                .append(calendar.get(Calendar.MONTH) + 1)
                .append("/")
                .append(calendar.get(Calendar.YEAR));

        return sb.toString();
    }

    /**
     * Truncates a millisecond timestamp to 00:00:00.000 of the same day in the default time zone.
     */
    public static long returnDate(final long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        // set(year, month, day, h, m, s) leaves the current milliseconds in place, so they are
        // cleared separately.
        currentDate.set(Calendar.MILLISECOND, 0);
        return currentDate.getTimeInMillis();
    }

    /**
     * Codes 1 to 4 choose the pattern; any other code returns "" without formatting.
     */
    public static String convertTimestamp(long time, int formatTime) {
        String dateString = "";

        switch (formatTime) {
            case 1:
                dateString = convertTimestamp(time, "HH:mm");
                break;
            case 2:
                dateString = convertTimestamp(time, "dd/MM/yyyy");
                break;
            case 3:
                dateString = convertTimestamp(time, "dd/MM/yyyy HH:mm:ss");
                break;
            case 4:
                dateString = convertTimestamp(time, "HH:mm:ss dd/MM/yyyy");
                break;
        }


        return dateString;
    }

    /**
     * Uses the default locale and time zone. A bad or null pattern makes SimpleDateFormat throw,
     * which is caught, so the result is "" instead.
     */
    public static String convertTimestamp(long time, String dateFormat) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat sdf;
        String date = "";
        try {
            sdf = new SimpleDateFormat(dateFormat);
            date = sdf.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String convertTimestampB(long time) {
        Calendar calendar = Calendar.getInstance();
        // the input is in seconds
        calendar.setTimeInMillis(time * 1000);
        StringBuilder sb = new StringBuilder();
        // Same unpadded day/month/year layout as convertTimestamp(long), without the time part.
        sb.append(calendar.get(Calendar.DAY_OF_MONTH))
                .append("/")
                .append(calendar.get(Calendar.MONTH) + 1)
                .append("/")
                .append(calendar.get(Calendar.YEAR));

        return sb.toString();
    }


    /**
     * A missing package gives false.
     */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Parses the whole string as a long and groups thousands: "1234567" gives "1,234,567", and a
     * locale that groups with dots has them turned into commas. Empty, null, non-numeric or
     * out-of-range input returns "".
     */
    public static String zenMoney(String money) {
        if(TextUtils.isEmpty(money)){
            return "";
        }
        try {
            return String.format("%,d", Long.parseLong(money)).replace(".", ",");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String zenUdid() {
        return UUID.randomUUID().toString();
    }

    public static String zenPhoneNumber(String phone) {
        return zenPhoneNumber(phone, "-");
    }

    /**
     * Splits each run of seven or more digits into 3, 3 and the rest: "0912345678" with "-" gives
     * "091-234-5678". Shorter input is unchanged and a null phone throws. space becomes part of a
     * regex replacement, so "$" or "\" in it are treated specially.
     */
    public static String zenPhoneNumber(String phone, String space) {
        String pattern = "(\\d{3})(\\d{3})(\\d+)";
        String format = "$1%s$2%s$3";
        return phone.replaceAll(pattern, format.replace("%s", space));
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(); the back button
     * cannot dismiss it.
     */
    public static ProgressDialog showLoading(Context context, int theme) {
        ProgressDialog pgLoading = new ProgressDialog(context, theme);
        pgLoading.setCancelable(false);
        pgLoading.setMessage(context.getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING));
        return pgLoading;
    }

    /**
     * Checks a fixed list of directories in order and stops at the first one holding a file named
     * binaryName.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        int count = places.length;
        int i = 0;
        while (i < count) {
            if (new File(places[i] + binaryName).exists()) {
                found = true;
                break;
            }
            i++;
        }
        return found;
    }

    /**
     * True if a file named su exists in any of those directories.
     */
    public static boolean isRooted() {
        return findBinary("su");
    }

    /**
     * Calculates the MD5 hash of the UTF-8 bytes of a string.
     *
     * @param password the input string.
     * @return the lowercase hex representation of the hash.
     */
    public static String md5(String password) {
        byte[] messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Huh, MD5 should be supported?", nsae);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", uee);
        }

        StringBuilder hexValue = new StringBuilder(2 * messageDigest.length);
        for (byte aMessageDigest : messageDigest) {
            // Masking turns the signed byte into 0 to 255; values below 16 get a leading zero so
            // each byte gives two hex digits, e.g. 10 gives "0a", and the result is always 32
            // characters.
            int val = aMessageDigest & 0xff;
            if (val < 0x10) {
                hexValue.append('0');
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
