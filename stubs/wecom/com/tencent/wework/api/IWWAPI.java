// Stand-in for the WeCom (企业微信) SDK, which no registry serves: only the members this app calls.
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPI {
    boolean isWWAppInstalled();

    boolean isWWAppSupportAPI();

    boolean registerApp(String schema);

    boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler);
}
