package com.yyt.cewei.yyt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts the shell as the app does, plays the WebView engine and the page, reads the replies. */
public final class Shell {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private Shell(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Drives an activity that is already running. */
    public static Shell attach(MainActivity activity) {
        return new Shell(activity);
    }

    private Shell(MainActivity activity) {
        this.controller = null;
        this.activity = activity;
    }

    /** Launches MainActivity; with consent given earlier, so no privacy dialog shows. */
    public static Shell start() {
        consent();
        resetFileProvider();
        Shell shell = new Shell(Robolectric.buildActivity(MainActivity.class).setup());
        shell.awaitWebView();
        return shell;
    }

    /** Launches MainActivity, plays the page and hands it the bridge. */
    public static Shell ready() {
        Shell shell = start();
        shell.playPage(shell.activity.webView.getUrl());
        return shell;
    }

    /** Forgets FileProvider's roots, which it keeps across tests although each test has a new data dir. */
    private static void resetFileProvider() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void consent() {
        context().getSharedPreferences("privacy", 0).edit().putString("version", "2026-10-13").commit();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until condition holds, giving background threads time (at most 15 s). */
    public static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    public void awaitWebView() {
        await(() -> activity.webView != null);
    }

    public WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    public String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Plays the engine loading url, and the page answering the bridge probe with "ready". */
    public void playPage(String url) {
        WebView view = activity.webView;
        client().onPageStarted(view, url, null);
        client().onPageFinished(view, url);
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready\"");
        idle();
    }

    /** Posts a raw message on the page's end of the bridge port. */
    public void postRaw(String message) {
        shadowOf(activity.webView).getCreatedPorts().get(0)[1].postMessage(new WebMessage(message));
        idle();
    }

    /** Posts a bridge request of this page's session. */
    public void post(String id, String action, JSONObject params) {
        try {
            postRaw(new JSONObject().put("id", id).put("action", action).put("params", params == null ? new JSONObject() : params)
                .put("session", activity.sessionToken).toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The reply the page received for id, waiting for background work. */
    public JSONObject reply(String id) {
        String marker = "\"id\":\"" + id + "\"";
        await(() -> lastScript() != null && lastScript().startsWith("window.__YYTNativeReceive") && lastScript().contains(marker));
        return payload(lastScript());
    }

    /** Posts a request and returns the reply. */
    public JSONObject call(String id, String action, JSONObject params) {
        post(id, action, params);
        return reply(id);
    }

    public static JSONObject payload(String script) {
        try {
            return new JSONObject(script.substring(script.lastIndexOf('(') + 1, script.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    /** The error message of a reply. */
    public static String message(JSONObject reply) {
        return reply.optJSONObject("error").optString("message");
    }

    /** The error code of a reply, or null for a success. */
    public static String code(JSONObject reply) {
        JSONObject error = reply.optJSONObject("error");
        return error == null ? null : error.optString("code");
    }

    public static JSONObject data(JSONObject reply) {
        if (!reply.optBoolean("success")) throw new AssertionError(reply.toString());
        return reply.optJSONObject("data");
    }

    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(text, e);
        }
    }

    public static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
            return json;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The intent of the next activity the shell started for a result. */
    public Intent nextForResult() {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next == null) throw new AssertionError("no activity started for a result");
        return next.intent;
    }

    /** Answers the next activity started for a result, as that activity would. */
    public Intent answer(int resultCode, Intent data) {
        Intent request = nextForResult();
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
        return request;
    }

    /** Answers the next permission request as the system would: granted or denied, all of it. */
    public String[] answerPermissions(boolean granted) {
        Intent request = nextForResult();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (granted) grant(names);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, granted ? 0 : -1);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        return names;
    }

    public static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    public static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    public static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}
