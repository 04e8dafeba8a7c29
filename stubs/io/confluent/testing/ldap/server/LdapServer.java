// Stand-in for the outside LDAP test server: UnboundID's in-memory directory for example.com.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;

import java.net.InetAddress;
import java.security.MessageDigest;

public class LdapServer {

  public static final String HOST = "localhost";
  public static final int PORT = 10389;
  public static final String BASE_DN = "dc=example,dc=com";
  public static final String USERS_DN = "ou=users," + BASE_DN;
  public static final String GROUPS_DN = "ou=groups," + BASE_DN;
  public static final String ADMIN_DN = "cn=admin," + BASE_DN;
  public static final String ADMIN_PASSWORD = "admin-secret";

  private final InMemoryDirectoryServer server;

  private LdapServer() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
        "default", InetAddress.getByName(HOST), PORT, null));
    // Clear passwords stay clear; stored "{MD5}" digests are checked against the bind password.
    config.setPasswordEncoders(null, new UnsaltedMessageDigestInMemoryPasswordEncoder(
        "{MD5}", Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("MD5")));
    server = new InMemoryDirectoryServer(config);
  }

  public static LdapServer defaultServerNoUsers() throws Exception {
    return new LdapServer();
  }

  public LdapServer start() throws Exception {
    server.startListening();
    server.add("dn: " + BASE_DN, "objectClass: domain", "dc: example");
    server.add("dn: " + USERS_DN, "objectClass: organizationalUnit", "ou: users");
    server.add("dn: " + GROUPS_DN, "objectClass: organizationalUnit", "ou: groups");
    return this;
  }

  public void stop() {
    server.shutDown(true);
  }
}
