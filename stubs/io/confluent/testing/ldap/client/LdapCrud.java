// Stand-in for the outside LDAP test client: adds users and groups to a running directory.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.Arrays;
import java.util.List;

public abstract class LdapCrud {

  private final String host;
  private final int port;
  private final String adminDn;
  private final String adminPassword;
  private final String usersDn;
  private final String groupsDn;

  protected LdapCrud(String host, int port, String adminDn, String adminPassword,
      String usersDn, String groupsDn) {
    this.host = host;
    this.port = port;
    this.adminDn = adminDn;
    this.adminPassword = adminPassword;
    this.usersDn = usersDn;
    this.groupsDn = groupsDn;
  }

  public void createUser(String name, String password) throws LDAPException {
    try (LDAPConnection connection = connect()) {
      connection.add(new Entry(userDn(name),
          new Attribute("objectClass", "inetOrgPerson"), new Attribute("uid", name),
          new Attribute("cn", name), new Attribute("sn", name),
          new Attribute("userPassword", password)));
    }
  }

  /** Each user's password is its name. */
  public void createUsers(List<String> names) throws LDAPException {
    for (String name : names) {
      createUser(name, name);
    }
  }

  public void createGroups(List<String> names) throws LDAPException {
    try (LDAPConnection connection = connect()) {
      for (String name : names) {
        connection.add(new Entry("cn=" + name + "," + groupsDn,
            new Attribute("objectClass", "groupOfNames"), new Attribute("cn", name)));
      }
    }
  }

  public void groupUsers(String group, String... users) throws LDAPException {
    String[] members = Arrays.stream(users).map(this::userDn).toArray(String[]::new);
    try (LDAPConnection connection = connect()) {
      connection.modify("cn=" + group + "," + groupsDn,
          new Modification(ModificationType.ADD, "member", members));
    }
  }

  private String userDn(String name) {
    return "uid=" + name + "," + usersDn;
  }

  private LDAPConnection connect() throws LDAPException {
    return new LDAPConnection(host, port, adminDn, adminPassword);
  }
}
