/*
 * Builds a plain-text report about the device, the app install and the organization setup,
 * encrypts it, and sends it through a mail proxy on a background thread. sendConfigReport first
 * asks AsyncDatabase for a count. Only inside that callback does it call buildConfigReport, so the
 * report always carries the fetched number. buildConfigReport writes one "KEY:value" line per item
 * and passes the text to uploadReport. uploadReport runs the UTF-8 bytes through
 * Crypto.aes128Default, Base64-encodes the result, wraps it with MailBuilder.buildSupportMailJson
 * and submits a MailProxyTask. Every failure is logged rather than thrown.
 */
package com.jalmeno.kokotime_recorder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;

import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Crypto;
import com.jalmeno.kokotime_recorder.util.MailBuilder;
import com.jalmeno.kokotime_recorder.util.MailProxyTask;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConfigReporter {
    private static final String TAG = "a";

    /**
     * Looks up this app's own package and returns its versionName. If the lookup throws
     * NameNotFoundException, the exception is logged and the empty string it was initialised with
     * is returned.
     */
    public static String getPackageVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtil.logException(e);
        }
        return versionName;
    }

    /**
     * The order of the appends fixes the report layout. The first line has no prefix and each
     * later line starts with a newline, so the text is newline-separated "KEY:value" records. Any
     * exception while gathering the values or uploading is caught here. The partial buffer is then
     * logged and the method returns without sending.
     */
    private void buildConfigReport(Context context, String uuid, String organizationName, String usbReaderName, long lastUpdated, int totalNumber) {
        AppUtil.logDebug(TAG, "snedConfigReport2exampleco");
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("BOARD:" + android.os.Build.BOARD);
            sb.append("\nBOOTLOADER:" + android.os.Build.BOOTLOADER);
            sb.append("\nBRAND:" + android.os.Build.BRAND);
            sb.append("\nCPU_ABI:" + android.os.Build.CPU_ABI);
            sb.append("\nCPU_ABI2:" + android.os.Build.CPU_ABI2);
            sb.append("\nDEVICE:" + android.os.Build.DEVICE);
            sb.append("\nDISPLAY:" + android.os.Build.DISPLAY);
            sb.append("\nFINGERPRINT:" + android.os.Build.FINGERPRINT);
            sb.append("\nHARDWARE:" + android.os.Build.HARDWARE);
            sb.append("\nHOST:" + android.os.Build.HOST);
            sb.append("\nID:" + android.os.Build.ID);
            sb.append("\nMANUFACTURER:" + android.os.Build.MANUFACTURER);
            sb.append("\nMODEL:" + android.os.Build.MODEL);
            sb.append("\nPRODUCT:" + android.os.Build.PRODUCT);
            sb.append("\nTAGS:" + android.os.Build.TAGS);
            sb.append("\nTIME:" + android.os.Build.TIME);
            sb.append("\nTYPE:" + android.os.Build.TYPE);
            sb.append("\nUNKNOWN:" + android.os.Build.UNKNOWN);
            sb.append("\nUSER:" + android.os.Build.USER);
            sb.append("\nVERSION.CODENAME:" + android.os.Build.VERSION.CODENAME);
            sb.append("\nVERSION.INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL);
            sb.append("\nVERSION.RELEASE:" + android.os.Build.VERSION.RELEASE);
            sb.append("\nVERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT);
            sb.append("\nDEVICE.NUMBER:" + AppUtil.getDeviceId(context));

            sb.append("\nUUID:" + uuid);
            sb.append("\nOrganization.NAME:" + organizationName);

            // A missing reader is reported with the literal value NONE, so the key is present in
            // every report.
            if (usbReaderName != null) {
                sb.append("\nUSB.CARDREADER:" + usbReaderName);
            } else {
                sb.append("\nUSB.CARDREADER:NONE");
            }

            // Only accounts of type com.google are listed, each name followed by a space. Two
            // accounts give "a@x b@y " with a trailing space, and none gives an empty ACCOUNT
            // value.
            AccountManager manager = AccountManager.get(context);
            String accounts = "";
            for (Account account : manager.getAccounts()) {
                if (account.type.equals("com.google")) {
                    accounts += account.name + " ";
                }
            }

            sb.append("\nACCOUNT:" + accounts);
            sb.append("\nEMPLOYEE.COUNT:" + totalNumber);
            sb.append("\nAPP.VERSION:" + getPackageVersionName(context));
            sb.append("\nAPP.UPDATED:" + lastUpdated);
            Resources resource = context.getResources();
            Configuration config = resource.getConfiguration();
            Locale locale = config.locale;
            sb.append("\nCOUNTRY:" + locale.getCountry());
            sb.append("\nLANGUAGE:" + locale.getLanguage());

            sb.append("\nBATTERY:" + MainService.getDebugInfo());

            // Reached only when every value above was gathered without an exception.
            uploadReport(sb.toString());
        } catch (Exception e) {
            AppUtil.logDebug(TAG, "Exception@snedConfigReport2exampleco:" + sb.toString());
            AppUtil.logException(e);
        }
    }

    /**
     * If getBytes("UTF-8") throws, encodedText stays null and nothing is sent.
     */
    private void uploadReport(final String clearText) {
        byte[] encodedText = null;
        try {
            encodedText = Crypto.aes128Default(clearText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AppUtil.logException(e);
        }
        if (encodedText != null) {
            // NO_WRAP keeps the Base64 text on one line, so it goes into the JSON string with no
            // embedded newlines.
            String postString = MailBuilder.buildSupportMailJson(Base64.encodeToString(encodedText, Base64.NO_WRAP));
            // Each upload gets its own one-thread pool. The callback shuts it down once the proxy
            // reports a response or an exception, which lets that thread end.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(
                    new MailProxyTask(postString, new MailProxyTask.MailResponseCallback() {
                        @Override
                        public void onResponse(Exception e, String response) {
                            executor.shutdown();
                        }
                    })
            );
        }
    }

    /**
     * Returns at once. The report is built only when AsyncDatabase delivers the count, which
     * becomes EMPLOYEE.COUNT.
     */
    public void sendConfigReport(final Context context, final String uuid, final String organizationName, final String usbReaderName, final long lastUpdated) {
        AsyncDatabase.getInstance().fetchCount(new AsyncDatabase.IntCallback() {
            @Override
            public void onResult(int totalNumber) {
                buildConfigReport(context, uuid, organizationName, usbReaderName, lastUpdated, totalNumber);
            }
        });
    }
}
