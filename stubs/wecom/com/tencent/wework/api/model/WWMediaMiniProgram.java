// Stand-in for the WeCom (企业微信) SDK, which no registry serves: only the members this app calls.
package com.tencent.wework.api.model;

public class WWMediaMiniProgram extends WWMediaMessage.WWMediaObject {
    public String username;
    public String path;
    public String webpageUrl;
    public int miniProgramType;
    public String name;
    public String iconUrl;
    public byte[] hdImageData;
}
