/*
 * Checks the answers of a running Metadata Service's authorize call through the REST authorizer
 * client. setUp creates the LDAP users dev and kafka, puts dev in the group devs, starts the
 * clusters and binds DeveloperRead on Topic names prefixed "app-" to that group at the Kafka
 * cluster scope. Each test sends a batch of actions through authorize and compares the per-action
 * results in order. Every authorize call builds, configures and closes its own client.
 */
package integration.rbacapi.configuration;

import static org.junit.Assert.assertEquals;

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
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;

/** What the authorize call grants: through groups, per operation, at exactly one scope. */
@Category(IntegrationTest.class)
public class AuthorizeRulesTest {

  /**
   * Shared by both tests; started once in setUp and stopped once in tearDown.
   */
  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;

  @BeforeClass
  public static void setUp() throws Exception {
    // LDAP is started and filled with its users and group before the clusters are built.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    ExampleComLdapCrud ldapCrud = new ExampleComLdapCrud();
    ldapCrud.createUsers(Arrays.asList("dev", "kafka"));
    ldapCrud.createGroups(Collections.singletonList("devs"));
    ldapCrud.groupUsers("devs", "dev");
    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.justLDAP("kafka"));
    // The binding names the group, not dev, so any right dev has here comes only through
    // membership of devs.
    rbacClusters.assignRole("Group", "devs", "DeveloperRead", rbacClusters.kafkaClusterId(),
        Collections.singleton(new ResourcePattern("Topic", "app-", PatternType.PREFIXED)));
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    // Shutdown sits in a try so the security configs are cleared and the thread check runs even
    // when shutdown throws.
    try {
      rbacClusters.shutdown();
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void testGroupRoleCoversItsOperationsAndScopeOnly() {
    Scope kafka = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());
    // The same Kafka cluster with a ksql cluster added, which makes it a different scope from the
    // one the binding was made at.
    Scope ksql = new Scope.Builder().withKafkaCluster(rbacClusters.kafkaClusterId())
        .withCluster("ksql-cluster", "ksql1").build();
    // Expected in order: Read on app-orders matches the binding; Write is an operation the test
    // expects DeveloperRead not to grant; orders misses the "app-" prefix; the ksql scope is not
    // the binding's scope.
    assertEquals(Arrays.asList(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED,
        AuthorizeResult.DENIED, AuthorizeResult.DENIED),
        authorize("dev", topic(kafka, "app-orders", "Read"), topic(kafka, "app-orders", "Write"),
            topic(kafka, "orders", "Read"), topic(ksql, "app-orders", "Read")));
  }

  @Test
  public void testSuperUserIsAllowedWithoutBindings() {
    Scope kafka = Scope.kafkaClusterScope(rbacClusters.kafkaClusterId());
    // setUp binds nothing to kafka, so ALLOWED here has to come from outside the role bindings.
    assertEquals(Collections.singletonList(AuthorizeResult.ALLOWED),
        authorize("kafka", topic(kafka, "orders", "Write")));
  }

  private static Action topic(Scope scope, String name, String operation) {
    return new Action(scope, new ResourceType("Topic"), name, new Operation(operation));
  }

  /**
   * Logs in as the given user with its own name as the password. The whole call, retries included,
   * gets 10 s, and each HTTP call is cut off after 5 s. The host is sent empty.
   */
  private static List<AuthorizeResult> authorize(String user, Action... actions) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.metadata.bootstrap.server.urls",
        MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER);
    configs.put("confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    configs.put("confluent.metadata.basic.auth.user.info", user + ":" + user);
    configs.put("confluent.metadata.basic.auth.credentials.provider",
        BuiltInAuthProviders.BasicAuthCredentialProviders.USER_INFO.name());
    configs.put("confluent.metadata.request.timeout.ms", 10000);
    configs.put("confluent.metadata.http.request.timeout.ms", 5000);
    // Closing the client shuts down its dispatcher threads, which keeps them out of the thread
    // check in tearDown.
    try (RestAuthorizer restAuthorizer = new RestAuthorizer()) {
      restAuthorizer.configure(configs);
      return restAuthorizer.authorize(new KafkaPrincipal("User", user), "", Arrays.asList(actions));
    }
  }
}
