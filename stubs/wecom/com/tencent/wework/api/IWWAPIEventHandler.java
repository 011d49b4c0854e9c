// Stand-in for the WeCom (企业微信) SDK, which no registry serves: only the members this app calls.
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPIEventHandler {
    void handleResp(BaseMessage message);
}
