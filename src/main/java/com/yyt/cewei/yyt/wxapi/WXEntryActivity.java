/*
 * Receives WeChat's callbacks and routes each intent through the IWXAPI held by the currently live
 * MainActivity, whose handleIntent calls back onReq or onResp on this activity. Responses are
 * passed to the shell's onWechatResponse, and both callbacks finish the activity.
 */
package com.yyt.cewei.yyt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.yyt.cewei.yyt.MainActivity;

/** Called back by the WeChat app: hands each response to the live shell, then closes. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest WeChat callback
        // rather than the one that first launched the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        MainActivity shell = MainActivity.current;
        IWXAPI api = shell != null && shell.wechatManager != null ? shell.wechatManager.api : null;
        // With no live shell, no manager, or an intent the SDK does not accept, no callback will
        // arrive, so the activity closes here.
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not serviced; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        MainActivity shell = MainActivity.current;
        // The shell may be gone when WeChat returns; the response is then dropped, but the
        // activity still finishes.
        if (shell != null) {
            shell.onWechatResponse(resp);
        }
        finish();
    }
}
