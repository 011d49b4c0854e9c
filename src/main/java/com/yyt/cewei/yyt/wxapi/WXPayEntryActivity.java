package com.yyt.cewei.yyt.wxapi;

/** Called back by the WeChat app with pay results; handled like every other response. */
public class WXPayEntryActivity extends WXEntryActivity {
}
