/*
 * Robolectric tests that drive the shell's bridge end to end: a call is posted by id, the test
 * answers the activity the shell started for a result or its permission prompt, then reads the
 * reply for that id. HostData seeds fake contacts and calendars, and Shell wraps the activity, its
 * dialogs and the scripts it sends back to the page. The tests cover scanning, camera capture,
 * picking contacts, files, videos and images, reading and saving files, audio recording and its
 * time limit, calendar events, contacts, location and the page's own file chooser.
 */
package com.yyt.cewei.yyt;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.yyt.cewei.yyt.Shell.code;
import static com.yyt.cewei.yyt.Shell.data;
import static com.yyt.cewei.yyt.Shell.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private Shell shell;

    @Before
    public void setUp() {
        HostData.install();
        // Fake host data is installed before the shell is made ready, so each test starts from a
        // fresh shell over the seeded data.
        shell = Shell.ready();
    }

    /**
     * Registers the given bytes under a content URI in the shadow resolver, so the shell can open
     * it as if the user had picked it; the copied size is the content's byte length, for example
     * "%PDF" gives 4.
     */
    private Uri pickedFile(String name, String content) {
        Uri uri = Uri.parse("content://picked.files/" + name);
        shadowOf(shell.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        return uri;
    }

    /**
     * Writes straight into the shell's shared directory, so the bare name works as a fileId for
     * file.read and album.save without a pick.
     */
    private File sharedFile(String name, String content) throws Exception {
        File file = new File(shell.activity.files.sharedDir, name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void scanAnswersTheContentAndACancelledScanIsUserCancelled() throws Exception {
        // Granting the camera first lets the scan start at once with no permission prompt.
        Shell.grant(CAMERA);
        shell.post("s1", "scanner.scan", null);
        shell.answer(RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR-42"));
        assertEquals("QR-42", data(shell.reply("s1")).getString("content"));

        shell.post("s2", "scanner.scan", null);
        // A cancelled scanner activity maps to the USER_CANCELLED error code.
        shell.answer(RESULT_CANCELED, null);
        assertEquals("USER_CANCELLED", code(shell.reply("s2")));
    }

    @Test
    public void cameraPermissionIsAskedAndTheScanRunsOnGrant() {
        shell.post("s", "scanner.scan", null);
        // With no grant, posting the scan first requests only CAMERA; granting it lets the scan go
        // ahead and the scanner result is answered normally.
        assertArrayEquals(new String[]{CAMERA}, shell.answerPermissions(true));
        shell.answer(RESULT_OK, new Intent().putExtra("SCAN_RESULT", "after-grant"));
        assertEquals("after-grant", data(shell.reply("s")).optString("content"));
    }

    @Test
    public void cameraDeniedBeforeShowsTheSettingsDialog() {
        // Recording CAMERA as denied before in the permission prefs makes the shell show a dialog
        // instead of requesting the permission again.
        shell.activity.permissionPrefs().edit().putBoolean(CAMERA, true).commit();
        shell.post("a", "camera.takePhoto", null);
        LinearLayout content = (LinearLayout) shadowOf(Shell.dialog()).getView();
        // Clicking the dialog's second child ends the call as USER_CANCELLED and opens the
        // app-details settings screen.
        content.getChildAt(1).performClick();
        Shell.idle();
        assertEquals("USER_CANCELLED", code(shell.reply("a")));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(shell.activity).getNextStartedActivity().getAction());

        shell.post("b", "camera.takePhoto", null);
        // Cancelling the dialog outright also resolves the call as USER_CANCELLED.
        Shell.dialog().cancel();
        Shell.idle();
        assertEquals("USER_CANCELLED", code(shell.reply("b")));

        shell.post("c", "scanner.scan", null);
        ((LinearLayout) shadowOf(Shell.dialog()).getView()).getChildAt(2).performClick();
        shell.answerPermissions(true);
        assertEquals("com.google.zxing.client.android.SCAN", shell.nextForResult().getAction());
    }

    @Test
    public void photoAnswersTheCapturedFile() throws Exception {
        Shell.grant(CAMERA);
        shell.post("p", "camera.takePhoto", null);
        // The capture result carries no data, so the bytes are written to capturePhotoFile before
        // answering; the reply reports that file, with size 3 and image/jpeg.
        Files.write(shell.activity.capturePhotoFile.toPath(), new byte[]{1, 2, 3});
        Intent request = shell.answer(RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        JSONObject file = data(shell.reply("p"));
        assertEquals("image/jpeg", file.getString("mimeType"));
        assertEquals(3, file.getLong("size"));
    }

    @Test
    public void contactPickReadsThePickedRow() throws Exception {
        // The stored number has spaces, and the reply strips them: "138 0013 8000" becomes
        // "13800138000".
        Uri row = HostData.addContact("张三", "138 0013 8000");
        shell.post("c", "contacts.pick", null);
        assertEquals(Intent.ACTION_PICK, shell.answer(RESULT_OK, new Intent().setData(row)).getAction());
        JSONObject contact = data(shell.reply("c"));
        assertEquals("张三", contact.getString("name"));
        assertEquals("13800138000", contact.getString("phone"));
    }

    @Test
    public void filePickCopiesThePickedFileAndACancelIsUserCancelled() throws Exception {
        // The accept value becomes the pick intent's type, and the copied file's id keeps the .pdf
        // extension.
        shell.post("f", "file.pick", json("accept", "application/pdf"));
        Intent request = shell.answer(RESULT_OK, new Intent().setData(pickedFile("report.pdf", "%PDF")));
        assertEquals("application/pdf", request.getType());
        JSONObject file = data(shell.reply("f"));
        assertEquals("application/pdf", file.getString("mimeType"));
        assertEquals(4, file.getLong("size"));
        assertTrue(file.getString("fileId").endsWith(".pdf"));

        // With no arguments, a cancelled pick is USER_CANCELLED.
        shell.post("g", "file.pick", null);
        shell.answer(RESULT_CANCELED, null);
        assertEquals("USER_CANCELLED", code(shell.reply("g")));
    }

    @Test
    public void videoPickAsksForVideos() throws Exception {
        shell.post("v", "video.pick", null);
        Intent request = shell.answer(RESULT_OK, new Intent().setData(pickedFile("clip.mp4", "mp4")));
        assertEquals("video/*", request.getType());
        assertEquals("video/mp4", data(shell.reply("v")).getString("mimeType"));
    }

    @Test
    public void imagesPickCopiesEveryImage() throws Exception {
        shell.post("i", "images.pick", null);
        // A multi-select result arrives as ClipData; every item is copied in order, so the second
        // entry's size is 2 for "bb".
        ClipData clip = ClipData.newRawUri("", pickedFile("a.png", "a"));
        clip.addItem(new ClipData.Item(pickedFile("b.jpg", "bb")));
        Intent result = new Intent();
        result.setClipData(clip);
        shell.answer(RESULT_OK, result);
        JSONArray files = shell.reply("i").getJSONArray("data");
        assertEquals(2, files.length());
        assertEquals("image/png", files.getJSONObject(0).getString("mimeType"));
        assertEquals(2, files.getJSONObject(1).getLong("size"));
    }

    @Test
    public void fileReadAnswersBase64AndAnUnknownFileIsAnError() throws Exception {
        sharedFile("note.txt", "hello");
        // "hello" encodes to "aGVsbG8=", and a fileId with no file behind it fails as
        // OPERATION_FAILED with a message.
        assertEquals("aGVsbG8=", data(shell.call("r", "file.read", json("fileId", "note.txt"))).getString("base64"));
        JSONObject missing = shell.call("m", "file.read", json("fileId", "gone.txt"));
        assertEquals("OPERATION_FAILED", code(missing));
        assertEquals("文件不存在", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void albumSaveCopiesIntoPictures() throws Exception {
        sharedFile("pic.jpg", "jpeg");
        JSONObject saved = data(shell.call("a", "album.save", json("fileId", "pic.jpg")));
        assertTrue(saved.getBoolean("saved"));
        // The copy goes to the public Pictures directory under YYT with the same file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YYT/pic.jpg");
        assertEquals("jpeg", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void audioRecordsOneTakeAtATime() throws Exception {
        Shell.grant(RECORD_AUDIO);
        assertEquals("recording", data(shell.call("1", "audio.start", null)).getString("state"));
        // A second start while a take is recording fails, and status still reports recording.
        assertEquals("OPERATION_FAILED", code(shell.call("2", "audio.start", null)));
        assertEquals("recording", data(shell.call("3", "audio.status", null)).getString("state"));
        JSONObject take = data(shell.call("4", "audio.stop", null));
        assertEquals("stopped", take.getString("state"));
        assertEquals("audio/mp4", take.getString("mimeType"));
        shell.call("5", "audio.start", null);
        // Starting again and discarding leaves the recorder idle, not stopped.
        assertEquals("idle", data(shell.call("6", "audio.discard", null)).getString("state"));
    }

    @Test
    public void audioStopsItselfAtTheLimit() throws Exception {
        Shell.grant(RECORD_AUDIO);
        shell.call("1", "audio.start", null);
        // Idling the main looper past 60 s lets the recorder's tick reach its limit; the stop is
        // pushed to the page as a window.__YYTNativeEvent script with durationMs exactly 60000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        JSONObject event = Shell.payload(shell.lastScript());
        assertTrue(shell.lastScript().startsWith("window.__YYTNativeEvent"));
        assertEquals("audio.stopped", event.getString("event"));
        assertEquals(60000, event.getJSONObject("data").getLong("durationMs"));
    }

    @Test
    public void calendarSavesUpdatesFindsAndRemovesAnEvent() throws Exception {
        Shell.grant(READ_CALENDAR, WRITE_CALENDAR);
        HostData.addCalendar(700);
        JSONObject access = data(shell.call("p", "calendar.requestPermission", null));
        assertEquals("full", access.getString("read"));
        JSONObject event = json("businessKey", "visit-1", "title", "复诊", "startAt", "2026-12-20T09:30:00+08:00",
            "endAt", "2026-12-20T10:00:00+08:00", "reminderMinutesBefore", 15);
        // businessKey ties saves together: the second save with the same key updates the same
        // eventId, and the reminder count stays at one rather than growing.
        JSONObject created = data(shell.call("1", "calendar.save", event));
        assertEquals("created", created.getString("action"));
        JSONObject updated = data(shell.call("2", "calendar.save", event.put("title", "复诊（改）")));
        assertEquals("updated", updated.getString("action"));
        assertEquals(created.getString("eventId"), updated.getString("eventId"));
        assertEquals(1, HostData.count(HostData.calendar, "reminders"));
        JSONObject found = data(shell.call("3", "calendar.get", json("businessKey", "visit-1")));
        assertTrue(found.getBoolean("exists"));
        assertTrue(data(shell.call("4", "calendar.remove", json("businessKey", "visit-1"))).getBoolean("deleted"));
        assertFalse(data(shell.call("5", "calendar.get", json("businessKey", "visit-1"))).getBoolean("exists"));

        // An end time equal to the start time is rejected as OPERATION_FAILED.
        JSONObject backwards = shell.call("6", "calendar.save", event.put("endAt", "2026-12-20T09:30:00+08:00"));
        assertEquals("OPERATION_FAILED", code(backwards));
    }

    @Test
    public void deniedPermissionsAreNamed() throws Exception {
        shell.post("d", "calendar.requestPermission", null);
        // Without a grant, denying the prompt fails with PERMISSION_DENIED and lists both calendar
        // permissions under details.current, read first.
        shell.answerPermissions(false);
        JSONObject reply = shell.reply("d");
        assertEquals("PERMISSION_DENIED", code(reply));
        JSONArray denied = reply.getJSONObject("error").getJSONObject("details").getJSONArray("current");
        assertEquals(READ_CALENDAR, denied.getString(0));
        assertEquals(WRITE_CALENDAR, denied.getString(1));
    }

    @Test
    public void contactsAreReadAndSavedOnce() throws Exception {
        Shell.grant(READ_CONTACTS, WRITE_CONTACTS);
        HostData.addContact("李四", "13900139000");
        JSONObject first = shell.call("r", "contacts.read", null).getJSONArray("data").getJSONObject(0);
        assertEquals("李四", first.getString("name"));
        JSONObject contact = json("name", "王五", "phone", "137-0013-7000");
        assertEquals("created", data(shell.call("1", "contacts.save", contact)).getString("status"));
        // Saving the same name and phone twice reports alreadyExists the second time instead of
        // adding a duplicate.
        assertEquals("alreadyExists", data(shell.call("2", "contacts.save", contact)).getString("status"));
    }

    @Test
    public void locationIsRefusedWhenOffThenFreshThenLastKnown() throws Exception {
        Shell.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager manager = shell.activity.getSystemService(LocationManager.class);
        for (String provider : manager.getAllProviders()) shadowOf(manager).setProviderEnabled(provider, false);
        // With every provider disabled, the call is refused as PERMISSION_DENIED even though the
        // permissions are granted.
        assertEquals("PERMISSION_DENIED", code(shell.call("off", "location.get", null)));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shell.post("fresh", "location.get", null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(1000);
        // The simulated fix answers the pending call, after which the shell has cleared its
        // location listener.
        shadowOf(manager).simulateLocation(fix);
        assertEquals(31.23, data(shell.reply("fresh")).getDouble("latitude"), 1e-9);
        assertNull(shell.activity.locationListener);

        // The third call answers at once with the last known fix, with no new location simulated.
        assertEquals(121.47, data(shell.call("last", "location.get", null)).getDouble("longitude"), 1e-9);
    }

    /**
     * Builds chooser params in multiple-select mode with a single accept type and the given
     * capture flag.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean capture, String accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    private AtomicReference<Uri[]> choose(boolean capture, String accept) {
        // The reference starts as an empty array, so a null afterwards shows the chooser was
        // answered with null rather than never answered.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = chosen::set;
        shadowOf(shell.activity.webView).getWebChromeClient().onShowFileChooser(shell.activity.webView, callback, chooser(capture, accept));
        return chosen;
    }

    @Test
    @Config(shadows = FileChooserResults.class)
    public void pageFileChooserUsesTheSystemChooserTheImagePickerAndTheCamera() {
        Uri pdf = Uri.parse("content://picked.files/a.pdf");
        AtomicReference<Uri[]> documents = choose(false, "application/pdf");
        // A non-image accept type goes through the system chooser, and the single data URI is
        // handed back to the page.
        shell.answer(RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[]{pdf}, documents.get());

        AtomicReference<Uri[]> images = choose(false, "image/*");
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://picked.files/0.png"));
        for (int i = 0; i < 12; i++) clip.addItem(new ClipData.Item(Uri.parse("content://picked.files/" + i + ".png")));
        Intent result = new Intent();
        result.setClipData(clip);
        // Thirteen picked images are requested with multiple selection allowed, but only nine are
        // handed back to the page.
        assertTrue(shell.answer(RESULT_OK, result).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(9, images.get().length);
        assertEquals("content://picked.files/8.png", images.get()[8].toString());

        // A capture request asks for permission first, then returns one file-provider URI under
        // the shared path for the taken photo.
        AtomicReference<Uri[]> photo = choose(true, "image/*");
        shell.answerPermissions(true);
        shell.answer(RESULT_OK, null);
        assertEquals(1, photo.get().length);
        assertTrue(photo.get()[0].toString().startsWith("content://com.yyt.cewei.yyt.files/shared/"));

        shell.post("pick", "contacts.pick", null);
        // While contacts.pick is still waiting for its activity result, a new page chooser is
        // answered with null at once.
        assertNull(choose(false, "image/*").get());
    }
}
