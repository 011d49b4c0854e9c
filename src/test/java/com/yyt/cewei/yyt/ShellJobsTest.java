/*
 * Robolectric tests drive MainActivity through the Shell helper. They call bridge actions, invoke
 * the WebViewClient callbacks and the shadowed network callback directly, and then check the error
 * view, dialogs, started intents, preferences, cookies and the WebView in use. Helpers build fake
 * requests, errors and validated network capabilities, and find error-page buttons by their label.
 * When an action replaces the WebView, the reply is read from the old instance's last evaluated
 * script, because the new instance never receives it. Network tests call Shell.idle or Shell.await
 * after each callback so that posted work has run before the asserts.
 */
package com.yyt.cewei.yyt;

import static com.yyt.cewei.yyt.Shell.code;
import static com.yyt.cewei.yyt.Shell.data;
import static com.yyt.cewei.yyt.Shell.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.bridge.ConfigResultCallback;
import app.bridge.PendingSelection;
import app.bridge.SelectionKind;
import app.wecom.share.WebMessageSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Only the URL and the main-frame flag vary. The method is always GET, with no redirect, a
     * user gesture and null headers, so the tests differ only in the two inputs that decide
     * whether an error or link concerns the page itself.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * The description is "error " plus the code, so a call with -2 gives "error -2".
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    /**
     * Searches only the direct children of errorView and compares the label with contentEquals
     * against the button's CharSequence text. It returns null when no button matches, which the
     * tests use to assert that a button is hidden.
     */
    private static Button button(MainActivity activity, String label) {
        for (int i = 0; i < activity.errorView.getChildCount(); i++) {
            View child = activity.errorView.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) return (Button) child;
        }
        return null;
    }

    /**
     * Consent is granted and the active network info is cleared before the activity is built, so
     * create through resume runs with no network and no WebView gets created.
     */
    private static MainActivity startOffline() {
        Shell.consent();
        shadowOf(Shell.context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean errorShown(MainActivity activity) {
        return activity.errorView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void reloadOfflineAndTheLogDialog() throws Exception {
        Shell shell = Shell.ready();
        WebView page = shell.activity.webView;
        // app.reload replies with empty data and reloads the existing WebView exactly once,
        // recording "reload" as the navigation reason.
        assertTrue(data(shell.call("r", "app.reload", null)).length() == 0);
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals("reload", shell.activity.navigationReason);

        // app.offline switches to the error view, whose first child is the no-network message
        // text.
        shell.call("o", "app.offline", null);
        assertTrue(errorShown(shell.activity));
        assertEquals("网络连接不可用，请检查网络后重试", ((TextView) shell.activity.errorView.getChildAt(0)).getText().toString());

        // Pressing the positive button of the log dialog copies the log to the clipboard. The
        // copied text carries a status line built from DebugLog.navigationCount, so the check
        // follows however many navigations ran, and it also carries the earlier app.offline
        // request entry.
        shell.call("l", "app.showLog", null);
        assertEquals("查看日志", shadowOf(Shell.dialog()).getTitle().toString());
        Shell.click(Shell.POSITIVE);
        String copied = shell.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("仅保存本次进程日志"));
        assertTrue(copied.contains("\nstartup=waiting nav=" + app.bridge.DebugLog.navigationCount + " app=3.0.2 os=Android-"));
        assertTrue(copied.contains("bridge.request action=app.offline"));
    }

    @Test
    public void clearDataWipesLocalDataAndRebuildsTheWebViewOrIsCancelled() throws Exception {
        Shell shell = Shell.ready();
        MainActivity activity = shell.activity;
        // Declining the confirmation dialog answers the pending request with USER_CANCELLED and
        // leaves the data untouched.
        shell.post("no", "app.clearData", null);
        Shell.click(Shell.NEGATIVE);
        assertEquals("USER_CANCELLED", code(shell.reply("no")));

        // Seeds one file in the shared dir, one preference and one cookie, so that each kind of
        // local data can be checked after the wipe.
        File media = new File(activity.files.sharedDir, "draft.jpg");
        Files.write(media.toPath(), new byte[]{1});
        activity.getSharedPreferences("calendar.events", 0).edit().putLong("k", 1).commit();
        CookieManager.getInstance().setCookie("https://app.alpha-site.example", "sid=1");
        WebView old = activity.webView;
        shell.post("yes", "app.clearData", null);
        Shell.click(Shell.POSITIVE);

        // The success reply arrives on the old WebView, because clearing destroys that instance
        // and builds a new one that loads the production origin.
        assertTrue(Shell.payload(shadowOf(old).getLastEvaluatedJavascript()).getJSONObject("data").getBoolean("cleared"));
        assertFalse(media.exists());
        assertTrue(activity.getSharedPreferences("calendar.events", 0).getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://app.alpha-site.example"));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotSame(old, activity.webView);
        assertEquals("https://app.alpha-site.example", activity.webView.getUrl());
    }

    /**
     * The activity starts offline, so no WebView exists when the error page's clear-data button is
     * used, yet confirming still wipes the preferences and builds a WebView.
     */
    @Test
    public void clearDataFromTheOfflineErrorPageBuildsAWebView() {
        MainActivity activity = startOffline();
        activity.getSharedPreferences("calendar.events", 0).edit().putLong("k", 1).commit();
        button(activity, "清除数据").performClick();
        Shell.click(Shell.POSITIVE);
        assertTrue(activity.getSharedPreferences("calendar.events", 0).getAll().isEmpty());
        assertEquals("https://app.alpha-site.example", activity.webView.getUrl());
    }

    @Test
    public void switchEnvironmentLoadsTheTestOriginAndKeepsIt() throws Exception {
        Shell shell = Shell.ready();
        // Only known environment names are accepted; "staging" is rejected with INVALID_ARGUMENT
        // before anything changes.
        assertEquals("INVALID_ARGUMENT", code(shell.call("bad", "app.switchEnvironment", json("environment", "staging"))));
        WebView old = shell.activity.webView;
        shell.post("t", "app.switchEnvironment", json("environment", "test"));
        assertEquals("test", Shell.payload(shadowOf(old).getLastEvaluatedJavascript()).getJSONObject("data").getString("environment"));
        assertEquals("https://tapp.beta-site.example", shell.activity.webView.getUrl());

        // Destroying this activity and starting a fresh one still loads the test origin, which
        // shows that the chosen environment outlives the activity.
        shell.controller.pause().stop().destroy();
        assertEquals("https://tapp.beta-site.example", Shell.start().activity.webView.getUrl());
    }

    @Test
    public void mainFrameErrorsShowTheErrorPageAndItsButtonsWork() throws Exception {
        Shell shell = Shell.ready();
        MainActivity activity = shell.activity;
        String url = activity.webView.getUrl();
        // A failure of a subresource (not the main frame) leaves the page visible.
        shell.client().onReceivedError(activity.webView, request(url + "/app.js", false), error(-2));
        assertFalse(errorShown(activity));
        // An HTTP 502 on the main frame shows the error page. The WebView update button stays
        // absent in this bridge mode.
        shell.client().onReceivedHttpError(activity.webView, request(url, true), new WebResourceResponse("text/html", "utf-8", 502, "Bad", null, null));
        assertTrue(errorShown(activity));
        assertEquals("页面加载失败，请稍后重试", ((TextView) activity.errorView.getChildAt(0)).getText().toString());
        assertNull(button(activity, "更新 WebView"));

        // A second main-frame error re-renders the page. Its buttons then reload once, open the
        // failed URL in an outside activity, and open the log and clear-data dialogs.
        shell.client().onReceivedError(activity.webView, request(url, true), error(-6));
        button(activity, "重试").performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        button(activity, "在浏览器打开").performClick();
        assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        button(activity, "查看日志").performClick();
        assertEquals("查看日志", shadowOf(Shell.dialog()).getTitle().toString());
        button(activity, "清除数据").performClick();
        assertEquals("清除数据", shadowOf(Shell.dialog()).getTitle().toString());

        // Registers a resolver for the store intent and forces the UNSUPPORTED bridge mode. The
        // re-rendered error page then offers the WebView update button, which starts that store
        // intent.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        activity.bridgeMode = WebMessageSupport.UNSUPPORTED;
        activity.showErrorPage(url, false);
        button(activity, "更新 WebView").performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void sslErrorsRendererExitAndLinks() {
        Shell shell = Shell.ready();
        MainActivity activity = shell.activity;
        WebView page = activity.webView;
        boolean[] cancelled = {false};
        // The handler only records cancel, so the test can see that every SSL error is refused
        // whether or not the error page appears.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        SslCertificate certificate = new SslCertificate("a", "b", "c", "d");
        // A certificate error on a subresource URL is cancelled without showing the error page,
        // while the same error on the page's own URL shows it.
        shell.client().onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://img.alpha-site.example/x.png"));
        assertTrue(cancelled[0]);
        assertFalse(errorShown(activity));
        shell.client().onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, page.getUrl()));
        assertTrue(errorShown(activity));

        assertFalse(shell.client().shouldOverrideUrlLoading(page, request("https://app.alpha-site.example/next", true)));
        assertTrue(shell.client().shouldOverrideUrlLoading(page, request("intent://scan#Intent;end", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shell.client().shouldOverrideUrlLoading(page, request("https://elsewhere.example/ad", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shell.client().shouldOverrideUrlLoading(page, request("https://elsewhere.example/doc", true)));
        assertEquals("https://elsewhere.example/doc", shadowOf(activity).getNextStartedActivity().getDataString());

        // After a renderer crash the activity drops and destroys the WebView and shows the error
        // page. The retry button then builds a new WebView at the old URL.
        shell.client().onRenderProcessGone(page, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        assertNull(activity.webView);
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertTrue(errorShown(activity));
        button(activity, "重试").performClick();
        assertEquals(page.getUrl(), activity.webView.getUrl());
    }

    /**
     * Both INTERNET and VALIDATED are set, which matches a usable network in the tests that
     * follow.
     */
    private static NetworkCapabilities validated() {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return capabilities;
    }

    /**
     * Takes the first registered callback. This throws NoSuchElementException if the activity
     * registered none.
     */
    private static ConnectivityManager.NetworkCallback callback(MainActivity activity) {
        return shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void losingEveryNetworkAndGettingOneBackReloadsOnce() throws Exception {
        Shell shell = Shell.ready();
        MainActivity activity = shell.activity;
        String url = activity.webView.getUrl();
        // The activity tracks its known networks; losing the one it holds leaves networkAvailable
        // false.
        Network network = activity.availableNetworks.iterator().next();
        callback(activity).onLost(network);
        Shell.idle();
        assertFalse(activity.networkAvailable);
        // A main-frame failure on /next while offline is what the later reconnect is expected to
        // retry.
        shell.client().onReceivedError(activity.webView, request(url + "/next", true), error(-2));

        // A new validated network (id 7) loads the failed /next URL again and sends a
        // network.online event to the page.
        callback(activity).onCapabilitiesChanged(ShadowNetwork.newInstance(7), validated());
        Shell.idle();
        assertEquals(url + "/next", activity.webView.getUrl());
        JSONObject online = Shell.payload(shell.lastScript());
        assertEquals("network.online", online.getString("event"));

        // After losing network 7, a normal load of the base URL succeeds. Network 8 coming back
        // must not reload /next again, so each failure is retried only once.
        callback(activity).onLost(ShadowNetwork.newInstance(7));
        activity.webView.loadUrl(url);
        callback(activity).onCapabilitiesChanged(ShadowNetwork.newInstance(8), validated());
        Shell.idle();
        assertEquals(url, activity.webView.getUrl());
    }

    @Test
    public void startWithoutNetworkRequestsTheConfigWhenOneComes() {
        MainActivity activity = startOffline();
        assertTrue(errorShown(activity));
        assertNull(activity.webView);

        // With no WebView at start, the first validated network sets configFromReconnect. The
        // WebView then appears asynchronously at the production origin.
        callback(activity).onCapabilitiesChanged(ShadowNetwork.newInstance(3), validated());
        Shell.idle();
        assertTrue(activity.configFromReconnect);
        Shell.await(() -> activity.webView != null);
        assertEquals("https://app.alpha-site.example", activity.webView.getUrl());
    }

    /**
     * Writes a temporary config file with appVersionId 2 and two environments: production on the
     * given origin with alwaysShowLog false, and test on the test origin with alwaysShowLog true.
     */
    private static Path config(String production) throws Exception {
        Path file = Files.createTempFile("config", ".json");
        Files.writeString(file, json("appVersionId", 2,
            "production", json("environment", "production", "webOrigin", production, "alwaysShowLog", false),
            "test", json("environment", "test", "webOrigin", "https://tapp.beta-site.example", "alwaysShowLog", true)).toString());
        return file;
    }

    @Test
    public void remoteConfigIsLoadedCachedAndReadBackAndAFailingServerLeavesTheFallback() throws Exception {
        Path media = Files.createTempDirectory("media");
        // A server given a null config fails the /app/config request, so the activity loads the
        // built-in fallback origin and usingFallbackConfig stays set until a successful result
        // arrives.
        try (StandinServer failing = StandinServer.start(null, media)) {
            MainActivity fallback = Shell.start().activity;
            assertEquals("https://app.alpha-site.example", fallback.webView.getUrl());
            assertTrue(failing.requests.contains("/app/config"));
            // Invoking ConfigResultCallback with true on the fallback activity clears
            // usingFallbackConfig.
            new ConfigResultCallback(Set.of(), fallback).invoke(true);
            Shell.idle();
            assertFalse(fallback.usingFallbackConfig);
        }
        // With a valid config served, the WebView moves to the served origin asynchronously.
        try (StandinServer server = StandinServer.start(config("https://next.alpha-site.example"), media)) {
            Shell first = Shell.start();
            Shell.await(() -> "https://next.alpha-site.example".equals(first.activity.webView.getUrl()));
            assertFalse(first.activity.usingFallbackConfig);
        }
        // The server is closed here, yet a new start still loads the served origin, so the fetched
        // config must have been cached on disk.
        assertEquals("https://next.alpha-site.example", Shell.start().activity.webView.getUrl());
    }

    @Test
    public void reconnectWithTheFallbackConfigFetchesItAgainAndRebuildsOnANewOrigin() throws Exception {
        Shell shell = Shell.ready();
        MainActivity activity = shell.activity;
        assertTrue(activity.usingFallbackConfig);
        WebView old = activity.webView;
        try (StandinServer server = StandinServer.start(config("https://moved.alpha-site.example"), Files.createTempDirectory("m"))) {
            // Losing the held network and getting a validated one back while on the fallback
            // config fetches the config again. The WebView is rebuilt on the new origin, and the
            // test waits for a different instance.
            callback(activity).onLost(activity.availableNetworks.iterator().next());
            callback(activity).onCapabilitiesChanged(ShadowNetwork.newInstance(9), validated());
            Shell.await(() -> activity.webView != old);
        }
        assertFalse(activity.usingFallbackConfig);
        assertEquals("https://moved.alpha-site.example", activity.webView.getUrl());
    }

    @Test
    public void portInjectionThatIsStaleOrFailsLeavesNoBridge() throws Exception {
        Shell shell = Shell.start();
        MainActivity activity = shell.activity;
        String url = activity.webView.getUrl();
        // Keeps the result callback of the first injection, then starts the page again so that
        // this callback belongs to an earlier page load.
        shell.client().onPageStarted(activity.webView, url, null);
        shell.client().onPageFinished(activity.webView, url);
        android.webkit.ValueCallback<String> stale = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        shell.client().onPageStarted(activity.webView, url, null);
        activity.pendingSelection = new PendingSelection("x", SelectionKind.FILE);
        // Delivering "ready" to the stale callback clears the pending selection and evaluates
        // nothing after the flag script of the new page start.
        stale.onReceiveValue("\"ready\"");
        assertNull(activity.pendingSelection);
        assertEquals("window.__YYTNativeShell=true;", shell.lastScript());

        shell.client().onPageFinished(activity.webView, url);
        // A "null" injection result keeps no message ports, closes the first port of the third
        // created pair and logs a failed injection as the second-to-last entry.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.messagePorts.isEmpty());
        assertTrue(shadowOf(activity.webView).getCreatedPorts().get(2)[0].isClosed());
        assertTrue(app.bridge.DebugLog.entries.get(app.bridge.DebugLog.entries.size() - 2).toString().endsWith("bridge.port.inject result=failed"));
    }
}
