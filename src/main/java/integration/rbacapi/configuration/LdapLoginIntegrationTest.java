/*
 * Checks that Metadata Service clients using HTTP basic auth are checked against an embedded LDAP
 * directory. The first test uses the default LDAP cluster setup, and the second has the metadata
 * broker read the userPassword attribute. One LDAP server serves the whole class, while each test
 * builds its own RbacClusters and shuts it down afterwards. Each test creates users and grants
 * them ResourceOwner on one topic. It then uses createClient to build RestAuthorizers that must
 * get correct decisions with the right password and must fail with a wrong or empty one. Each test
 * runs this once with a plain stored password and once with an MD5-hashed one.
 */
package integration.rbacapi.configuration;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;
import utils.TestStabilityUtil;

@Category(IntegrationTest.class)
public class LdapLoginIntegrationTest {

  private static final String BROKER_USER = "kafka";
  /**
   * Shared by both tests and used only after setupClass has started the server it writes to.
   */
  private static final LdapCrud ldapCrud = new ExampleComLdapCrud();
  private static LdapServer ldapServer;
  private RbacClusters rbacClusters;

  @BeforeClass
  public static void setupClass() throws Exception {
    // The server starts with no users, so tests must create every account they need through
    // ldapCrud. Created users are never removed here.
    ldapServer = LdapServer.defaultServerNoUsers().start();
  }

  @AfterClass
  public static void teardownClass() {
    ldapServer.stop();
  }

  /**
   * The null check covers a test that failed before building its clusters. The finally block
   * clears security configs and checks for leaked threads even when shutdown throws.
   */
  @After
  public void tearDown() {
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
  public void testLdapAuthenticationUsingBind() throws Exception {
    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP(BROKER_USER));
    // A unique suffix keeps user names distinct, since both tests write to the same class-wide
    // LDAP server.
    int uniqueInt = TestStabilityUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";
    ldapCrud.createUser(username, password);
    // Grants ResourceOwner only on the literal topic TestTopic. verifyClientAuthentication relies
    // on this to expect Write allowed there and denied on SensitiveTopic.
    rbacClusters.assignRole(
        //assign user full access to Topic:TestTopic
        "User",
        username,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType
            .LITERAL)));
    verifyClientAuthentication(username, password);
    // The same user with a wrong and then an empty password must end in a timeout rather than a
    // decision.
    verifyBadPasswordFailure(username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(username, "", "with an empty string password");

    int uniqueInt1 = TestStabilityUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";
    // The entry stores the hashed {MD5} form, while the client still sends the plain password1.
    ldapCrud.createUser(username1, encryptLdapPassword(password1));
    rbacClusters.assignRole(
        //assign user full access to Topic:TestTopic
        "User",
        username1,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType
            .LITERAL)));
    verifyClientAuthentication(username1, password1);
    verifyBadPasswordFailure(username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(username1, "", "with an empty string password");
  }

  @Test
  public void testLdapAuthenticationUsingPasswordSearch() throws Exception {
    // The only change from the bind test is that the metadata broker reads the userPassword
    // attribute of the LDAP entry.
    RbacClusters.Config clusterConfig = KafkaConfigSetupHelper.justLDAP(BROKER_USER)
        .overrideMetadataBrokerConfig("ldap.user.password.attribute", "userPassword");
    rbacClusters = new RbacClusters(clusterConfig);

    int uniqueInt = TestStabilityUtil.getUniqueInteger();
    String username = "testUser-" + uniqueInt;
    String password = username + "-password";
    ldapCrud.createUser(username, password);
    rbacClusters.assignRole(
        //assign user full access to Topic:TestTopic
        "User",
        username,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType
            .LITERAL)));
    verifyClientAuthentication(username, password);
    verifyBadPasswordFailure(username, "invalid", "with an invalid password");
    verifyBadPasswordFailure(username, "", "with an empty string password");

    int uniqueInt1 = TestStabilityUtil.getUniqueInteger();
    String username1 = "testUser-" + uniqueInt1;
    String password1 = username1 + "-password";
    ldapCrud.createUser(username1, encryptLdapPassword(password1));
    rbacClusters.assignRole(
        //assign user full access to Topic:TestTopic
        "User",
        username1,
        "ResourceOwner",
        rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "TestTopic", PatternType
            .LITERAL)));
    verifyClientAuthentication(username1, password1);
    verifyBadPasswordFailure(username1, "invalid", "with an invalid password");
    verifyBadPasswordFailure(username1, "", "with an empty string password");
  }

  /**
   * Authorizes two Write actions in one call and expects the results in action order. Index 0 is
   * TestTopic, ALLOWED through the role, and index 1 is SensitiveTopic, DENIED.
   */
  private void verifyClientAuthentication(String username, String goodPassword)
      throws Exception {
    try (RestAuthorizer restAuthorizer = createClient(username, goodPassword)) {
      Action action1 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()),
          new ResourceType("Topic"), "TestTopic",
          new Operation("Write"));
      Action action2 = new Action(Scope.kafkaClusterScope(rbacClusters.kafkaClusterId()),
          new ResourceType("Topic"), "SensitiveTopic",
          new Operation("Write"));
      List<AuthorizeResult> result = restAuthorizer
          .authorize(new KafkaPrincipal("User", username), "", Arrays.asList(action1, action2));
      Assert.assertEquals(2L, result.size());
      Assert.assertEquals(AuthorizeResult.ALLOWED, result.get(0));
      Assert.assertEquals(AuthorizeResult.DENIED, result.get(1));
    }
  }


  /**
   * Passes only when authorize throws a RuntimeException whose cause is a Kafka TimeoutException,
   * which createClient's short timeouts are set up to produce.
   */
  private static void verifyBadPasswordFailure(String username, String badPassword,
      String failReason) {

    try (RestAuthorizer restAuthorizer = createClient(username, badPassword)) {
      // The cluster id and host are fixed values unrelated to the running cluster, because only
      // the failure is checked.
      Action action1 = new Action(Scope.kafkaClusterScope("clusterID"),
          new ResourceType("Topic"), "SensitiveTopic",
          new Operation("Write"));
      restAuthorizer
          .authorize(new KafkaPrincipal("User", username), "http://myMDShost.com",
              Arrays.asList(action1));
      // Assert.fail throws an AssertionError, which is an Error, so neither catch below swallows
      // it.
      Assert.fail("Should not have been able to make a successful call with RestAuthorizer "
          + "because : " + failReason);
    } catch (RuntimeException e) {
      Throwable cause = e.getCause();
      Assert.assertTrue(cause instanceof TimeoutException);
    } catch (Exception e) {
      Assert
          .fail("Unexpected exception thrown from RestAuthorizer of type:" + e.getClass()
              .getSimpleName());
    }

  }

  /**
   * Points the client at the default MDS listener with basic-auth user info "username:password".
   * For example, user testUser-7 with password x gives testUser-7:x.
   */
  private static RestAuthorizer createClient(String username, String password) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls",
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put("confluent.metadata.basic.auth.user.info",
        String.format("%s:%s", username, password));
    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());

    //this will cause the authorize call to fail if sent to Metadata Service
    configs.put("confluent.metadata.request.timeout.ms", 600);
    configs.put("confluent.metadata.http.request.timeout.ms", 200);
    RestAuthorizer restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(configs);
    return restAuthorizer;
  }

  /**
   * Returns "{MD5}" followed by the Base64 of the 16-byte MD5 digest of the UTF-8 password: 24
   * characters ending in "==".
   */
  private static String encryptLdapPassword(String password) throws Exception {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
    return "{MD5}" + DatatypeConverter.printBase64Binary(digest);
  }
}
