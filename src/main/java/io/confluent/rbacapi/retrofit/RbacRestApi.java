/*
 * Retrofit interface whose methods match the endpoints of RbacResource, one each. The paths have
 * no leading slash, so they resolve under the base URL given by RbacRetrofitFactory, whose client
 * adds the Basic login. Each method only returns a Call, and nothing is sent until it is executed
 * or enqueued. The server answers 403 on lookups the caller may not make.
 */
package io.confluent.rbacapi.retrofit;

import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The Metadata Service's RBAC calls. A lookup's scope travels as the JSON body, hence POST. */
public interface RbacRestApi {

  @GET("security/1.0/roleNames")
  Call<List<String>> getRoleNames();

  /**
   * The server requires DescribeAccess on the Cluster named kafka-cluster at this scope.
   */
  @POST("security/1.0/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(@Path("roleName") String roleName, @Body Scope scope);

  /**
   * Here the DescribeAccess check is made on the resource named in the path instead of the
   * cluster.
   */
  @POST("security/1.0/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(@Path("roleName") String roleName,
      @Path("resourceType") String resourceType, @Path("resourceName") String resourceName,
      @Body Scope scope);

  /**
   * The principal is written as type and name, such as "User:alice". The server adds that user's
   * LDAP groups before looking up, and the result is keyed by principal, then role.
   */
  @POST("security/1.0/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
      @Path("principal") String principal, @Body Scope scope);

  /**
   * Only the server decides whether the principal's groups count here.
   */
  @POST("security/1.0/lookup/principal/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal,
      @Body Scope scope);

  /**
   * Returns the patterns of one role for one principal at the scope.
   */
  @POST("security/1.0/lookup/principal/{principal}/role/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(@Path("principal") String principal,
      @Path("roleName") String roleName, @Body Scope scope);

  /** A null cluster type asks for the bindings on every known scope. */
  @GET("security/1.0/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(
      @Path("principal") String principal, @Query("clusterType") ClusterType clusterType);

  /**
   * POST twin of the GET lookup above. It returns one mapping for the given scope, and the server
   * sends an empty scope back when nothing is bound there.
   */
  @POST("security/1.0/lookup/rolebindings/principal/{principal}")
  Call<ScopeRoleBindingMapping> rolebindingsForFullyQualifiedCluster(
      @Path("principal") String principal, @Body Scope scope);
}
