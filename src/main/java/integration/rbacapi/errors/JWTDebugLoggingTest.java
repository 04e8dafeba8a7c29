/*
 * Checks what the Jetty security code logs at DEBUG during authentication. A rejected bearer token
 * must appear in the log, while a correct basic-auth password must not. Log4JTester is a JUnit
 * rule that attaches an in-memory appender to one log4j category around each test and offers
 * assertions over the captured events. The LDAP server, the mds user and the token-enabled
 * clusters are built once for the whole class.
 */
package integration.rbacapi.errors;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.core.Is;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;

public class JWTDebugLoggingTest {

  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;

  public static class Log4JTester extends ExternalResource {

    private TestAppender appender;
    private Logger logger;
    private final String loggerCategory;
    private final Level logLevel;

    public Log4JTester(String loggerCategory, Level logLevel) {
      this.loggerCategory = loggerCategory;
      this.logLevel = logLevel;
    }

    @Override
    protected void before() {
      appender = new TestAppender();

      logger = Logger.getLogger(loggerCategory);
      logger.setLevel(logLevel);
      logger.addAppender(appender);
    }

    @Override
    protected void after() {
      // Leaves the category at ERROR rather than its earlier level, and detaches the appender.
      logger.setLevel(Level.ERROR);
      logger.removeAppender(appender);
    }

    /**
     * Passes on the first event whose message, or any line of its stack trace text, matches. It
     * fails only after scanning every event, so with no events it always fails.
     */
    public void assertLogged(Matcher<String> matcher) {
      for (LoggingEvent event : appender.events) {
        if (matcher.matches(event.getMessage())) {
          return;
        }
        // Check if we have a throwable to inspect
        if (event.getThrowableInformation() != null && event.getThrowableInformation().getThrowableStrRep() != null) {
          for (String throwLine : event.getThrowableInformation().getThrowableStrRep()) {
            if (matcher.matches(throwLine)) {
              return;
            }
          }
        }
      }
      Assert.fail("No event matches " + matcher);
    }

    /**
     * Keeps every event in arrival order. No layout is needed since raw events are stored, and
     * close has nothing to release.
     */
    private static class TestAppender extends AppenderSkeleton {

      List<LoggingEvent> events = new ArrayList<LoggingEvent>();

      @Override
      protected void append(LoggingEvent event) {
        events.add(event);
      }

      @Override
      public void close() {
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }
    }

    /**
     * Fails on the first match in a message or stack trace line, and passes when nothing was
     * captured.
     */
    public void assertNotLogged(Matcher<String> matcher) {
      for (LoggingEvent event : appender.events) {
        if (matcher.matches(event.getMessage())) {
          Assert.fail("Found the string " + matcher);
        }

        // Check if we have a throwable to inspect
        if (event.getThrowableInformation() != null && event.getThrowableInformation().getThrowableStrRep() != null) {
          for (String throwLine : event.getThrowableInformation()
              .getThrowableStrRep()) {
            if (matcher.matches(throwLine)) {
              Assert.fail("Found the string " + matcher);
            }
          }
        }
      }
    }
  }

  /**
   * Used both to create the mds account and in the basic-auth header, so the test can search the
   * log for it.
   */
  private static String TEST_PASSWORD = "SEKRIT_MDS_PASSWORD";

  /**
   * JUnit makes a fresh rule instance for each test method, capturing DEBUG and above.
   */
  @Rule
  public Log4JTester jettyLogTester = new Log4JTester("io.confluent.common.security.jetty",
      Level.DEBUG);

  @BeforeClass
  public static void setUp() throws Throwable {
    ldapServer = LdapServer.defaultServerNoUsers().start();

    LdapCrud ldapCrud = new ExampleComLdapCrud();
    ldapCrud.createUser("mds", TEST_PASSWORD);

    // Token-enabled LDAP clusters that use the mds user created just above.
    RbacClusters.Config config = KafkaConfigSetupHelper.ldapWithTokens("mds");
    rbacClusters = new RbacClusters(config);
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void testJettyAuthLoggingBehavior() throws IOException {

    // Test with bogus token and ensure that the log file contains the bogus
    // token.
    //
    // This is to ensure we are not leaking credentials inadvertently

    Response res = Request
        .Get(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/1.0/authenticate")
        .addHeader("accept", "application/json")
        .addHeader("Authorization", "Bearer BOGUS_JWT_TOKEN")
        .execute();
    int httpStatus = res.returnResponse().getStatusLine().getStatusCode();

    Assert.assertThat(httpStatus, Is.is(HttpStatus.SC_UNAUTHORIZED));

    jettyLogTester.assertLogged(CoreMatchers.containsString("BOGUS_JWT_TOKEN"));

    // Test with correct password and ensure that the log file does not contain the password

    String basicAuthStr = "mds:" + TEST_PASSWORD;
    // The header value is the Base64 of "mds:" followed by the test password.
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());

    Response res1 = Request
        .Get(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/1.0/authenticate")
        .addHeader("accept", "application/json")
        .addHeader("Authorization", "Basic " + basicAuthStr)
        .execute();
    int httpStatus1 = res1.returnResponse().getStatusLine().getStatusCode();

    Assert.assertThat(httpStatus1, Is.is(HttpStatus.SC_OK));

    // The password must appear in no captured message or stack trace line.
    jettyLogTester.assertNotLogged(CoreMatchers.containsString(TEST_PASSWORD));
  }
}
