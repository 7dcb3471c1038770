/*
 * Runs the app against external stubs and prints what happens, asserting only that things show up.
 * It starts MainActivity, waits for its WebView to load and for every domain and ip to be tested,
 * then prints the lists, the stored server and the loaded url. It then sends a push broadcast,
 * prints the notification it produced, taps it and prints what the started activity loads.
 */
package com.application.yongbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.application.yongbao.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start example (README): the host's part. Network settings point at stubs/api_server.py. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * setup drives the activity through onCreate, so the version fetch starts here; waitFor then
     * polls until the WebView has loaded a url.
     */
    private static String open(Intent intent) throws Exception {
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.webView);
        AppTest.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void run() throws Exception {
        // Routes https traffic through the local stub proxy, on the port given by the "port"
        // property or 8443, and trusts the stub's certificate store.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", System.getProperty("port", "8443"));
        System.setProperty("javax.net.ssl.trustStore", "target/stub/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Context context = RuntimeEnvironment.getApplication();
        String loaded = open(new Intent(context, MainActivity.class));
        // Waits until each domain and ip has landed in either the reachable or the failed list.
        AppTest.waitFor(() -> Utility.getUrlInfoList().size() + Utility.getFailUrlList().size() == Utility.getDomainList().size() + Utility.getIpList().size());
        System.out.println("domains: " + Utility.getDomainList() + "\nips: " + Utility.getIpList());
        Utility.getUrlInfoList().forEach(info -> System.out.println("reachable: " + info.getDomain()));
        Utility.getFailUrlList().forEach(info -> System.out.println("failed: " + info.getDomain()));
        System.out.println("API server: " + Utility.getApiServer(context) + "\nWebView: " + loaded);

        // Only the title, message and url properties that are set become extras, so the defaults
        // for missing ones can be tried.
        Intent push = new Intent("pushy.me");
        for (String key : new String[] {"title", "message", "url"}) {
            if (System.getProperty(key) != null) {
                push.putExtra(key, System.getProperty(key));
            }
        }
        context.sendBroadcast(push);
        // Idling the main looper delivers the broadcast, whose receiver posts the notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT)
                + " / " + shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("notificationUrl"));
        // Sending the tap's PendingIntent starts MainActivity, which getNextStartedActivity then
        // returns for open to load.
        shown.contentIntent.send();
        System.out.println("tap loads: " + open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }
}
