/*
 * Immutable value holding a config version plus the production and test ShellEnvironmentConfig,
 * with field-wise equals, hashCode and toString.
 */
package app.wecom.share;

import androidx.annotation.NonNull;

import java.util.Objects;

/** 外壳配置：包含正式与测试环境 */
public final class ShellAppConfig {
  /** 配置文档版本 */
  public final int configVersion;
  @NonNull
  public final ShellEnvironmentConfig production;
  @NonNull
  public final ShellEnvironmentConfig test;

  public ShellAppConfig(
    int configVersion,
    @NonNull ShellEnvironmentConfig production,
    @NonNull ShellEnvironmentConfig test
  ) {
    this.configVersion = configVersion;
    this.production = production;
    this.test = test;
  }

  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof ShellAppConfig)) {
      return false;
    } else {
      ShellAppConfig other = (ShellAppConfig) obj;
      int n = other.configVersion;
      // Equal only when the version and both environments match. The environments are compared
      // with ShellEnvironmentConfig.equals.
      if (configVersion != n) {
        return false;
      } else if (!Objects.equals(production, other.production)) {
        return false;
      } else if (!Objects.equals(test, other.test)) {
        return false;
      } else {
        return true;
      }
    }
  }

  public final int hashCode() {
    // Combines the fields as (version*31 + production hash)*31 + test hash, so equal configs
    // produce equal hashes. Both environment fields are dereferenced directly.
    int result = Integer.hashCode(configVersion) * 31;
    int result1 = (result + production.hashCode()) * 31;
    return result1 + test.hashCode();
  }

  @NonNull
  public final String toString() {
    return "ShellAppConfig(configVersion=" + configVersion + ", production=" + production + ", test=" + test + ")";
  }
}
