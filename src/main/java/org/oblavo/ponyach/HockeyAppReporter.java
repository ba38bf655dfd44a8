/*
 * ACRA report sender that posts each crash to the HockeyApp crash API as a URL-encoded form. send
 * builds the URL from the ACRA form key and takes the raw field from createCrashData, which holds
 * a device header and the stack trace. The description comes from createCrashLog: memory figures,
 * plus every shared preference and a filtered logcat dump when the acra.syslog.enable preference
 * is on. The Context given to the constructor is used only to reach the default shared
 * preferences.
 */
package org.oblavo.ponyach;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Отправка crash report'ов на HockeyApp
 */
public class HockeyAppReporter implements ReportSender {
    private static String BASE_URL = "https://rink.hockeyapp.net/api/2/apps/";
    private static String CRASHES_PATH = "/crashes";
    private static String LOGCAT_FILTER = "PonyachReaderNetService:W "
            + "PonyachReaderActivity:I "
            + "PonyachReaderPage:I "
            + "PonyachReaderMain:I "
            + "PonyachReaderFragment:I "
            + "PonyachReaderThread:I "
            + "PonyachReaderBoard:I "
            + "PonyachReaderUtils:I "
            + "PonyachPostFragment:I "
            + "PonyachBoardPostImage:W "
            + "PonyachPostRefSpan:I "
            + "PonyachPostTreeDialog:I "
            + "PonyachExternalStorageCache:I "
            + "PonyachReaderApplication:I";
    private Context context;

    public HockeyAppReporter(Context context) { this.context = context; }

    /**
     * Sends three UTF-8 form fields: raw, userID and description. A failure throws
     * ReportSenderException, so the report is kept and sent again later.
     */
    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException {
        String description = createCrashLog(errorContent);
        String data = createCrashData(errorContent);
        // For form key K the URL is BASE_URL + K + "/crashes".
        String apiUrl = BASE_URL + ACRA.getConfig().formKey() + CRASHES_PATH;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(apiUrl);
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("raw", data));
            parameters.add(new BasicNameValuePair("userID", errorContent.get(ReportField.INSTALLATION_ID)));
            parameters.add(new BasicNameValuePair("description", description));
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            httpClient.execute(httpPost);
        } catch (Exception e) {
            throw new ReportSenderException("Error sending crash report", e);
        }
    }

    private String createCrashLog(CrashReportData errorContent) {
        StringBuilder log = new StringBuilder();
        double max_mem, heap_mem, free_mem;
        // Each figure is a long divided in integer arithmetic before it becomes a double, so it is
        // rounded down to whole megabytes: 100663296 bytes gives 96.0, and 1.5 MB gives 1.0.
        max_mem = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        heap_mem = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        free_mem = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        log.append("HeapSize : " + heap_mem + "MB.\t");
        log.append("MaxMem = " + max_mem + "MB.\t");
        log.append("FreeMem = " + free_mem + "MB.\t");
        log.append("\n");
        SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Preference values and logs go into the report only when this flag is set; otherwise the
        // description ends with "acra.syslog disabled".
        boolean includeSyslog = prefsPrivate.getBoolean("acra.syslog.enable", false);
        if (includeSyslog) {
            log.append("PrefsInfo:");
            Map<String,?> keys = prefsPrivate.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                log.append(entry.getKey() + " = " + entry.getValue() + "\n");
            }
            log.append("\n");
            try {
                // -d dumps the buffer and exits instead of following it, and -t 200 keeps only the
                // last 200 lines, so the read loop below ends.
                Process logcat = Runtime.getRuntime().exec(
                        "logcat -d -t 200 " + LOGCAT_FILTER + " *:S");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(logcat.getInputStream()));

                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line + "\n");
                }
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            log.append("Logcat Ended\n");
            return log.toString();
        }
        return log.toString() + "acra.syslog disabled";
    }

    private String createCrashData(CrashReportData errorContent) {
        // The date is taken when the report is built, not read from the crash data.
        Date now = new Date();
        String package_name = "Package: " + errorContent.get(ReportField.PACKAGE_NAME) + "\n";
        String version = "Version: " + errorContent.get(ReportField.APP_VERSION_CODE) + "\n";
        String android = "Android: " + errorContent.get(ReportField.ANDROID_VERSION) + "\n";
        String manufacturer = "Manufacturer: " + Build.MANUFACTURER + "\n";
        String model = "Model: " + errorContent.get(ReportField.PHONE_MODEL) + "\n";
        String date = "Date: " + now + "\n";
        // Header lines, then a blank line, then the stack trace.
        return package_name + version + android + manufacturer + model + date + "\n"
                + errorContent.get(ReportField.STACK_TRACE) + "\n";
    }

}
