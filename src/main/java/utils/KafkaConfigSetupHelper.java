package utils;

import io.confluent.rbacapi.server.MetadataServer;
import io.confluent.security.auth.provider.ldap.LdapAuthenticator;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

public class KafkaConfigSetupHelper {

  /** The Metadata Service on the default listener, logins checked by the default LDAP server. */
  public static RbacClusters.Config justLDAP(String superUser) {
    return new RbacClusters.Config()
        .overrideMetadataBrokerConfig(MetadataServer.LISTENERS_CONFIG,
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER)
        .overrideMetadataBrokerConfig(MetadataServer.SUPER_USERS_CONFIG, "User:" + superUser)
        .overrideMetadataBrokerConfig(LdapAuthenticator.URL_CONFIG,
            "ldap://" + LdapServer.HOST + ":" + LdapServer.PORT)
        .overrideMetadataBrokerConfig(LdapAuthenticator.BIND_DN_CONFIG, LdapServer.ADMIN_DN)
        .overrideMetadataBrokerConfig(LdapAuthenticator.BIND_PASSWORD_CONFIG,
            LdapServer.ADMIN_PASSWORD)
        .overrideMetadataBrokerConfig(LdapAuthenticator.USER_SEARCH_BASE_CONFIG,
            LdapServer.USERS_DN)
        .overrideMetadataBrokerConfig(LdapAuthenticator.GROUP_SEARCH_BASE_CONFIG,
            LdapServer.GROUPS_DN);
  }

  /** As justLDAP, and tokens signed with a new RSA key. */
  public static RbacClusters.Config ldapWithTokens(String superUser) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    File keyFile = File.createTempFile("mds-token-key", ".pem");
    keyFile.deleteOnExit();
    Files.write(keyFile.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
    return justLDAP(superUser)
        .overrideMetadataBrokerConfig(MetadataServer.TOKEN_KEY_PATH_CONFIG, keyFile.getPath());
  }
}
