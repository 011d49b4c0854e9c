package app.wecom.share;

import text.RegexPattern;

/**
 * ID 格式校验工具
 */
public abstract class WechatIdPatterns {
  /**
   * Requires the "gh_" prefix followed by at least one ASCII letter or digit.
   */
  public static final RegexPattern officialIdPattern = new RegexPattern("^gh_[A-Za-z0-9]+$");
}
