// Stand-in for the WeCom (企业微信) SDK, which no registry serves: only the members this app calls.
package com.tencent.wework.api.model;

public class WWMediaText extends WWMediaMessage.WWMediaObject {
    public String text;

    public WWMediaText(String text) {
        this.text = text;
    }
}
