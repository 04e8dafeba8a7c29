// Stand-in for the outside LDAP test client bound to the default example.com test server.
package io.confluent.testing.ldap.client;

import io.confluent.testing.ldap.server.LdapServer;

public class ExampleComLdapCrud extends LdapCrud {

  public ExampleComLdapCrud() {
    super(LdapServer.HOST, LdapServer.PORT, LdapServer.ADMIN_DN, LdapServer.ADMIN_PASSWORD,
        LdapServer.USERS_DN, LdapServer.GROUPS_DN);
  }
}
