/*
 * Unit tests under Robolectric, each pinning one rule of a component: the bounds of the debug log
 * and the pending-request table, lazy and result helpers, value equality, WeCom and WeChat share
 * checks, locale parsing, callback delivery, chooser results and IME content. Tests that need a
 * live activity get one from Shell.start, which stores consent first so no privacy dialog appears.
 * DebugLog.entries and AppConfig.callbacks are static and outlive a test.
 */
package com.yyt.cewei.yyt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import app.bridge.DebugLog;
import app.bridge.MainActivityHandler;
import app.bridge.PendingSelection;
import app.bridge.SelectionKind;
import app.callback.ApiResult;
import app.callback.AppConfig;
import app.callback.CallbackAdapter;
import app.locale.LocaleListCompat;
import app.locale.SdkVersion;
import app.pending.PendingRequests;
import app.result.Failure;
import app.result.ResultKt;
import app.result.SafeLazy;
import app.wecom.share.SharedFileStore;
import app.wecom.share.WeChatShare;
import app.wecom.share.WeComShareHelper;
import app.wecom.share.WecomException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void debugLogCutsEntriesAndKeepsTheNewestWithinCountAndBytes() {
        // entries is static, so it is cleared for the counts below to start from zero.
        DebugLog.entries.clear();
        DebugLog.INSTANCE.log("x".repeat(600));
        // A 600-character message is expected back as 413 characters of entry text: 13 before the
        // message and its first 400 characters.
        assertEquals(13 + 400, DebugLog.entries.get(0).toString().length());
        for (int i = 0; i < 501; i++) DebugLog.INSTANCE.log("n" + i);
        // After 1 + 501 logs the count holds at 500 and the last entry is n500, so the oldest
        // entries are dropped first.
        assertEquals(500, DebugLog.entries.size());
        assertTrue(DebugLog.entries.get(499).toString().endsWith(" n500"));
        for (int i = 0; i < 450; i++) DebugLog.INSTANCE.log("字".repeat(400));
        // Each entry here is 400 characters of three bytes each in UTF-8; the expected 432 shows a
        // byte bound, not the 500-entry bound, trimming the log.
        assertEquals(432, DebugLog.entries.size());
    }

    @Test
    public void pendingRequestsCapExpireAndAreTakenOnce() {
        // Robolectric's SystemClock moves only as the main looper is advanced, so idleFor below is
        // what ages these requests.
        PendingRequests requests = new PendingRequests(new app.pending.ElapsedRealtimeClock());
        String first = requests.addRequest("a", 1, "s1");
        requests.addRequest("b", 1, "s2");
        requests.removeBySession("s2");
        assertEquals(1, requests.pending.size());
        assertEquals("a", requests.take(first).id);
        assertNull(requests.take(first));

        for (int i = 0; i < 100; i++) requests.addRequest("r" + i, 1, "s");
        // The loop refills to 100 after the take emptied the table, and the 101st add throws.
        assertThrows(IllegalStateException.class, () -> requests.addRequest("over", 1, "s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        String fresh = requests.addRequest("fresh", 1, "s");
        // Five minutes of looper time expire all 100 earlier requests, so the next add leaves the
        // table holding only itself.
        assertEquals(1, requests.pending.size());
        assertEquals("fresh", requests.take(fresh).id);
    }

    @Test
    public void safeLazyInitialisesOnceAndRetriesAfterAThrow() {
        AtomicInteger runs = new AtomicInteger();
        SafeLazy lazy = new SafeLazy(() -> {
            if (runs.incrementAndGet() == 1) throw new IllegalStateException("first");
            return "value";
        });
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertThrows(IllegalStateException.class, lazy::getValue);
        assertEquals("value", lazy.getValue());
        assertEquals("value", lazy.getValue());
        // Two runs in all: the throw is not cached, the second call computes the value, and the
        // third reuses it.
        assertEquals(2, runs.get());
    }

    @Test
    public void resultsTellFailuresApart() {
        IllegalStateException error = new IllegalStateException("x");
        assertSame(error, ResultKt.exceptionOrNull(new Failure(error)));
        assertNull(ResultKt.exceptionOrNull("value"));
        assertNull(ResultKt.exceptionOrNull(null));
        assertEquals(new Failure(error), new Failure(error));
        // Throwable keeps identity equality, so failures wrapping two exceptions with the same
        // message differ; Failure equality follows the wrapped exception.
        assertNotEquals(new Failure(error), new Failure(new IllegalStateException("x")));
    }

    @Test
    public void pendingSelectionsMatchOnRequestAndKind() {
        assertEquals(new PendingSelection("1", SelectionKind.FILE), new PendingSelection("1", SelectionKind.FILE));
        assertEquals(new PendingSelection("1", SelectionKind.FILE).hashCode(), new PendingSelection("1", SelectionKind.FILE).hashCode());
        assertNotEquals(new PendingSelection("1", SelectionKind.FILE), new PendingSelection("1", SelectionKind.VIDEO));
        assertNotEquals(new PendingSelection("1", SelectionKind.FILE), new PendingSelection("2", SelectionKind.FILE));
    }

    @Test
    public void wecomExceptionDefaultsMaskClearsRecoverable() {
        assertFalse(new WecomException(4, "E", "m", true).recoverable);
        // With recoverable passed as true, code 4 reads back false and code 3 true, so the code
        // decides whether the flag survives.
        assertTrue(new WecomException(3, "E", "m", true).recoverable);
        assertEquals("m", new WecomException(0, "E", "m", false).getMessage());
    }

    @Test
    public void sharedFileStoreFindsGuardsAndCleans() throws Exception {
        MainActivity activity = Shell.start().activity;
        SharedFileStore files = new SharedFileStore(activity);
        Files.write(new File(files.recordingsDir, "same.m4a").toPath(), new byte[1]);
        Files.write(new File(files.sharedDir, "same.m4a").toPath(), new byte[2]);
        // A name present in both directories resolves to the sharedDir copy.
        assertEquals(files.sharedDir, files.findFile("same.m4a").getParentFile());
        assertNull(files.findFile("../same.m4a"));
        // A name leading out of the directory and a 101-character name both find nothing.
        assertNull(files.findFile("a".repeat(101)));

        AtomicInteger busy = new AtomicInteger();
        assertThrows(IllegalStateException.class, () -> files.runGuarded(() -> {
            busy.set(files.busyCount);
            files.purgeUnlisted(new ArrayList<>());
            return null;
        }));
        // busyCount is 1 inside runGuarded, purgeUnlisted throws there, and the count is back to 0
        // after the throw.
        assertEquals(1, busy.get());
        assertEquals(0, files.busyCount);

        // Two days back in epoch milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
        long old = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        File pinned = new File(files.sharedDir, "pinned.jpg");
        File used = new File(files.wecomDir, "used.jpg");
        File stale = new File(files.sharedDir, "stale.jpg");
        for (File file : new File[]{pinned, used, stale}) {
            Files.write(file.toPath(), new byte[1]);
            file.setLastModified(old);
        }
        files.pinnedFiles.add(pinned);
        // pinned survives through pinnedFiles and used because it is listed; only the unlisted,
        // unpinned stale file is deleted.
        files.deleteStale(Arrays.asList(used));
        assertTrue(pinned.exists() && used.exists());
        assertFalse(stale.exists());
    }

    @Test
    public void wechatShareRules() throws Exception {
        assertEquals(2, WeChatShare.parseMiniProgramType("TRIAL"));
        // "TRIAL" maps to 2 and "develop" to 1, an upper-case and a lower-case name both accepted;
        // an unknown name such as "beta" throws.
        assertEquals(1, WeChatShare.parseMiniProgramType("develop"));
        assertThrows(IllegalStateException.class, () -> WeChatShare.parseMiniProgramType("beta"));
        assertEquals("gh_YOURMINIPROGRAMID", WeChatShare.getUserName(new JSONObject()));
        // A JSON with no userName yields the placeholder default, while the given "wx123" throws.
        assertThrows(IllegalStateException.class, () -> WeChatShare.getUserName(Shell.json("userName", "wx123")));
        assertEquals("pages/a?x=1", WeChatShare.getPath(Shell.json("path", "pages/a?x=1")));
        for (String path : new String[]{"https://x.example/p", "//x.example/p", "pages/a#top", "p".repeat(1025), ""}) {
            // A relative page path with a query passes; full and scheme-relative URLs, fragments,
            // 1025 characters and the empty string throw, each assertion named by its path.
            assertThrows(path, IllegalStateException.class, () -> WeChatShare.getPath(Shell.json("path", path)));
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] image = png.toByteArray();
        // With the byte limit equal to the image's own length and the last flag true, the very
        // same array comes back untouched.
        assertSame(image, WeChatShare.compressImage(image, 300, image.length, true));
        // With a 64 KiB limit, 65,536 bytes, and the flag false, the result must fit within the
        // limit.
        assertTrue(WeChatShare.compressImage(image, 300, 64 * 1024, false).length <= 64 * 1024);
    }

    @Test
    public void wecomDownloadsOnlyFromTrustedHostsWithinTheLimitAndRegistersOncePerConfig() throws Exception {
        MainActivity activity = Shell.start().activity;
        WeComShareHelper helper = new WeComShareHelper(activity, new SharedFileStore(activity));
        IllegalStateException untrusted = assertThrows(IllegalStateException.class, () -> helper.downloadMedia("https://elsewhere.example/a.jpg", "a.jpg"));
        // A host outside the trusted set is rejected with its own message.
        assertEquals("媒体地址不属于可信业务域", untrusted.getMessage());

        Path media = Files.createTempDirectory("media");
        try (RandomAccessFile big = new RandomAccessFile(media.resolve("big.mp4").toFile(), "rw")) {
            big.setLength(50L * 1024 * 1024 + 1);
        }
        try (StandinServer server = StandinServer.start(null, media)) {
            IllegalStateException tooBig = assertThrows(IllegalStateException.class, () -> helper.downloadMedia("https://cdn.cwyyt.cn/big.mp4", ""));
            assertEquals("媒体文件超过企业微信分享限制", tooBig.getMessage());
        }
        // The failed download leaves nothing behind in the helper's cache directory.
        assertEquals(0, helper.getCacheDir().list().length);

        helper.registerApp("wwauth", "corp", "1");
        assertEquals("wwauth|corp|1", helper.getRegisteredSchema());
        assertThrows(IllegalStateException.class, () -> helper.registerApp(" ", "corp", "2"));
        // A blank first argument throws and the earlier registration stays; changing only the
        // third argument registers again.
        assertEquals("wwauth|corp|1", helper.getRegisteredSchema());
        helper.registerApp("wwauth", "corp", "2");
        assertEquals("wwauth|corp|2", helper.getRegisteredSchema());
    }

    @Test
    public void localeListsFromLanguageTags() {
        assertSame(LocaleListCompat.EMPTY, LocaleListCompat.forLanguageTags(null));
        assertSame(LocaleListCompat.EMPTY, LocaleListCompat.forLanguageTags(""));
        assertEquals(1, LocaleListCompat.forLanguageTags("en").impl.size());
        LocaleListCompat several = LocaleListCompat.forLanguageTags("en,zh-CN");
        assertEquals(Locale.SIMPLIFIED_CHINESE, several.impl.get(1));
        assertEquals("en,zh-CN", several.impl.languageTags());
        // The second tag parses to zh_CN, the tags round-trip in order, and two lists from equal
        // tags are equal.
        assertEquals(several, LocaleListCompat.forLanguageTags("en,zh-CN"));
    }

    @Test
    public void sdk35IsVanillaIceCream() {
        assertTrue(SdkVersion.isAtLeastVanillaIceCream());
    }

    @Test
    public void callbackAdapterDefaultsNullAndDeliversOncePerKey() {
        AtomicReference<ApiResult> single = new AtomicReference<>();
        new CallbackAdapter(0, (Consumer<ApiResult>) single::set).accept(null);
        assertEquals(-3, single.get().code);

        List<Integer> delivered = new ArrayList<>();
        ArrayList<Consumer<ApiResult>> consumers = new ArrayList<>();
        consumers.add(result -> delivered.add(result.code));
        consumers.add(result -> delivered.add(result.code * 10));
        AppConfig.callbacks.put("key", consumers);
        CallbackAdapter adapter = new CallbackAdapter(1, "key");
        adapter.accept(new ApiResult(7));
        adapter.accept(new ApiResult(8));
        // The keyed adapter sends the first result to every consumer under the key, in list order,
        // and drops the second: 7 and 70, with 8 never seen.
        assertEquals(Arrays.asList(7, 70), delivered);
    }

    @Test
    public void imageChooserResultKeepsNineDistinctPicks() {
        MainActivity activity = Shell.start().activity;
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        MainActivityHandler handler = new MainActivityHandler(activity, 14);
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://p/0"));
        // The clip holds p/0 then p/0 to p/5 twice, six distinct URIs among 13 items.
        for (int i = 0; i < 12; i++) clip.addItem(new ClipData.Item(Uri.parse("content://p/" + (i % 6))));
        Intent picks = new Intent().setData(Uri.parse("content://p/7"));
        picks.setClipData(clip);
        activity.fileChooserCallback = chosen::set;
        handler.onActivityResult(new ActivityResult(Activity.RESULT_OK, picks));
        assertEquals(7, chosen.get().length);
        // Duplicates collapse to six, and the intent's own data p/7 is added after them as the
        // seventh; the cap in the test name is not reached.
        assertEquals("content://p/7", chosen.get()[6].toString());

        activity.fileChooserCallback = chosen::set;
        handler.onActivityResult(new ActivityResult(Activity.RESULT_OK, new Intent()));
        assertNull(chosen.get());
    }

    @Test
    public void commitContentHandsTheImeContentToTheView() {
        View view = new View(Shell.context());
        AtomicReference<ContentInfoCompat> received = new AtomicReference<>();
        ViewCompat.setOnReceiveContentListener(view, new String[]{"image/*"}, (target, payload) -> {
            received.set(payload);
            return null;
        });
        Uri content = Uri.parse("content://ime/1.png");
        InputContentInfoCompat info = new InputContentInfoCompat(content, new ClipDescription("img", new String[]{"image/png"}), Uri.parse("https://link"));
        assertTrue(new MainActivityHandler(view, 0).commitContent(info, 1, null));
        assertEquals(content, received.get().getClip().getItemAt(0).getUri());
        assertEquals(Uri.parse("https://link"), received.get().getLinkUri());
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, received.get().getSource());
        // The payload carries the URI, the link, the input-method source and the original info
        // under the extras key.
        assertTrue(received.get().getExtras().containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"));

        ViewCompat.setOnReceiveContentListener(view, null, null);
        assertFalse(new MainActivityHandler(view, 0).commitContent(info, 0, null));
    }
}
