/*
 * Static helpers shared across the app: caller-tagged logging, day differences, posting a
 * notification that relaunches the app with an action extra, MD5 hex digests, reading a gzip file
 * into a string, file staleness checks, Wi-Fi MAC lookup, storing a server URL parsed from QR
 * text, showing non-cancelable dialogs, and tracking the app version code. State lives only in two
 * SharedPreferences stores. saveCurrentAppVersionCode and isNewAppVersion share one key, so a
 * version counts as new until it has been saved.
 */
package jp.co.velmenia.app.rightpj.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import jp.co.velmenia.app.rightpj.R;
import jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

    /**
     * Preference file that holds the last saved app version code.
     */
    private static final String PREF_NAME_APP_DATA = "PREF_NAME_FCM_DATA";
    private static final String PREF_KEY_APP_VERSION = "PREF_KEY_APP_VERSION";

    /**
     * Level tags for addLog; they only change the text prefix, since every message is logged at
     * info level.
     */
    public static final int LOG_LEVEL_INFO = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_FAILED = 2;
    public static final int LOG_LEVEL_OTHER = 3;

    /**
     * Intent extra key under which sendNotification passes its action string to the launched
     * activity.
     */
    public static final String KEY_EXE_ACTION = "KEY_EXE_ACTION";

    /**
     * Action values meant for the pExeAction argument of sendNotification.
     */
    public static final String EXE_ACTION_MSG = "msg";
    public static final String EXE_ACTION_COUPON = "coupon";
    public static final String EXE_ACTION_NOTIFY = "notify";
    public static final String EXE_ACTION_CUST = "cust";

    public static void addLog(final int pLogLevel, final String pMsg) {

        Logger logger = LoggerFactory.getLogger(Util.class);
        StringBuilder message = new StringBuilder();

        // Index 3 counts three frames down from the top of the trace; which method that is depends
        // on how many frames the runtime adds for getStackTrace itself.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        message.append(ste.getClassName() + " ");
        message.append(ste.getMethodName() + " ");

        // A level outside the four constants adds no tag.
        switch (pLogLevel) {
            case LOG_LEVEL_INFO:
                message.append("INFO ");
                break;
            case LOG_LEVEL_ERROR:
                message.append("ERROR ");
                break;
            case LOG_LEVEL_FAILED:
                message.append("FAILED ");
                break;
            case LOG_LEVEL_OTHER:
                message.append("OTHER ");
                break;
        }

        logger.info(message.append(pMsg).toString());
    }

    public static int getDiffDaysToday(Date pDate) {
        // Formatting and reparsing both dates with a day-only pattern drops the time of day, so
        // both become midnight in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date d1;
        Date d2;

        // Stays -1 if parsing throws.
        long dateSub = -1;

        try {
            String s1 = sdf.format(new Date());
            String s2 = sdf.format(pDate);

            d1 = sdf.parse(s1);
            d2 = sdf.parse(s2);

            // Division by the milliseconds in a day truncates toward zero. For example, pDate
            // three days ahead at 23:00 becomes midnight, the difference is 3 × 86,400,000 ms, and
            // the result is 3; past dates give negative values.
            dateSub = (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return (int) dateSub; //days
    }

    public static void sendNotification(Context pContext, String ticker, String title, String body, String pExeAction) {

        Notification.Builder builder;
        // Android O and later require a channel id on the builder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(pContext.getApplicationContext(), pContext.getString(R.string.channel_id));
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(pContext.getApplicationContext());
        }

        // tap で アプリ起動
        Intent launchIntent = pContext.getPackageManager().getLaunchIntentForPackage(pContext.getPackageName());
        // The action string rides on the launch intent, so the started activity can read it back
        // under KEY_EXE_ACTION.
        launchIntent.putExtra(KEY_EXE_ACTION, pExeAction);
        // NEW_TASK is needed when starting from a non-activity context; CLEAR_TASK discards any
        // existing task so the app starts fresh.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later notification replaces the extras of
        // an earlier pending intent, so the latest action wins.
        PendingIntent pendingIntent = PendingIntent.getActivity(pContext, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        builder.setTicker(ticker);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setLargeIcon(BitmapFactory.decodeResource(pContext.getResources(),
                R.drawable.ic_launcher));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        NotificationManager manager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each new notification replaces the one already shown.
        manager.notify(1, builder.build());
    }

    // Method to turn String to MD5
    public static String stringToMD5(String pStrVal) {
        // getBytes uses the platform default charset, so the digest depends on it.
        return byteToMD5(pStrVal.getBytes());
    }

    // Method to turn byte to MD5
    public static String byteToMD5(byte[] buffer) {

        byte[] messageDigest = null;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(buffer);
            messageDigest = algorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashByteToMD5(messageDigest);
    }

    // Method to turn hash byte to MD5
    private static String hashByteToMD5(byte[] hash) {
        StringBuffer strDigest = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Bytes below 0x10 get a leading zero so every byte yields two hex digits, e.g. 0x0A
            // gives "0a" and 0xFF (-1 & 0xff = 255) gives "ff"; a 16-byte MD5 gives 32 characters.
            if ((hash[i] & 0xff) < 0x10) {
                strDigest.append("0" + Integer.toHexString((hash[i] & 0xFF)));
            } else {
                strDigest.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return strDigest.toString();
    }

    /**
     * Decompresses the whole gzip file into memory in 1024-byte chunks and decodes it with the
     * default charset. Returns null, silently when the file is missing and with a stack trace on
     * other I/O errors.
     */
    public static String getGzipString(String pFilePath) {
        String result;
        FileInputStream fileInputStream = null;
        GZIPInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byte[] buffer = new byte[1024];

            fileInputStream = new FileInputStream(pFilePath);
            inputStream = new GZIPInputStream(fileInputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();

            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }

            result = byteArrayOutputStream.toString();

        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closing the gzip stream also closes the file stream it wraps, so the file stream
                // is closed directly only when the gzip wrapper was never created, e.g. when the
                // header could not be read.
                if (inputStream != null) {
                    inputStream.close();
                } else if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns true when the file is missing or pLastCampDate is strictly later than its
     * last-modified time; equal times count as up to date.
     */
    public static boolean getNeedToUpdateFile(File pFile, Date pLastCampDate) {

        if (!pFile.exists()) {
            return true;
        } else {
            Date cacheDate = new Date(pFile.lastModified());
            if (pLastCampDate.after(cacheDate)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @SuppressWarnings("unused")
    public static String getMacAddress(Context context) {

        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInf = null;
        // Remembers whether Wi-Fi was on, so a temporary switch-on below can be undone.
        boolean isEnabled = false;

        if (wifiMan != null) {
            wifiInf = wifiMan.getConnectionInfo();
            isEnabled = wifiMan.isWifiEnabled();
        }

        if (wifiInf != null) {
            // With no MAC and Wi-Fi off, Wi-Fi is switched on and the connection info read again.
            if (wifiInf.getMacAddress() == null && !wifiMan.isWifiEnabled()) {
                wifiMan.setWifiEnabled(true);
                wifiInf = wifiMan.getConnectionInfo();
            }

            String mac = wifiInf.getMacAddress();

            // Switches Wi-Fi back off only if it was off before this call.
            if (wifiMan.isWifiEnabled() && !isEnabled) {
                wifiMan.setWifiEnabled(false);
            }
            return mac;

        } else {
            return null;
        }
    }

    /**
     * Stores the text between the first "<SERVER>" and the following "</SERVER>" as the post URL
     * when it starts with "http", returning the commit result. Any other input stores a fixed
     * default URL instead and returns false, overwriting any earlier value.
     */
    public static boolean savePostUrlFromQR(Context pContext, String pQrData) {

        if (pQrData != null) {

            int start = pQrData.indexOf("<SERVER>");

            if (start != -1) {
                // 8 is the length of "<SERVER>", so start moves to the first character of the
                // content; for a tag at index 1 it becomes 9.
                start += 8;
                int end = pQrData.indexOf("</SERVER>", start);
                if (end != -1) {
                    String server = pQrData.substring(start, end);
                    if (server.length() > 0 && server.startsWith("http")) {

                        SharedPreferences pref = pContext.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("PREF_KEY_POST_URL", server);
                        return editor.commit();

                    }
                }
            }
        }

        SharedPreferences pref = pContext.getSharedPreferences("PREF_NAME_APP_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PREF_KEY_POST_URL", "https://asp.service.example/asp/consumer");
        editor.commit();

        return false;
    }

    public static void showErrorDialog(FragmentManager pFragmentManager, int pTypeId, String pTitle, String pMessage) {
        // Uses "OK" as the positive button label.
        showErrorDialog(pFragmentManager, pTypeId, pTitle, pMessage, "OK");
    }

    public static void showErrorDialog(FragmentManager pFragmentManager, int pTypeId, String pTitle, String pMessage, String pPositiveString) {

        // These keys carry the type id, title, message and button label as arguments to the dialog
        // fragment.
        Bundle args = new Bundle();
        args.putInt("KEY_TYPE_ID", pTypeId);
        args.putString("KEY_TITLE_STRING", pTitle);
        args.putString("KEY_MESSAGE_STRING", pMessage);
        args.putString("KEY_POSITIVE_BUTTON_STRING", pPositiveString);

        ErrorDialogFragment dialog = new ErrorDialogFragment();
        // Non-cancelable, so the dialog closes only through its button.
        dialog.setCancelable(false);
        dialog.setArguments(args);
        dialog.show(pFragmentManager);
    }

    public static void showConfirmationDialog(FragmentManager pFragmentManager, int pTypeId, String pTitle, String pMessage, String[] pButtonStrings) {

        Bundle args = new Bundle();
        args.putInt("KEY_TYPE_ID", pTypeId);
        args.putString("KEY_TITLE_STRING", pTitle);
        args.putString("KEY_MESSAGE_STRING", pMessage);
        // pButtonStrings must hold at least two entries: index 0 is the positive label and index 1
        // the negative; further entries are ignored.
        args.putString("KEY_POSITIVE_BUTTON_STRING", pButtonStrings[0]);
        args.putString("KEY_NEGATIVE_BUTTON_STRING", pButtonStrings[1]);

        ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.setCancelable(false);
        dialog.setArguments(args);
        dialog.show(pFragmentManager);
    }

    public static int getCurrentAppVersionCode(Context pContext) {

        PackageInfo packageInfo = null;
        try {
            // GET_ACTIVITIES is only a lookup flag; only versionCode is read from the result.
            packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //noinspection ConstantConditions
        return packageInfo.versionCode;
    }

    public static void saveCurrentAppVersionCode(Context pContext) {
        // commit writes synchronously, so the saved version is visible to isNewAppVersion as soon
        // as this returns.
        pContext.getSharedPreferences(PREF_NAME_APP_DATA, Context.MODE_PRIVATE).edit()
                .putInt(PREF_KEY_APP_VERSION, getCurrentAppVersionCode(pContext)).commit();
    }

    public static boolean isNewAppVersion(Context pContext) {

        SharedPreferences pref = pContext.getSharedPreferences(PREF_NAME_APP_DATA, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing was saved, so on first run any positive version code counts
        // as new.
        int savedVersion = pref.getInt(PREF_KEY_APP_VERSION, 0);

        return getCurrentAppVersionCode(pContext) > savedVersion;
    }
}
