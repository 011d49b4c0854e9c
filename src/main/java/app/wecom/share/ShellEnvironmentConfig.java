/*
 * Immutable value for one environment: a name, a web origin string and a log flag. equals,
 * hashCode and toString all work field by field.
 */
package app.wecom.share;

import androidx.annotation.NonNull;

import java.util.Objects;

/** 单个外壳环境配置 */
public final class ShellEnvironmentConfig {
  /** 外壳环境名称 */
  @NonNull
  public final String environment;

  /** WebView 入口地址 */
  @NonNull
  public final String webOrigin;

  /** 是否始终显示日志 */
  public final boolean alwaysShowLog;

  public ShellEnvironmentConfig(@NonNull String environment, @NonNull String webOrigin, boolean alwaysShowLog) {
    this.environment = environment;
    this.webOrigin = webOrigin;
    this.alwaysShowLog = alwaysShowLog;
  }

  /** 复制环境配置并覆盖 alwaysShowLog */
  @NonNull
  public static ShellEnvironmentConfig withAlwaysShowLog(
    @NonNull ShellEnvironmentConfig config,
    boolean alwaysShowLog
  ) {
    // Builds a new instance and leaves the given config unchanged. The environment and webOrigin
    // strings are reused.
    return new ShellEnvironmentConfig(config.environment, config.webOrigin, alwaysShowLog);
  }

  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof ShellEnvironmentConfig)) {
      return false;
    } else {
      ShellEnvironmentConfig other = (ShellEnvironmentConfig) obj;
      String n = other.environment;
      // Strings compare by content, so two configs built separately from equal text are equal.
      if (!Objects.equals(environment, n)) {
        return false;
      } else if (!Objects.equals(webOrigin, other.webOrigin)) {
        return false;
      } else if (alwaysShowLog != other.alwaysShowLog) {
        return false;
      } else {
        return true;
      }
    }
  }

  public final int hashCode() {
    int result = environment.hashCode() * 31;
    // The formula is (environment hash*31 + webOrigin hash)*31, plus Boolean.hashCode: 1231 for
    // true or 1237 for false.
    return ((result + webOrigin.hashCode()) * 31) + Boolean.hashCode(alwaysShowLog);
  }

  @NonNull
  public final String toString() {
    return "ShellEnvironmentConfig(environment=" + environment + ", webOrigin=" + webOrigin + ", alwaysShowlog=" + alwaysShowLog + ")";
  }
}
