/*
 * JAX-RS resource behind AuthenticationFilter, so every method runs for a caller who has already
 * logged in. Lookups and authorize first turn a principal into itself plus, for a user, its LDAP
 * groups, then ask the store. Access checks go through the same store.allowed as authorize, with
 * DescribeAccess as the operation. authenticate issues tokens through JwtTokenService, which the
 * filter later accepts as Bearer logins.
 */
package io.confluent.rbacapi.server;

import io.confluent.common.security.jetty.JwtTokenService;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.provider.ldap.LdapAuthenticator;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBindingStore;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.jose4j.lang.JoseException;

/**
 * Token login, authorize and the RBAC lookups. A lookup about others needs DescribeAccess on the
 * Cluster at the scope asked about; refusals answer 403.
 */
@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RbacResource {

  /**
   * The check on lookups about others is made against this one Cluster resource name at the scope
   * asked about.
   */
  private static final String CLUSTER_TYPE = "Cluster";
  private static final String CLUSTER_NAME = "kafka-cluster";
  private static final String DESCRIBE_ACCESS = "DescribeAccess";

  private final RoleBindingStore store;
  private final LdapAuthenticator ldap;
  private final JwtTokenService tokens;
  private final Scope metadataScope;

  public RbacResource(RoleBindingStore store, LdapAuthenticator ldap, JwtTokenService tokens,
      Scope metadataScope) {
    this.store = store;
    this.ldap = ldap;
    this.tokens = tokens;
    this.metadataScope = metadataScope;
  }

  /** The authorize call's body. */
  public static class AuthorizeRequest {
    /**
     * Read as "User:alice" style text and expanded to groups before checking.
     */
    public String userPrincipal;
    public String host;
    /**
     * One AuthorizeResult comes back per action, in this order.
     */
    public List<Action> actions;
  }

  @GET
  @Path("authenticate")
  public Map<String, Object> authenticate(@Context SecurityContext context) throws JoseException {
    if (tokens == null) {
      throw new NotFoundException("No token key is configured");
    }
    Map<String, Object> token = new LinkedHashMap<>();
    token.put("auth_token", tokens.issue(context.getUserPrincipal().getName()));
    token.put("token_type", "Bearer");
    token.put("expires_in", JwtTokenService.EXPIRES_IN_SECONDS);
    return token;
  }

  @PUT
  @Path("authorize")
  public List<AuthorizeResult> authorize(AuthorizeRequest request) {
    List<String> principals = principals(request.userPrincipal);
    return request.actions.stream()
        .map(action -> store.allowed(principals, action.scope(), action.resourceType().name(),
            action.resourceName(), action.operation().name())
            ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }

  @GET
  @Path("roleNames")
  public List<String> roleNames() {
    return store.roleNames();
  }

  @POST
  @Path("lookup/role/{roleName}")
  public List<String> principalsWithRole(@Context SecurityContext context,
      @PathParam("roleName") String role, Scope scope) {
    requireDescribeAccess(context, scope, CLUSTER_TYPE, CLUSTER_NAME);
    return store.principalsWithRole(role, scope);
  }

  @POST
  @Path("lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> principalsWithRoleOnResource(@Context SecurityContext context,
      @PathParam("roleName") String role, @PathParam("resourceType") String resourceType,
      @PathParam("resourceName") String resourceName, Scope scope) {
    requireDescribeAccess(context, scope, resourceType, resourceName);
    return store.principalsWithRole(role, scope, resourceType, resourceName);
  }

  @POST
  @Path("lookup/principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> resources(
      @Context SecurityContext context, @PathParam("principal") String principal, Scope scope) {
    requireSelfOrDescribeAccess(context, principal, scope);
    return store.rolebindings(principals(principal), scope);
  }

  @POST
  @Path("lookup/principal/{principal}/roleNames")
  public List<String> roleNames(@Context SecurityContext context,
      @PathParam("principal") String principal, Scope scope) {
    requireSelfOrDescribeAccess(context, principal, scope);
    return store.roleNames(principal, scope);
  }

  @POST
  @Path("lookup/principal/{principal}/role/{roleName}/resources")
  public List<ResourcePattern> roleResources(@Context SecurityContext context,
      @PathParam("principal") String principal, @PathParam("roleName") String role, Scope scope) {
    requireSelfOrDescribeAccess(context, principal, scope);
    return store.patterns(principal, role, scope);
  }

  @GET
  @Path("lookup/rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindings(@Context SecurityContext context,
      @PathParam("principal") String principal, @QueryParam("clusterType") ClusterType type) {
    requireSelfOrDescribeAccess(context, principal, metadataScope);
    return store.rolebindings(principals(principal), type);
  }

  @POST
  @Path("lookup/rolebindings/principal/{principal}")
  public ScopeRoleBindingMapping rolebindings(@Context SecurityContext context,
      @PathParam("principal") String principal, Scope scope) {
    requireSelfOrDescribeAccess(context, principal, scope);
    Map<String, Map<String, List<ResourcePattern>>> found =
        store.rolebindings(principals(principal), scope);
    return new ScopeRoleBindingMapping(found.isEmpty() ? new Scope.Builder().build() : scope, found);
  }

  /** The principal and, for a user, its LDAP groups. */
  private List<String> principals(String principal) {
    List<String> principals = new ArrayList<>();
    principals.add(principal);
    // Splits "User:alice" at the colon into type User and name alice. Only type User is expanded,
    // so "Group:devs" stays a single entry.
    KafkaPrincipal parsed = SecurityUtils.parseKafkaPrincipal(principal);
    if (KafkaPrincipal.USER_TYPE.equals(parsed.getPrincipalType())) {
      principals.addAll(ldap.groups(parsed.getName()));
    }
    return principals;
  }

  private static String caller(SecurityContext context) {
    // Builds "User:<name>" from the name the filter logged in, which is the form compared against
    // lookup targets.
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, context.getUserPrincipal().getName())
        .toString();
  }

  private void requireDescribeAccess(SecurityContext context, Scope scope, String resourceType,
      String resourceName) {
    if (!store.allowed(principals(caller(context)), scope, resourceType, resourceName,
        DESCRIBE_ACCESS)) {
      throw new ForbiddenException();
    }
  }

  /** Group membership gives no right to look a group up. */
  private void requireSelfOrDescribeAccess(SecurityContext context, String target, Scope scope) {
    // The comparison is of exact strings, so "User:alice" is treated as self but "user:alice"
    // falls through to the access check.
    if (!caller(context).equals(target)) {
      requireDescribeAccess(context, scope, CLUSTER_TYPE, CLUSTER_NAME);
    }
  }
}
