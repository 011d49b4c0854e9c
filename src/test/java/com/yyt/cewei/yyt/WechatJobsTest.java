package com.yyt.cewei.yyt;

import static com.yyt.cewei.yyt.Shell.code;
import static com.yyt.cewei.yyt.Shell.data;
import static com.yyt.cewei.yyt.Shell.json;
import static com.yyt.cewei.yyt.Shell.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import app.pending.PendingRequests;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yyt.cewei.yyt.wxapi.WXEntryActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class WechatJobsTest {
    private StandinServer server;
    private Shell shell;

    @Before
    public void setUp() throws Exception {
        // The thumbnail is a real 800x600 PNG so that it can be decoded; the photo is 2048 zero
        // bytes, and that length is checked after download.
        Path media = Files.createTempDirectory("media");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", media.resolve("thumb.png").toFile());
        Files.write(media.resolve("photo.jpg"), new byte[2048]);
        server = StandinServer.start(null, media);
        // Cleared before Shell.ready so that entries left by an earlier test can neither match nor
        // fail the emptiness check.
        PendingRequests.DEFAULT.pending.clear();
        shell = Shell.ready();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void shareDownloadsTheThumbnailThenMeetsTheMissingWechat() throws Exception {
        JSONObject reply = shell.call("1", "wechat.share", json("contentType", "webpage", "webpageUrl", "https://app.alpha-site.example/a",
            "thumbnailUrl", "https://img.alpha-site.example/thumb.png"));
        assertEquals("INVALID_ARGUMENT", code(reply));
        assertEquals("未安装微信", message(reply));
        // The thumbnail was requested from the server even though the share then failed, so the
        // download happens before the missing app is reported.
        assertTrue(server.requests.contains("/thumb.png"));

        assertEquals("缺少参数 contentType", message(shell.call("2", "wechat.share", json("webpageUrl", "https://app.alpha-site.example/a"))));
        // A cover URL the server cannot serve fails with the cover download message rather than
        // the missing-app error.
        JSONObject cover = shell.call("3", "wechat.share", json("contentType", "miniProgram", "thumbnailUrl", "https://elsewhere.example/c.png",
            "miniProgram", json("webpageUrl", "https://app.alpha-site.example", "path", "pages/index")));
        assertEquals("小程序封面下载失败，请重试", message(cover));
    }

    @Test
    public void customerServiceIsRefusedWithoutASupportingWechat() {
        JSONObject reply = shell.call("1", "wechat.customerService", json("corpId", "ww1", "url", "https://work.weixin.qq.com/other"));
        assertEquals("INVALID_ARGUMENT", code(reply));
    }

    @Test
    public void launchesReachTheSdkAndTakeTheirRequestBack() {
        JSONObject mini = json("userName", "gh_abc123", "path", "pages/index");
        String[][] calls = {
            {"wechat.login", "{}"},
            {"wechat.pay", json("partnerId", "p", "prepayId", "w", "nonceStr", "n", "timeStamp", "1", "sign", "s").toString()},
            {"wechat.launchMiniProgram", mini.toString()},
            {"wechat.openChannel", json("finderUserName", "f", "feedId", "1", "miniProgram", mini).toString()},
        };
        for (String[] call : calls) {
            // The action name doubles as the request id; a failed launch leaves no pending request
            // behind.
            JSONObject reply = shell.call(call[0], call[0], Shell.parse(call[1]));
            assertEquals(call[0], "未安装微信", message(reply));
            assertEquals("INVALID_ARGUMENT", code(reply));
        }
        assertTrue(PendingRequests.DEFAULT.pending.isEmpty());
        assertEquals("缺少参数 partnerId", message(shell.call("pay", "wechat.pay", json("prepayId", "w"))));
    }

    /**
     * Puts the nonce into both transaction and state, since the reply's state is compared with the
     * nonce.
     */
    private SendAuth.Resp login(String nonce, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = nonce;
        resp.state = nonce;
        resp.code = "auth-code";
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void wechatResponsesReachThePageThroughTheEntryActivity() throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        // addRequest returns the nonce that ties an SDK response to the request id and session. An
        // errCode of 0 delivers the code and state, and the entry activity then finishes.
        String nonce = PendingRequests.DEFAULT.addRequest("login", ConstantsAPI.COMMAND_SENDAUTH, shell.activity.sessionToken);
        entry.onResp(login(nonce, 0));
        JSONObject auth = data(shell.reply("login"));
        assertEquals("auth-code", auth.getString("code"));
        assertEquals(nonce, auth.getString("state"));
        assertTrue(entry.isFinishing());

        String cancelled = PendingRequests.DEFAULT.addRequest("again", ConstantsAPI.COMMAND_SENDAUTH, shell.activity.sessionToken);
        // errCode -2 becomes USER_CANCELLED.
        entry.onResp(login(cancelled, -2));
        assertEquals("USER_CANCELLED", code(shell.reply("again")));

        String before = shell.lastScript();
        // A response for another session's request and one with an unknown nonce both evaluate no
        // script.
        entry.onResp(login(PendingRequests.DEFAULT.addRequest("old", ConstantsAPI.COMMAND_SENDAUTH, "previous-page"), 0));
        entry.onResp(login("unknown", 0));
        Shell.idle();
        assertEquals(before, shell.lastScript());
    }

    private JSONObject wecom(Object... content) throws Exception {
        JSONObject params = json(content);
        // Every wecom call carries corpId, agentId and schema; corpId is sent on as the appId
        // extra.
        return params.put("config", json("corpId", "ww-corp", "agentId", "1000002", "schema", "wwauth-yyt"));
    }

    private void installWecom() {
        // Registering the package with the shadow package manager is enough for the share to reach
        // the point of starting an intent.
        PackageInfo wecom = new PackageInfo();
        wecom.packageName = "com.tencent.wework";
        shadowOf(shell.activity.getPackageManager()).installPackage(wecom);
    }

    @Test
    public void wecomSharesAWebpageAndADownloadedImage() throws Exception {
        installWecom();
        JSONObject link = wecom("contentType", "webpage", "webpageUrl", "https://app.alpha-site.example/p", "title", "看这里");
        assertTrue(data(shell.call("1", "wecom.share", link)).getBoolean("submitted"));
        Intent sent = shadowOf(shell.activity).getNextStartedActivity();
        assertEquals("com.tencent.wework", sent.getPackage());
        assertEquals("https://app.alpha-site.example/p", sent.getStringExtra("webpageUrl"));
        assertEquals("ww-corp", sent.getStringExtra("appId"));
        assertEquals("wwauth-yyt", sent.getStringExtra("schema"));

        // The image is downloaded first, its local path is passed as the filePath extra, and the
        // file is pinned in the file store.
        JSONObject image = wecom("contentType", "image", "imageUrl", "https://cdn.cwyyt.cn/photo.jpg");
        assertTrue(data(shell.call("2", "wecom.share", image)).getBoolean("submitted"));
        File downloaded = new File(shadowOf(shell.activity).getNextStartedActivity().getStringExtra("filePath"));
        assertEquals(2048, downloaded.length());
        assertTrue(shell.activity.files.pinnedFiles.contains(downloaded));
    }

    @Test
    public void wecomMissingOrAFailedDownloadIsReported() throws Exception {
        JSONObject link = wecom("contentType", "webpage", "webpageUrl", "https://app.alpha-site.example/p");
        JSONObject missing = shell.call("1", "wecom.share", link);
        assertEquals("INVALID_ARGUMENT", code(missing));
        assertEquals("未安装企业微信或当前版本不支持分享", message(missing));

        installWecom();
        // A failed download leaves no file in wecomDir and nothing pinned, while the server still
        // records the request.
        JSONObject failed = shell.call("2", "wecom.share", wecom("contentType", "file", "fileUrl", "https://cdn.yunyutian.cn/none.pdf"));
        assertEquals("媒体下载失败", message(failed));
        assertEquals(0, shell.activity.files.wecomDir.list().length);
        assertTrue(shell.activity.files.pinnedFiles.isEmpty());
        assertTrue(server.requests.contains("/none.pdf"));
    }
}
