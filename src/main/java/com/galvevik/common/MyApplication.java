/*
 * Application class that sets up process-wide services at start and keeps shared in-memory data
 * for screens. onCreate overrides the serif font and configures the image loader with memory and
 * disk caching and a grey placeholder for loading, empty and failed images. It then installs a
 * crash handler. On an uncaught exception the handler writes the stack trace to the crash log,
 * pushes the log, launches a send-log activity that carries the trace and exits the process. The
 * card types, telco list, integration data and event flag live only in memory and go back to null
 * or false after a restart.
 */
package com.galvevik.common;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvevik.common.obj.DataIntegrated;
import com.galvevik.utils.Constants;
import com.galvevik.utils.TypefaceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ps.mpos.lib.util.Utils;

import java.util.List;
import java.util.Map;

import vn.mpos.pvcombank.R;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    private boolean haveEvent = false;
    Map<String, List<String>> dataCardTypes;
    List<String> dataTelcos;

    DataIntegrated dataIntegrated;

    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", Constants.FONTS_PATH);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showStubImage(R.color.bg_grey)
                .showImageForEmptyUri(R.color.bg_grey)
                .showImageOnFail(R.color.bg_grey)
                .build();
        // ImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(
                defaultOptions).build();
        // ImageLoader must be initialised before any screen displays images through it.
        ImageLoader.getInstance().init(config);

        createHandleUncaughtException();
    }

    public void setHaveEvent(boolean haveEvent) {
        this.haveEvent = haveEvent;
    }

    public boolean isHaveEvent() {
        return haveEvent;
    }

    public void setDataCardTypes(Map<String, List<String>> dataCardTypes) {
        this.dataCardTypes = dataCardTypes;
    }

    public Map<String, List<String>> getDataCardTypes() {
        return dataCardTypes;
    }

    public void setDataTelcos(List<String> dataTelcos) {
        this.dataTelcos = dataTelcos;
    }

    public List<String> getDataTelcos() {
        return dataTelcos;
    }

    public void setDataIntegrated(DataIntegrated dataIntegrated) {
        this.dataIntegrated = dataIntegrated;
    }

    public DataIntegrated getDataIntegrated() {
        return dataIntegrated;
    }

    /**
     * Logs, records and reports the crash, then hands it to the handler that was installed before
     * this one.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e("TestApplication", "Uncaught exception is: ", ex);
            handleUncaughtException(ex);

            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };

    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    private void createHandleUncaughtException() {
        // Keeps the previous default handler so the crash can be passed on after logging.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }


    public void handleUncaughtException(Throwable ex) {

        String stack = getStackTraceString(ex);
        Utils.LOGD(TAG, "handleUncaughtException:" + stack);

        SaveLogController saveLogController = SaveLogController.getInstance(getApplicationContext());
        // Prefixes the trace with a timestamp from Utils.convertTimestamp and the LOG_CRASH
        // marker.
        saveLogController.saveLog(Utils.convertTimestamp(System.currentTimeMillis(), 3) + SaveLogController.LOG_CRASH + stack);
        saveLogController.pushLog();

        Context context = getApplicationContext();
        Intent intent = new Intent("vn.mpos.pvcombank.SEND_LOG");
        intent.putExtra("msgError", stack);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops the activities of the crashed task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent sendLogIntent = PendingIntent.getActivity(context, 22, intent, 0);

        try {
            sendLogIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Utils.LOGE("Exception", "CanceledException ", e);
        }
        // Ends the process once the report has been sent or sending it has failed.
        System.exit(0);
    }


    public String getStackTraceString(Throwable tr) {
        return getStackTraceString(tr, "");
    }

    /**
     * Uses Android's formatter when it yields text; otherwise builds the trace by hand, indenting
     * suppressed exceptions one more tab per level and appending causes at the same indent.
     */
    public String getStackTraceString(Throwable tr, String format) {
        StringBuilder sb = new StringBuilder();
        String out = Log.getStackTraceString(tr);
        if (!TextUtils.isEmpty(out)) {
            return out;
        }

        sb.append(tr.toString()).append("\n");
        StackTraceElement[] elems = tr.getStackTrace();
        if (elems != null) {
            for (StackTraceElement elem : elems) {
                sb.append(format).append("\tat ");
                String s = elem.toString();
                // A frame without a source file gets an extra line with its class, method and line
                // number tagged <clas>, <func> and <line>, followed by the usual frame text.
                if (s.contains("Unknown Source")) {
                    sb.append("<clas>").append(elem.getClassName()).append(" <func>").append(elem.getMethodName()).append(" <line>").append(elem.getLineNumber()).append("\n");
                }
                sb.append(s).append("\n");
            }
        }
        Throwable[] allSuppressed = new Throwable[0];
        // getSuppressed exists only from API 19, so older devices keep the empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            allSuppressed = tr.getSuppressed();
        }
        if (allSuppressed != null && allSuppressed.length > 0) {
            for (Throwable suppressed : allSuppressed) {
                sb.append(format).append("\tSuppressed: ").append(getStackTraceString(suppressed, format + "\t"));
            }
        }
        // The recursion follows the cause chain until it reaches a throwable with no cause.
        Throwable cause = tr.getCause();
        if (cause != null) {
            sb.append(format).append("Caused by: ").append(getStackTraceString(cause, format));
        }

        return sb.toString();
    }
}
