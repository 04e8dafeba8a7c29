package io.confluent.security.auth.provider.ldap;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Checks logins and finds group membership in an LDAP directory, asking it on every call. */
public class LdapAuthenticator {

  public static final String URL_CONFIG = "ldap.java.naming.provider.url";
  public static final String BIND_DN_CONFIG = "ldap.java.naming.security.principal";
  public static final String BIND_PASSWORD_CONFIG = "ldap.java.naming.security.credentials";
  public static final String USER_SEARCH_BASE_CONFIG = "ldap.user.search.base";
  public static final String GROUP_SEARCH_BASE_CONFIG = "ldap.group.search.base";
  /** When set, logins compare this attribute with the password instead of binding as the user. */
  public static final String USER_PASSWORD_ATTRIBUTE_CONFIG = "ldap.user.password.attribute";
  private static final String MD5_PREFIX = "{MD5}";

  private final LDAPURL url;
  private final String bindDn;
  private final String bindPassword;
  private final String userSearchBase;
  private final String groupSearchBase;
  private final String passwordAttribute;

  public LdapAuthenticator(Map<String, String> config) throws LDAPException {
    url = new LDAPURL(config.get(URL_CONFIG));
    bindDn = config.get(BIND_DN_CONFIG);
    bindPassword = config.get(BIND_PASSWORD_CONFIG);
    userSearchBase = config.get(USER_SEARCH_BASE_CONFIG);
    groupSearchBase = config.get(GROUP_SEARCH_BASE_CONFIG);
    passwordAttribute = config.get(USER_PASSWORD_ATTRIBUTE_CONFIG);
  }

  public boolean authenticate(String user, String password) {
    if (password.isEmpty()) {
      // An LDAP bind with an empty password is anonymous, not a login.
      return false;
    }
    try (LDAPConnection connection = connect()) {
      SearchResultEntry entry = findUser(connection, user);
      if (entry == null) {
        return false;
      }
      if (passwordAttribute == null) {
        connection.bind(entry.getDN(), password);
        return true;
      }
      String stored = entry.getAttributeValue(passwordAttribute);
      return stored != null
          && stored.equals(stored.startsWith(MD5_PREFIX) ? MD5_PREFIX + md5(password) : password);
    } catch (LDAPException e) {
      return false;
    }
  }

  /** The user's groups as principals ("Group:name"), from the groups naming it as a member. */
  public List<String> groups(String user) {
    try (LDAPConnection connection = connect()) {
      SearchResultEntry entry = findUser(connection, user);
      if (entry == null) {
        return Collections.emptyList();
      }
      Filter filter = Filter.createANDFilter(
          Filter.createEqualityFilter("objectClass", "groupOfNames"),
          Filter.createEqualityFilter("member", entry.getDN()));
      return connection.search(groupSearchBase, SearchScope.SUB, filter, "cn")
          .getSearchEntries().stream()
          .map(group -> "Group:" + group.getAttributeValue("cn"))
          .collect(Collectors.toList());
    } catch (LDAPException e) {
      throw new IllegalStateException("LDAP group search failed for " + user, e);
    }
  }

  private SearchResultEntry findUser(LDAPConnection connection, String user)
      throws LDAPException {
    String[] attributes = passwordAttribute == null ? new String[0] : new String[]{passwordAttribute};
    return connection.searchForEntry(userSearchBase, SearchScope.SUB,
        Filter.createEqualityFilter("uid", user), attributes);
  }

  private LDAPConnection connect() throws LDAPException {
    return new LDAPConnection(url.getHost(), url.getPort(), bindDn, bindPassword);
  }

  private static String md5(String password) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5")
          .digest(password.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
