/*
 * One regex: "gh_" then one or more ASCII letters or digits; "gh_" alone fails.
 */
package app.wecom.share;

import kotlin.text.Regex;

/**
 * ID 格式校验工具
 */
public abstract class WechatIdPatterns {
  public static final Regex officialIdPattern = new Regex("^gh_[A-Za-z0-9]+$");
}
