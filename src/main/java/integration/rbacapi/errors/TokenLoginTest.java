/*
 * Checks bearer-token login on a Metadata Service started with LDAP and token settings. alice logs
 * in with Basic credentials at the authenticate endpoint and reads auth_token from the JSON reply.
 * She then uses that token on a lookup of her own role bindings. The same lookup is tried with a
 * tampered token and with no Authorization header, and both are expected to be refused with 401.
 */
package integration.rbacapi.errors;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.kafka.test.utils.SecurityTestUtils;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.fluent.Request;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import utils.KafkaConfigSetupHelper;
import utils.MdsConfigUtil;

@Category(IntegrationTest.class)
public class TokenLoginTest {

  /**
   * The path names alice herself, so the server asks her for no DescribeAccess, and a 200 proves
   * only that the login worked.
   */
  private static final String LOOKUP_SELF = MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
      + "/security/1.0/lookup/rolebindings/principal/User:alice";
  private static LdapServer ldapServer;
  private static RbacClusters rbacClusters;

  @BeforeClass
  public static void setUp() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    new ExampleComLdapCrud().createUser("alice", "alice-password");
    rbacClusters = new RbacClusters(KafkaConfigSetupHelper.ldapWithTokens("kafka"));
  }

  @AfterClass
  public static void tearDown() {
    ldapServer.stop();
    try {
      rbacClusters.shutdown();
    } finally {
      SecurityTestUtils.clearSecurityConfigs();
      KafkaTestUtils.verifyThreadCleanup();
    }
  }

  @Test
  public void testIssuedTokenLogsInAndAlteredTokenDoesNot() throws Exception {
    // A Basic header value is the Base64 of "user:password".
    String basic = Base64.getEncoder()
        .encodeToString("alice:alice-password".getBytes(StandardCharsets.UTF_8));
    String body = Request.Get(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER
            + "/security/1.0/authenticate")
        .addHeader("Authorization", "Basic " + basic)
        .execute().returnContent().asString();
    String token = new ObjectMapper().readTree(body).get("auth_token").asText();
    // A lookup about oneself passes only when the token logs in as its own user.
    assertEquals(200, lookupStatus("Bearer " + token));
    // One character of the claims changed, so the signature no longer fits.
    int i = token.indexOf('.') + 5;
    // i is the fifth character after the first dot, inside the claims part. Putting 'A' there, or
    // 'B' when it already holds 'A', always changes exactly that one character.
    String altered = token.substring(0, i) + (token.charAt(i) == 'A' ? 'B' : 'A')
        + token.substring(i + 1);
    assertEquals(401, lookupStatus("Bearer " + altered));
    // With no header the filter refuses the request before the resource runs.
    assertEquals(401, lookupStatus(null));
  }

  /**
   * Reads the status instead of the content, because returnContent would throw on a 401 rather
   * than return it.
   */
  private static int lookupStatus(String authorization) throws Exception {
    Request request = Request.Get(LOOKUP_SELF);
    if (authorization != null) {
      request.addHeader("Authorization", authorization);
    }
    return request.execute().returnResponse().getStatusLine().getStatusCode();
  }
}
