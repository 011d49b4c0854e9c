// Stand-in for the WeCom (企业微信) SDK, which no registry serves: only the members this app calls.
package com.tencent.wework.api.model;

public final class WWMediaMessage {
    private WWMediaMessage() {
    }

    /** One shareable item, with the sending app's identity. */
    public abstract static class WWMediaObject extends BaseMessage {
        public String appPkg;
        public String appName;
        public String appId;
        public String agentId;
        public String schema;
        public String title;
        public String description;
    }
}
