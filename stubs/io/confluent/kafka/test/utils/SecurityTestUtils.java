// Stand-in for the outside test library's security helpers: only the call the jobs make.
package io.confluent.kafka.test.utils;

import javax.security.auth.login.Configuration;

public class SecurityTestUtils {

  public static void clearSecurityConfigs() {
    System.clearProperty("java.security.auth.login.config");
    Configuration.setConfiguration(null);
  }
}
