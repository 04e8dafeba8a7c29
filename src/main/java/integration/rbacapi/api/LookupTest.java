/*
 * Integration tests for the role-binding lookup endpoints of the RBAC REST API, run against an
 * LDAP server and RBAC-enabled Kafka clusters that are started once per class. setupClass writes a
 * fixed set of LDAP users and groups and binds roles to them. The bindings cover one Kafka scope
 * and three scopes that add a KSQL, Connect or Schema Registry cluster, and setupClass then waits
 * until the REST listener answers. Each data provider lists callers, targets and the principals,
 * scopes or resource counts that follow from those bindings. Each test builds a Retrofit client
 * authenticated as the caller and checks the status code and body. The fixtures are shared by
 * every test and the tests only read them, so none may add or remove bindings.
 */
package integration.rbacapi.api;

import static io.confluent.kafka.test.utils.SecurityTestUtils.clearSecurityConfigs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utils.KafkaConfigSetupHelper.justLDAP;
import static utils.MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.RbacRestApi;
import io.confluent.rbacapi.retrofit.RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.awaitility.Awaitility;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import retrofit2.Call;
import retrofit2.Response;

@RunWith(DataProviderRunner.class)
@Category(IntegrationTest.class)
public class LookupTest {

  public static final String GROUP_TYPE = "Group";
  /**
   * These names serve both as LDAP user or group names and, through userPrincipalName or
   * groupPrincipalName, as the principals the role bindings are attached to.
   */
  public static final String USER_MDS_ADMINISTRATOR = "mdsUserAdministrator";
  public static final String USER_SR_ADMINISTRATOR = "schemaRegUserAdministrator";
  public static final String USER_ADMINISTRATOR = "administrator";
  public static final String USER_SECURITY_ADMIN = "sec_admin";
  public static final String GROUP_ADMINS = "admins";
  public static final String USER_ADMINISTRATOR_IN_GROUP = "administrator_in_group";
  public static final String USER_BILLING_RESOURCE_OWNER = "billing_resource_owner";
  public static final String USER_INVESTING_RESOURCE_OWNER = "investing_resource_owner";
  public static final String GROUP_INVESTING_DEVS = "investing_devs";
  public static final String USER_INVESTING_DEVELOPER = "investing_developer";
  public static final String GROUP_PAYROLL_DEVS = "payroll_devs";
  public static final String USER_PAYROLL_DEVELOPER = "payroll_developer";
  public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer";
  public static final String USER_NO_ROLE = "no_role_user";
  public static final String USER_SPECIAL_DEVELOPER = "special_developer";
  public static final String USER_INVESTING_SPECIAL_DEVELOPER = "investing_special_developer";
  /**
   * Broker principal handed to justLDAP; the data providers also use it as a caller that may read
   * any target's bindings across the known clusters.
   */
  private static final String BROKER_USER = "kafka";
  /**
   * Writes users, groups and group memberships into the LDAP directory during setupUsersAndGroups.
   */
  private static final LdapCrud ldapCrud = new ExampleComLdapCrud();
  /**
   * All four external scopes share Kafka cluster id kafka1, and the KSQL, Connect and Schema
   * Registry scopes each add one named cluster id. A binding made in one of those three is
   * therefore not part of the plain Kafka scope, which is why KsqlCluster, Connector and Subject
   * bindings never appear in the Kafka-scope expectations below.
   */
  private static final Scope EXTERNAL_KAFKA_CLUSTER_SCOPE =
      newScope("kafka1").build();
  private static final Scope EXTERNAL_KSQL_CLUSTER_SCOPE =
      newScope("kafka1").withCluster("ksql-cluster", "ksql1").build();
  private static final Scope EXTERNAL_CONNECT_CLUSTER_SCOPE =
      newScope("kafka1").withCluster("connect-cluster", "connect1").build();
  private static final Scope EXTERNAL_SR_CLUSTER_SCOPE =
      newScope("kafka1").withCluster("schema-registry-cluster", "sr1").build();
  /**
   * Shared by all tests; created in setupClass and released in teardownClass.
   */
  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;
  /**
   * Client authenticated as USER_ADMINISTRATOR, which holds UserAdmin on every external scope;
   * tests use it as a caller and to cross-check results returned to other callers.
   */
  private static RbacRestApi userAdminRbacRestApi;

