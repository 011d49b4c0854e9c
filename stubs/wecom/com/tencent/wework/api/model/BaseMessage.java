// Stand-in for the WeCom (企业微信) SDK, which no registry serves: only the members this app calls.
package com.tencent.wework.api.model;

public abstract class BaseMessage {
    public String transaction;
}
