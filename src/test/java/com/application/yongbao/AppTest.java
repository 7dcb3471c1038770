/*
 * Drives ApiManager, Utility and MainActivity through the same CustomCallBack the app uses, with a
 * local HttpServer standing in for every server. The network callback can be swapped per test to
 * fake one server answer, while the ApiCallback collects each verdict as text. Utility's lists are
 * static, so they are reset before each test. waitFor bridges the background request threads and
 * the main looper by polling and idling it until a condition holds.
 */
package com.application.yongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.application.yongbao.object.ApiResult;
import com.application.yongbao.util.ApiManager;
import com.application.yongbao.util.CustomCallBack;
import com.application.yongbao.util.Utility;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through the app's own wiring, against an in-process server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The same application context backs the default preferences, so a cookie or API server stored
     * in one test persists into later ones.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final CustomCallBack callBack = new CustomCallBack();
    /**
     * Each verdict as "isSuccess apiName message", e.g. "false keep_session 401".
     */
    private final List<String> results = new ArrayList<>();
    /**
     * The url of every network result in arrival order, filled only after answer has installed its
     * callback.
     */
    private final List<String> requested = new ArrayList<>();
    private HttpServer server;
    private String url;
    private ApiManager manager;

    @Before
    public void setUp() throws Exception {
        // /moved answers 302, /bad 500, others 200 with no body; keepSession sets a session cookie
        // and says "200" only when the request carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler serves every path; the port is chosen freely because the address is bound
        // with port 0.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            if (path.endsWith("/keepSession")) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=1; Path=/");
                // org.json accepts the unquoted key, so this parses as a JSON object; the status
                // is 200 only when the session cookie came back.
                body = ("{status:" + ("session=1".equals(exchange.getRequestHeaders().getFirst("Cookie")) ? 200 : 401) + "}").getBytes();
            }
            // A length of -1 tells HttpServer that no body follows, which makes NetworkManager's
            // JSON parse fail and leaves jsonObj null.
            exchange.sendResponseHeaders(path.equals("/moved") ? 302 : path.equals("/bad") ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // https (API_SERVER_1, the IP service) goes through this server, which tunnels nothing.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + server.getAddress().getPort());
        // The lists are static and keep results from earlier tests unless cleared; the ip list is
        // emptied so only a test's own domains are tested.
        Utility.getUrlInfoList().clear();
        Utility.getFailUrlList().clear();
        Utility.setIpList(List.of());
        callBack.setApiCallback((isSuccess, apiName, message) -> results.add(isSuccess + " " + apiName + " " + message));
        manager = new ApiManager(context, callBack);
        manager.setHandler(new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 seconds, idling the main looper each time so that
     * posted results are delivered; the final assert fails the test on timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Answers the first request, when it is apiName's, with this JSON, as its server would. */
    private void answer(String apiName, String json) throws JSONException {
        JSONObject reply = new JSONObject(json);
        // Every result is recorded and passed to the manager; only the first one, and only if it
        // is apiName's, is replaced by a 200 carrying the reply.
        callBack.setNetworkCallback(result -> {
            requested.add(result.getDomain());
            manager.onNetworkResult(requested.size() == 1 && result.getApiName().equals(apiName)
                    ? new ApiResult(apiName, 200, result.getDomain(), "1", reply) : result);
        });
    }

    @Test
    public void startLoadsFirstReachableDomainOrPushUrl() throws Exception {
        // Runs once without a push url and once with one, to show which of the two the WebView
        // loads.
        for (String notificationUrl : new String[] {"", "http://push.example/news"}) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(context, MainActivity.class).putExtra("notificationUrl", notificationUrl)).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            // A test round as a version fetch starts it, reported to the activity.
            callBack.setApiCallback(activity);
            Utility.setDomainList(List.of(url + "/ok"));
            // Clearing first matters on the second pass; the previous pass's reachable domain
            // would otherwise still head the list.
            Utility.testApiServer(manager, true);
            waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
            assertEquals(url + "/ok", Utility.getApiServer(activity));
            assertEquals(notificationUrl.isEmpty() ? url + "/ok" : notificationUrl, shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void versionDataIsStoredAndEveryDomainAndIpTested() throws Exception {
        // Two domains and one ip, so three test results are awaited below.
        answer("get_app_version", "{status:'200',domains:['" + url + "/ok','" + url + "/moved'],ips:['" + url + "/bad']}");
        manager.getVersion(true);
        waitFor(() -> Utility.getUrlInfoList().size() + Utility.getFailUrlList().size() == 3);
        assertEquals(List.of(url + "/ok", url + "/moved"), Utility.getDomainList());
        // 200 and 302 are both reachable, only the first is reported; 500 failed.
        assertEquals(url + "/bad", Utility.getFailUrlList().get(0).getDomain());
        // The requests finish on separate threads in any order, so the verdicts are sorted before
        // comparison.
        results.sort(null);
        assertEquals(List.of("false test_domain 500", "true get_app_version ", "true test_domain "), results);
    }

    @Test
    public void failedVersionFetchIsRetriedOnceThenReported() throws Exception {
        // A bad status first, then API_SERVER_1, unreachable.
        answer("get_app_version", "{status:'500'}");
        // With false, the test expects exactly one retry after the bad status and a single failure
        // verdict.
        manager.getVersion(false);
        waitFor(() -> !results.isEmpty());
        // The faked first answer plus one retry, which fails with -1 because the https proxy here
        // tunnels nothing.
        assertEquals(2, requested.size());
        assertEquals(List.of("false get_app_version -1"), results);
    }

    @Test
    public void keepSessionSendsTheSessionCookie() throws Exception {
        Utility.setApiServer(context, url);
        // The first call has no cookie stored yet, so the server answers 401 but sets the cookie,
        // which NetworkManager saves.
        manager.keepSession();
        waitFor(() -> results.size() == 1);
        // The second call sends the saved cookie and gets 200.
        manager.keepSession();
        waitFor(() -> results.size() == 2);
        assertEquals(List.of("false keep_session 401", "true keep_session "), results);
    }

    @Test
    public void ipInfoWithoutStatusIsSuccess() throws Exception {
        answer("get_ip_info", "{ip:'127.0.0.1'}");
        manager.getIpInfo();
        waitFor(() -> !results.isEmpty());
        // Only the one request is made, to the IP service, and a reply with no status field still
        // counts as a success.
        assertEquals(List.of("https://api.myip.com/"), requested);
        assertEquals(List.of("true get_ip_info "), results);
    }

    /** Title, text and the url that MainActivity gets on a tap, of each notification shown. */
    private List<String> push(Intent... pushes) {
        for (Intent push : pushes) {
            context.sendBroadcast(push);
        }
        // Idling delivers each broadcast to its receiver, which posts the notifications read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.extras.getString(Notification.EXTRA_TEXT) + " " + tap.getStringExtra("notificationUrl"));
        }
        // Sorting makes the result independent of the order the notification manager lists them
        // in.
        shown.sort(null);
        return shown;
    }

    @Test
    public void eachPushShowsANotificationThatOpensItsOwnUrl() {
        // Two pushes with the same title and text still give two notifications, each keeping its
        // own url.
        assertEquals(List.of("Hi News http://a.example", "Hi News http://b.example"),
                push(new Intent("pushy.me").putExtra("title", "Hi").putExtra("message", "News").putExtra("url", "http://a.example"),
                        new Intent("pushy.me").putExtra("title", "Hi").putExtra("message", "News").putExtra("url", "http://b.example")));
    }

    @Test
    public void pushWithoutExtrasShowsDefaults() {
        // A push with no extras still shows a notification; its default title and text are
        // expected and its url is null.
        assertEquals(List.of("v7 No Message! "), push(new Intent("pushy.me")));
    }
}
