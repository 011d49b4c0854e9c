package com.yyt.cewei.yyt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandinServer;

/**
 * The start command (see README): runs the shell in Robolectric against the HTTPS stand-in, plays
 * the WebView engine and the page, posts each line of the file named by -Dmessages as a bridge
 * request, and prints what the app shows and every script it sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Last script printed, kept across printScripts calls so a script still current from an
     * earlier step is not printed again.
     */
    private String shown;

    @Test
    public void run() throws Exception {
        Path config = Files.createTempFile("config", ".json");
        Files.writeString(config, "{\"appVersionId\": 1,"
            + " \"production\": {\"environment\": \"production\", \"webOrigin\": \"https://app.alpha-site.example\", \"alwaysShowLog\": false},"
            + " \"test\": {\"environment\": \"test\", \"webOrigin\": \"https://tapp.beta-site.example\", \"alwaysShowLog\": true}}");
        String messages = System.getProperty("messages", "src/test/java/com/yyt/cewei/yyt/launch-messages.jsonl");
        List<String> lines = Files.readAllLines(Paths.get(messages));
        try (StandinServer server = StandinServer.start(config, Files.createTempDirectory("media"))) {
            // No consent is stored first, unlike Shell.start, so the latest dialog read next is
            // expected to be the privacy prompt.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog privacy = Shell.dialog();
            System.out.println("dialog: " + shadowOf(privacy).getTitle() + " / " + shadowOf(privacy).getMessage());
            Shell.click(Shell.POSITIVE);
            System.out.println("privacy accepted");
            Shell.await(() -> activity.webView != null && !activity.configLoading);
            System.out.println("config: " + server.requests + " -> webview loads " + activity.webView.getUrl());

            Shell page = Shell.attach(activity);
            String url = activity.webView.getUrl();
            // Robolectric loads no pages, so the client's callbacks are called directly; with no
            // marker, each printScripts only waits out 200 ms without a new script.
            page.client().onPageStarted(activity.webView, url, null);
            printScripts(page, null, 200);
            page.client().onPageFinished(activity.webView, url);
            printScripts(page, null, 200);
            shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready\"");
            System.out.println("page answered the probe: \"ready\" (" + activity.bridgeMode + " mode)");
            for (String line : lines) {
                if (line.isBlank()) continue;
                JSONObject request = new JSONObject(line);
                // Lines without a session get the activity's current token; a line that carries
                // one keeps it.
                if (!request.has("session")) request.put("session", activity.sessionToken);
                System.out.println("page posts: " + request);
                page.postRaw(request.toString());
                // The marker matches the id as JSONObject serialises it, with no spaces around the
                // colon.
                printScripts(page, "\"id\":\"" + request.getString("id") + "\"", 500);
            }
        }
    }

    /** Prints each new script sent to the page until the reply marked so has come (15 s at most) and none follows for a while. */
    private void printScripts(Shell page, String replyMarker, long quietMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long quietSince = start;
        boolean replied = replyMarker == null;
        // Runs while the reply is unseen within 15 s, or until quietMillis pass with no new
        // script; with a null marker replied starts true, so only the quiet spell counts.
        while (!replied && System.currentTimeMillis() - start < 15000 || System.currentTimeMillis() - quietSince < quietMillis) {
            Shell.idle();
            String script = page.activity.webView == null ? null : page.lastScript();
            if (script != null && !script.equals(shown)) {
                shown = script;
                System.out.println("script: " + script);
                quietSince = System.currentTimeMillis();
                replied |= script.contains(replyMarker == null ? "" : replyMarker);
            }
            Thread.sleep(20);
        }
    }
}
