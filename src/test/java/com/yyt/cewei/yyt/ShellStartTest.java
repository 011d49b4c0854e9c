/*
 * Robolectric tests of launch and page setup. Without stored consent a dialog blocks the WebView:
 * accepting stores the privacy version and builds the WebView, while declining finishes the
 * activity. A trusted page gets a flag script at page start and an injection script carrying
 * sessionToken at page finish, and its "ready" result enables the bridge. Messages with another
 * session and pages from other origins get nothing. Startup reports count only when they match the
 * current navigationId.
 */
package com.yyt.cewei.yyt;

import static com.yyt.cewei.yyt.Shell.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebMessage;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.bridge.DebugLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Test
    public void firstStartAsksConsentAndAcceptingLoadsTheProductionOrigin() {
        // setup() runs create through resume before consent exists, so only the dialog is shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Shell.dialog().isShowing());
        assertNull(activity.webView);

        Shell.click(Shell.POSITIVE);

        // Accepting stores the privacy version before the WebView is created, and the WebView is
        // then created asynchronously.
        assertEquals("2026-10-13", Shell.context().getSharedPreferences("privacy", 0).getString("version", null));
        Shell.await(() -> activity.webView != null);
        assertEquals("https://app.alpha-site.example", activity.webView.getUrl());
    }

    @Test
    public void laterStartSkipsTheDialog() {
        Shell shell = Shell.start();
        assertNull(Shell.dialog());
        assertNotNull(shell.activity.webView);
    }

    @Test
    public void decliningFinishes() {
        // Declining finishes the activity before its file store is set up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shell.click(Shell.NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(activity.files);
    }

    @Test
    public void trustedPageGetsTheBridgeAndUnknownActionsAreUnsupported() throws Exception {
        Shell shell = Shell.start();
        String url = shell.activity.webView.getUrl();
        shell.client().onPageStarted(shell.activity.webView, url, null);
        assertEquals("window.__YYTNativeShell=true;", shell.lastScript());
        shell.client().onPageFinished(shell.activity.webView, url);
        assertTrue(shell.lastScript().contains("return 'ready'"));
        assertTrue(shell.lastScript().contains(shell.activity.sessionToken));
        // evaluateJavascript results come back JSON-encoded, so the string ready arrives wrapped
        // in quotes.
        shadowOf(shell.activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready\"");
        Shell.idle();

        JSONObject reply = shell.call("1", "no.such.action", null);

        assertFalse(reply.getBoolean("success"));
        assertEquals("UNSUPPORTED", reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void messageOfAnotherSessionIsDropped() throws Exception {
        Shell shell = Shell.ready();
        String before = shell.lastScript();
        // The session "old" does not match sessionToken, so no reply script is evaluated at all,
        // not even an UNSUPPORTED error.
        shell.postRaw(json("id", "2", "action", "no.such.action", "session", "old").toString());
        assertEquals(before, shell.lastScript());
    }

    @Test
    public void untrustedPageGetsNoBridge() {
        Shell shell = Shell.start();
        String url = "https://elsewhere.example/page";
        shell.client().onPageStarted(shell.activity.webView, url, null);
        shell.client().onPageFinished(shell.activity.webView, url);
        assertNull(shell.lastScript());
        assertTrue(shadowOf(shell.activity.webView).getCreatedPorts().isEmpty());
    }

    @Test
    public void startupReportOfThisNavigationMarksTheUiReady() throws Exception {
        Shell shell = Shell.ready();
        // The second end of the second created port pair acts as the page's startup channel.
        RoboWebMessagePort startup = shadowOf(shell.activity.webView).getCreatedPorts().get(1)[1];
        // A report naming another navigation is ignored; only the current navigationId sets
        // uiReady and the debug states.
        startup.postMessage(new WebMessage(json("navigation", "earlier", "status", "ok").toString()));
        Shell.idle();
        assertFalse(shell.activity.startupReported);
        startup.postMessage(new WebMessage(json("navigation", shell.activity.navigationId, "status", "rendered").toString()));
        Shell.idle();
        assertTrue(shell.activity.uiReady);
        assertEquals("reported", DebugLog.bridgeState);
        assertEquals("rendered", DebugLog.nativeStatus);
    }

    @Test
    public void systemBarsPadTheShell() {
        MainActivity activity = Shell.start().activity;
        // A top status inset of 40 and a bottom navigation inset of 30 become the root view's
        // padding.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.rootView, insets);
        assertEquals(40, activity.rootView.getPaddingTop());
        assertEquals(30, activity.rootView.getPaddingBottom());
    }
}