  @BeforeClass
  public static void setupClass() throws Exception {
    // The directory starts empty; setupUsersAndGroups fills it after the clusters are created.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    // Clusters are configured for LDAP authentication with BROKER_USER as the broker principal.
    rbacClusters = new RbacClusters(justLDAP(BROKER_USER));
    userAdminRbacRestApi = setupUsersAndGroups(rbacClusters);
    // The REST listener may not accept connections yet, so refused connections are ignored and
    // getRoleNames is retried until it returns a successful response. After 30 seconds the wait
    // throws and the whole class fails before any test runs.
    Awaitility
        .given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> userAdminRbacRestApi
            .getRoleNames()
            .execute()
            .isSuccessful());
  }

  /**
   * The null checks cover a setupClass that failed part way, so a failed start is not hidden
   * behind a NullPointerException here.
   */
  @AfterClass
  public static void teardownClass() {
    if (ldapServer != null)
      ldapServer.stop();
    // The finally block makes the security config reset and the leaked-thread check run even when
    // cluster shutdown throws.
    try {
      if (rbacClusters != null)
        rbacClusters.shutdown();
    } finally {
      clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  /**
   * KafkaPrincipal.toString joins type and name with a colon, so userPrincipalName("kafka") gives
   * "User:kafka", the form the tests pass as targets and expect back in lookup results.
   */
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }

  private static String groupPrincipalName(String groupName) {
    return new KafkaPrincipal("Group", groupName).toString();
  }

  /**
   * Starts a scope builder with only the Kafka cluster id set; callers add further clusters with
   * withCluster before calling build.
   */
  private static Scope.Builder newScope(String kafkaId) {
    return new Scope.Builder().withKafkaCluster(kafkaId);
  }

  /**
   * Builds the whole fixture in order: LDAP users, groups, memberships, then role bindings. Every
   * expected set in the data providers below is derived from these bindings, so changing one here
   * means updating those expectations.
   */
  public static RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {
    List<String> usernames = Arrays.asList(
        USER_MDS_ADMINISTRATOR, USER_ADMINISTRATOR, USER_ADMINISTRATOR_IN_GROUP,
        USER_SR_ADMINISTRATOR, BROKER_USER, USER_SECURITY_ADMIN,
        USER_INVESTING_RESOURCE_OWNER, USER_BILLING_RESOURCE_OWNER,
        USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER, USER_SPECIAL_DEVELOPER,
        USER_INVESTING_SPECIAL_DEVELOPER, USER_NO_ROLE
    );
    // Every principal used as a caller or target, including BROKER_USER, gets an LDAP user entry;
    // test clients later log in with the username passed as both credentials.
    ldapCrud.createUsers(usernames);
    List<String> groupNames = Arrays.asList(
        GROUP_ADMINS, GROUP_INVESTING_DEVS, GROUP_PAYROLL_DEVS
    );
    ldapCrud.createGroups(groupNames);
    // USER_INVESTING_PAYROLL_DEVELOPER belongs to both developer groups, and
    // USER_INVESTING_SPECIAL_DEVELOPER is in investing_devs while also holding direct bindings;
    // these overlaps drive the user-versus-group keys expected in resourcesForPrincipal.
    ldapCrud.groupUsers(GROUP_ADMINS, USER_ADMINISTRATOR_IN_GROUP);
    ldapCrud.groupUsers(
        GROUP_INVESTING_DEVS,
        USER_INVESTING_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER,
        USER_INVESTING_SPECIAL_DEVELOPER
    );
    ldapCrud.groupUsers(
        GROUP_PAYROLL_DEVS,
        USER_PAYROLL_DEVELOPER,
        USER_INVESTING_PAYROLL_DEVELOPER
    );
    // The MDS administrator's UserAdmin is bound on the metadata cluster scope, not kafka1, so it
    // never shows in external-scope lookups, yet the known-cluster providers still expect that
    // user to read any target's bindings.
    Scope mdsKafkaScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());
    rbacClusters.assignRole("User", USER_MDS_ADMINISTRATOR, "UserAdmin", mdsKafkaScope, Collections.emptySet());
    // USER_ADMINISTRATOR holds UserAdmin on every external scope, which is why the Kafka-scope
    // UserAdmin lookup returns only that user; USER_SR_ADMINISTRATOR's UserAdmin covers the Schema
    // Registry scope alone.
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KSQL_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_CONNECT_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, Collections.emptySet());
    // SecurityAdmin on the Kafka scope is what lets USER_SECURITY_ADMIN read USER_ADMINISTRATOR's
    // Kafka-scope bindings in the fully-qualified-cluster tests.
    rbacClusters.assignRole("User", USER_SECURITY_ADMIN, "SecurityAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.emptySet());
    rbacClusters.assignRole("User", USER_SR_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, Collections.emptySet());

    // Returned client authenticates as USER_ADMINISTRATOR; setupClass polls it until the listener
    // is reachable before any test uses it.
    RbacRestApi rbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_ADMINISTRATOR, USER_ADMINISTRATOR);
    //permissions
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));
    // A literal "*" Topic pattern binds ResourceOwner on every topic, so both USER_ADMINISTRATOR
    // and the admins group match a lookup on billing-paid, and USER_ADMINISTRATOR_IN_GROUP may
    // look up topic bindings through the group.
    rbacClusters.assignRole("Group", GROUP_ADMINS, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Topic", "*", PatternType.LITERAL)));
    // Prefixed patterns match any topic whose name starts with the prefix, including the prefix
    // itself: investing-gold and investing- match investing-, while investing without the hyphen
    // does not.
    rbacClusters.assignRole("Group", GROUP_INVESTING_DEVS,"DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));
    rbacClusters.assignRole("Group", GROUP_INVESTING_DEVS,"DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));
    // Each developer group also holds one binding outside the Kafka scope (KSQL for
    // investing_devs, Connect for payroll_devs), which is what the known-cluster lookups report
    // for their members.
    rbacClusters.assignRole("Group", GROUP_PAYROLL_DEVS,"DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));
    rbacClusters.assignRole("Group", GROUP_PAYROLL_DEVS,"DeveloperRead", EXTERNAL_CONNECT_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Connector", "*", PatternType.LITERAL)));
    
    // Each resource owner may look up bindings on topics under its own prefix and is refused on
    // other prefixes, as allowedTopicLookups and deniedTopicLookups check.
    rbacClusters.assignRole("User", USER_INVESTING_RESOURCE_OWNER, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Topic", "investing-", PatternType.PREFIXED)));
    rbacClusters.assignRole("User", USER_BILLING_RESOURCE_OWNER, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Topic", "billing-", PatternType.PREFIXED)));
    
    // Four literal topics for USER_SPECIAL_DEVELOPER give the 4 leaves in resourcesForPrincipal;
    // investing-stocks is covered both here and by investing_devs' prefix, so a lookup on it
    // returns both principals.
    rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE,
        Stream.of(new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL),
        new ResourcePattern("Topic", "payroll-texas", PatternType.LITERAL),
        new ResourcePattern("Topic", "investing-stocks", PatternType.LITERAL),
        new ResourcePattern("Topic", "investing-bonds", PatternType.LITERAL))
        .collect(Collectors.toSet()));
    
    // Subject bindings sit in the Schema Registry scope, so they add to the known-cluster results
    // but to no Kafka-scope count.
    rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));
    // One literal topic here plus membership in investing_devs gives
    // USER_INVESTING_SPECIAL_DEVELOPER two Kafka-scope leaves: billing-invoices under the user and
    // investing- under the group.
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE, Stream.of(
        new ResourcePattern("Topic", "billing-invoices", PatternType.LITERAL))
        .collect(Collectors.toSet()));
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE,  Collections.singleton(new ResourcePattern("KsqlCluster", "*", PatternType.LITERAL)));
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Subject", "*", PatternType.LITERAL)));
    return rbacRestApi;
  }

  /**
   * Executes the call synchronously, requires HTTP 200, and compares the body as a set, so the
   * order of returned principal names does not matter and repeated names would collapse into one.
   */
  private void verifyLookupReturnedPrincipalNames(Call<List<String>> request, Set<String> expected) throws Exception {
    Response<List<String>> response = request.execute();
    assertEquals(200, response.code());
    List<String> results = response.body();
    Set<String> resultSet = new HashSet<>(results);
    assertEquals(expected, resultSet);
  }

  /**
   * Kafka-scope lookups by role alone. UserAdmin yields only USER_ADMINISTRATOR because the other
   * UserAdmin holders are bound in other scopes. DeveloperWrite has no bindings and yields an
   * empty set. DeveloperRead yields every principal with a Kafka-scope DeveloperRead binding,
   * whatever the topic.
   */
  @DataProvider
  public static Object[][] noResourceLookups() {
    return new Object[][]{
        {"UserAdmin", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR))},
        {"DeveloperWrite", Utils.mkSet()},
        {"DeveloperRead", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS))}
    };
  }

  /**
   * Runs as the user administrator, so these rows test lookup results rather than authorization.
   */
  @Test
  @UseDataProvider("noResourceLookups")
  public void test_noResourceLookups(String roleName, Set<String> expected) throws Exception {
    verifyLookupReturnedPrincipalNames(userAdminRbacRestApi.getPrincipalsWithRole(roleName, EXTERNAL_KAFKA_CLUSTER_SCOPE), expected);
  }
  /**
   * Rows are role, topic and expected principals. A topic matches a binding when it equals a
   * literal name, when the literal is "*", or when it starts with a prefixed pattern. For example,
   * ResourceOwner on billing-paid matches the two wildcard bindings and the billing- prefix,
   * giving three principals.
   */
  @DataProvider
  public static Object[][] topicLookups() {
    return new Object[][]{
        {"DeveloperRead", "billing-invoices", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},
        {"DeveloperRead", "investing-gold", Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing-stocks", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing-", Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {"DeveloperRead", "investing", Utils.mkSet()},
        {"ResourceOwner", "billing-paid", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR), groupPrincipalName(GROUP_ADMINS), userPrincipalName(USER_BILLING_RESOURCE_OWNER))},
        {"DeveloperRead", "billing-paid", Utils.mkSet()},
    };
  }

  /**
   * Queries one concrete Topic in the Kafka scope as the user administrator.
   */
  @Test
  @UseDataProvider("topicLookups")
  public void test_topicLookups(String roleName, String topicName, Set<String> expected) throws Exception {
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRoleOnResource(
            roleName, "Topic", topicName, EXTERNAL_KAFKA_CLUSTER_SCOPE), expected);
  }

  /**
   * Rows are target user, the principals expected as result keys (the user and those of its groups
   * that hold Kafka-scope bindings), and the total count of resource patterns.
   * USER_INVESTING_PAYROLL_DEVELOPER has no direct bindings, so only its two groups appear, each
   * with one prefix: 2.
   */
  @DataProvider
  public static Object[][] resourcesForPrincipal() {
    return new Object[][]{
        {USER_INVESTING_PAYROLL_DEVELOPER, Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS)), 2},
        {USER_SPECIAL_DEVELOPER, Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)), 4},
        {USER_INVESTING_SPECIAL_DEVELOPER, Utils.mkSet(
            userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
            groupPrincipalName(GROUP_INVESTING_DEVS)
            ),2}
    };
  }

  /**
   * Response shape is principal to role name to resource patterns; the test checks the key set,
   * then each inner list against the per-principal, per-role endpoints, then the leaf count.
   */
  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForPrincipal(String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        userAdminRbacRestApi.getResourcesForPrincipal(
            userPrincipalName(principal), EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();
    assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    assertEquals(principalsWithResources, results.keySet());
    // For every returned principal and every role it holds in the Kafka scope, the nested entry
    // must equal what getRoleResourcesForPrincipal returns, in the same order, since List.equals
    // is order-sensitive.
    for (String principalWithResources : results.keySet()) {
      List<String> roleNames = userAdminRbacRestApi.getRoleNamesForPrincipal(principalWithResources, EXTERNAL_KAFKA_CLUSTER_SCOPE).execute().body();
      for (String roleName : roleNames) {
        List<ResourcePattern> bindings = userAdminRbacRestApi.getRoleResourcesForPrincipal(principalWithResources, roleName, EXTERNAL_KAFKA_CLUSTER_SCOPE).execute().body();
        assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }
    // Sums inner list sizes over all roles and principals; for USER_SPECIAL_DEVELOPER that is one
    // role with four topics, so 4. The int sum is widened to match the long expected value.
    assertEquals((long) leaves, results
        .values()
        .stream()
        .mapToInt(m -> m.values().stream().mapToInt(List::size).sum()).sum());
  }

  /**
   * Each self-call row is caller, target and the expected map from scope to principals holding
   * bindings there; scopes missing from the map must not be returned, and USER_NO_ROLE expects no
   * scopes at all.
   */
  @DataProvider
  public static Object[][] allowedLookupRolebindingsForAllKnownClusters() {
    Object[][] selfCalls = new Object[][]{
        {USER_INVESTING_DEVELOPER,
                USER_INVESTING_DEVELOPER,
            ImmutableMap.of(EXTERNAL_KSQL_CLUSTER_SCOPE, Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS)))},
        {USER_PAYROLL_DEVELOPER,
                USER_PAYROLL_DEVELOPER,
            ImmutableMap.of(EXTERNAL_CONNECT_CLUSTER_SCOPE, Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS)))},
        {USER_SPECIAL_DEVELOPER,
             USER_SPECIAL_DEVELOPER,
            ImmutableMap.of(EXTERNAL_SR_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)))},
        {USER_INVESTING_SPECIAL_DEVELOPER,
                USER_INVESTING_SPECIAL_DEVELOPER,
            ImmutableMap.of(EXTERNAL_KSQL_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)),
                EXTERNAL_SR_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)))},
        {USER_NO_ROLE,
                USER_NO_ROLE,
            Collections.emptyMap()}
    };

    // The self-call rows are kept, and for each one two more are added with the caller replaced by
    // BROKER_USER and by USER_MDS_ADMINISTRATOR while target and expectations stay the same, so 5
    // templates become 15 rows.
    List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
    for (Object[] template : selfCalls) {
      for (String uberAdmin : new String[]{BROKER_USER, USER_MDS_ADMINISTRATOR}) {
        // copyOf gives each added row its own array, so overwriting index 0 leaves the template
        // and the other copy unchanged.
        Object[] suCopy = Arrays.copyOf(template, template.length);
        suCopy[0] = uberAdmin;
        testData.add(suCopy);
      }
    }
    return testData.toArray(new Object[0][]);
  }

  /**
   * Passes no cluster type, unlike test_rolebindingsForSpecificClusterType, so the expectations
   * span the Kafka, KSQL, Connect and Schema Registry scopes together.
   */
  @Test
  @UseDataProvider("allowedLookupRolebindingsForAllKnownClusters")
  public void test_allowedLookupRolebindingsForAllKnownClusters(String callingUser, String targetUser, Map<Scope, Set<String>> expectedScopesAndPrincipals) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, callingUser, callingUser);
    Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetUser), null).execute();
    assertEquals(200, response.code());
    List<ScopeRoleBindingMapping> results = response.body();
    Set<Scope> expectedScopes = new HashSet<>(expectedScopesAndPrincipals.keySet());
    // The count check plus per-scope membership and principal comparison tie the reply to the
    // expected map, provided each scope comes back once.
    assertEquals(expectedScopes.size(), results.size());
    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      Scope actualScope = scopeRoleBindingMapping.scope();
      assertTrue(
          String.format("Returned %s scope not expected for '%s' principal", actualScope, callingUser),
          expectedScopes.contains(actualScope));
      Set<String> expectedUsers = expectedScopesAndPrincipals.get(actualScope);
      Set<String> actualUsers = scopeRoleBindingMapping.rolebindings().keySet();
      assertEquals(expectedUsers, actualUsers);
    }
  }

  /**
   * Callers without rights over the target are a peer developer, USER_ADMINISTRATOR_IN_GROUP
   * (whose group only owns topics), a UserAdmin limited to Schema Registry, and a user with no
   * role. Each must get 403.
   */
  @DataProvider
  public static Object[][] deniedLookupRolebindingsForAllKnownClusters() {
    return new Object[][]{
        {USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER},
        {USER_ADMINISTRATOR_IN_GROUP, USER_PAYROLL_DEVELOPER},
        {USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER},
        {USER_NO_ROLE, USER_PAYROLL_DEVELOPER},
    };
  }

  @Test
  @UseDataProvider("deniedLookupRolebindingsForAllKnownClusters")
  public void test_deniedLookupRolebindingsForAllKnownClusters(String callingUser, String targetUser) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, callingUser, callingUser);
    Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetUser), null).execute();
    assertEquals(403, response.code());
  }

  /**
   * Uses the same caller expansion as the known-clusters provider; each row names one cluster type
   * and the one scope, or none, the target has bindings in for that type.
   * USER_INVESTING_SPECIAL_DEVELOPER with KAFKA_CLUSTER expects only the plain Kafka scope, not
   * its KSQL or Schema Registry scopes.
   */
  @DataProvider
  public static Object[][] positiveRolebindingsForSpecificClusterType() {
    Object[][] selfCalls = new Object[][]{
        {USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER, ClusterType.KSQL_CLUSTER, ImmutableSet.of(EXTERNAL_KSQL_CLUSTER_SCOPE)},
        {USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER, ClusterType.CONNECT_CLUSTER, ImmutableSet.of(EXTERNAL_CONNECT_CLUSTER_SCOPE)},
        {USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER, ClusterType.SCHEMA_REGISTRY_CLUSTER, ImmutableSet.of(EXTERNAL_SR_CLUSTER_SCOPE)},
        {USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER, ClusterType.KAFKA_CLUSTER, ImmutableSet.of(EXTERNAL_KAFKA_CLUSTER_SCOPE)},
        {USER_NO_ROLE, USER_NO_ROLE, ClusterType.KAFKA_CLUSTER, Collections.emptySet()},
    };
    List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
    for (Object[] template : selfCalls) {
      for (String uberAdmin : new String[]{BROKER_USER, USER_MDS_ADMINISTRATOR}) {
        Object[] suCopy = Arrays.copyOf(template, template.length);
        suCopy[0] = uberAdmin;
        testData.add(suCopy);
      }
    }
    return testData.toArray(new Object[0][]);
  }

  @Test
  @UseDataProvider("positiveRolebindingsForSpecificClusterType")
  public void test_rolebindingsForSpecificClusterType(String callingPrincipal, String targetPrincipal, ClusterType clusterType, Set<Scope> expectedScopes) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, callingPrincipal, callingPrincipal);
    Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetPrincipal), clusterType).execute();
    assertEquals(200, response.code());
    List<ScopeRoleBindingMapping> results = response.body();
    // Only scopes are checked here; the principals per scope are covered by the known-clusters
    // test.
    assertEquals(expectedScopes.size(), results.size());
    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      Scope scope = scopeRoleBindingMapping.scope();
      assertTrue(
          String.format("Returned %s scope not expected for '%s' principal", scope, callingPrincipal),
          expectedScopes.contains(scope));
    }
  }

  /**
   * Rows are caller, target, requested scope, scope expected in the reply and principals expected.
   * When the target has no bindings in the requested scope, the reply still succeeds with a Scope
   * built with nothing set and no principals, as for USER_NO_ROLE or for USER_SR_ADMINISTRATOR
   * asking about USER_PAYROLL_DEVELOPER.
   */
  @DataProvider
  public static Object[][] allowedRolebindingsForFullyQualifiedCluster() {
    return new Object[][]{
        {USER_INVESTING_DEVELOPER,       USER_INVESTING_DEVELOPER,
            EXTERNAL_KSQL_CLUSTER_SCOPE, EXTERNAL_KSQL_CLUSTER_SCOPE,
            Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {USER_PAYROLL_DEVELOPER,         USER_PAYROLL_DEVELOPER,
            EXTERNAL_CONNECT_CLUSTER_SCOPE,  EXTERNAL_CONNECT_CLUSTER_SCOPE,
            Utils.mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS))},
        {USER_SPECIAL_DEVELOPER,         USER_SPECIAL_DEVELOPER,
            EXTERNAL_SR_CLUSTER_SCOPE,  EXTERNAL_SR_CLUSTER_SCOPE,
            Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER))},
        {USER_INVESTING_SPECIAL_DEVELOPER,USER_INVESTING_SPECIAL_DEVELOPER,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,    EXTERNAL_KAFKA_CLUSTER_SCOPE,
            Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS),     userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},
        {USER_SECURITY_ADMIN,            USER_SECURITY_ADMIN,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,          EXTERNAL_KAFKA_CLUSTER_SCOPE,
            Utils.mkSet(userPrincipalName(USER_SECURITY_ADMIN))},
        {USER_NO_ROLE,                   USER_NO_ROLE,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,    new Scope.Builder().build(),
            Utils.mkSet()},
        {BROKER_USER,                   USER_INVESTING_DEVELOPER,
            EXTERNAL_KSQL_CLUSTER_SCOPE,    EXTERNAL_KSQL_CLUSTER_SCOPE,
            Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {USER_SECURITY_ADMIN,           USER_ADMINISTRATOR,
            EXTERNAL_KAFKA_CLUSTER_SCOPE,    EXTERNAL_KAFKA_CLUSTER_SCOPE,
                Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR))},
        {BROKER_USER,              USER_NO_ROLE,
            EXTERNAL_KSQL_CLUSTER_SCOPE,    new Scope.Builder().build(),
            Utils.mkSet()},
        {USER_SR_ADMINISTRATOR,USER_INVESTING_SPECIAL_DEVELOPER,
             EXTERNAL_SR_CLUSTER_SCOPE,    EXTERNAL_SR_CLUSTER_SCOPE,
            Utils.mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},
        {USER_SR_ADMINISTRATOR,USER_PAYROLL_DEVELOPER,
             EXTERNAL_SR_CLUSTER_SCOPE,    new Scope.Builder().build(),
                Utils.mkSet()},
    };
  }
  
  /**
   * Looks up a single scope rather than all known clusters, so the reply is one mapping whose
   * scope and principal keys are compared exactly.
   */
  @Test
  @UseDataProvider("allowedRolebindingsForFullyQualifiedCluster")
  public void test_allowedRolebindingsForFullyQualifiedCluster(String callingPrincipal, String targetPrincipal, Scope targetScope, Scope expectedScope, Set<String> expectedPrincipals) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, callingPrincipal, callingPrincipal);
    Response<ScopeRoleBindingMapping> response =
        selfRbacRestApi.rolebindingsForFullyQualifiedCluster(userPrincipalName(targetPrincipal), targetScope).execute();
    assertEquals(200, response.code());
    ScopeRoleBindingMapping result = response.body();
    assertEquals(expectedScope, result.scope());
    Set<String> actualUsers = result.rolebindings().keySet();
    assertEquals(expectedPrincipals, actualUsers);
  }
  
  /**
   * Each row must get 403. USER_MDS_ADMINISTRATOR is refused here for the KSQL scope even though
   * the known-clusters provider lets it read USER_INVESTING_DEVELOPER's bindings.
   */
  @DataProvider
  public static Object[][] deniedChecksRolebindingsForFullyQualifiedCluster() {
    return new Object[][]{
        {USER_NO_ROLE,                   USER_PAYROLL_DEVELOPER,
            EXTERNAL_CONNECT_CLUSTER_SCOPE},
        {USER_INVESTING_DEVELOPER,                   USER_PAYROLL_DEVELOPER,
                            EXTERNAL_CONNECT_CLUSTER_SCOPE},
        {USER_MDS_ADMINISTRATOR,USER_INVESTING_DEVELOPER,
                            EXTERNAL_KSQL_CLUSTER_SCOPE},
        {USER_SR_ADMINISTRATOR,USER_INVESTING_SPECIAL_DEVELOPER,
                            EXTERNAL_CONNECT_CLUSTER_SCOPE}, // principal doesn't have role on target cluster
    };
  }
  
  @Test
  @UseDataProvider("deniedChecksRolebindingsForFullyQualifiedCluster")
  public void test_deniedChecksRolebindingsForFullyQualifiedCluster(String callingPrincipal, String targetPrincipal, Scope targetScope) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, callingPrincipal, callingPrincipal);
    Response<ScopeRoleBindingMapping> response =
        selfRbacRestApi.rolebindingsForFullyQualifiedCluster(userPrincipalName(targetPrincipal), targetScope).execute();
    assertEquals(403, response.code());
  }

  /**
   * Same checks as test_getResourcesForPrincipal but with the target as its own caller, so a user
   * may read its own and its groups' resources; the expected lists still come from the
   * administrator client.
   */
  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForSelf(String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, principal, principal);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        selfRbacRestApi.getResourcesForPrincipal(
            userPrincipalName(principal), EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();
    assertEquals(200, response.code());
    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    assertEquals(principalsWithResources, results.keySet());
    for (String principalWithResources : results.keySet()) {
      List<String> roleNames = userAdminRbacRestApi.getRoleNamesForPrincipal(principalWithResources, EXTERNAL_KAFKA_CLUSTER_SCOPE).execute().body();
      for (String roleName : roleNames) {
        List<ResourcePattern> bindings = userAdminRbacRestApi.getRoleResourcesForPrincipal(principalWithResources, roleName, EXTERNAL_KAFKA_CLUSTER_SCOPE).execute().body();
        Assert.assertEquals(bindings, results.get(principalWithResources).get(roleName));
      }
    }
    assertEquals((long) leaves, results
        .values()
        .stream()
        .mapToInt(m -> m.values().stream().mapToInt(List::size).sum()).sum());
  }
  /**
   * USER_PAYROLL_DEVELOPER holds no UserAdmin or SecurityAdmin binding and must get 403 for every
   * target in resourcesForPrincipal, none of which is itself; only the first provider column is
   * used.
   */
  @Test
  @UseDataProvider("resourcesForPrincipal")
  public void test_getResourcesForOthersBlocked(String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {
    final RbacRestApi blockedRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        blockedRbacRestApi.getResourcesForPrincipal(
            userPrincipalName(principal), EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();
    assertEquals(403, response.code());
  }
  
  /**
   * Membership in payroll_devs does not let USER_PAYROLL_DEVELOPER read that group's resources;
   * the group principal is written out with the same "Group:" form groupPrincipalName produces.
   */
  @Test
  public void test_getResourcesForGroupBlocked() throws Exception {
    final RbacRestApi blockedRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        blockedRbacRestApi.getResourcesForPrincipal(
            "Group:" + GROUP_PAYROLL_DEVS, EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();
    assertEquals(403, response.code());
  }

  /**
   * The administrator gets exactly one principal, one role and one prefix; the group's Connector
   * binding is absent because it lies in the Connect scope. Map and List equality compare
   * contents, so the immutable expectation matches whatever collection types the body deserializes
   * into.
   */
  @Test
  public void test_getResourcesForGroupAllowedForAdmin() throws Exception {
    final RbacRestApi adminRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, USER_ADMINISTRATOR, USER_ADMINISTRATOR);
    final String group = "Group:" + GROUP_PAYROLL_DEVS;
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        adminRbacRestApi.getResourcesForPrincipal(
            group, EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();
    assertEquals(200, response.code());
    assertEquals(ImmutableMap.of(group, ImmutableMap.of("DeveloperRead", ImmutableList.of(
        new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)))), response.body());
  }
  /**
   * Callers who own the topic, directly by prefix or through the admins group's wildcard, may look
   * up its bindings; rows are caller, role, topic and expected principals.
   */
  @DataProvider
  public static Object[][] allowedTopicLookups() {
    return new Object[][]{
        {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing-stocks", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS))},
        {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing-", Utils.mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        {USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "billing-paid", Utils.mkSet(userPrincipalName(USER_ADMINISTRATOR), groupPrincipalName(GROUP_ADMINS), userPrincipalName(USER_BILLING_RESOURCE_OWNER))},
        {USER_BILLING_RESOURCE_OWNER, "DeveloperRead", "billing-paid", Utils.mkSet()},
        {USER_ADMINISTRATOR_IN_GROUP, "DeveloperRead", "investing-stocks", Utils.mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS))},
    };
  }
   
  @Test
  @UseDataProvider("allowedTopicLookups")
  public void test_allowedTopicLookups(String callingUser, String roleName, String topicName, Set<String> expected) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, callingUser, callingUser);
    verifyLookupReturnedPrincipalNames(
        selfRbacRestApi.getPrincipalsWithRoleOnResource(
        roleName, "Topic", topicName, EXTERNAL_KAFKA_CLUSTER_SCOPE), expected);
  }
  /**
   * Here the caller owns no matching topic. investing is refused to the investing resource owner
   * because it does not start with investing-. USER_SPECIAL_DEVELOPER is refused even on
   * billing-invoices, which it can read, because DeveloperRead does not grant lookup.
   */
  @DataProvider
  public static Object[][] deniedTopicLookups() {
    return new Object[][]{
        {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "billing-paid"},
        {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "billing-"},
        {USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing"},
        {USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "investing-"},
        {USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "investing-stocks"},
        {USER_SPECIAL_DEVELOPER, "ResourceOwner", "billing-invoices"},
        {USER_SPECIAL_DEVELOPER, "DeveloperRead", "billing-invoices"},
    };
  }

  /**
   * Only the status is checked: a denied lookup must be 403 whichever role is asked about.
   */
  @Test
  @UseDataProvider("deniedTopicLookups")
  public void test_deniedTopicLookups(String callingUser, String roleName, String topicName) throws Exception {
    final RbacRestApi selfRbacRestApi = RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_LISTENER, callingUser, callingUser);
    Response<List<String>> response = selfRbacRestApi.getPrincipalsWithRoleOnResource(
        roleName, "Topic", topicName, EXTERNAL_KAFKA_CLUSTER_SCOPE).execute();
    assertEquals(response.code(), 403);
  }
}
