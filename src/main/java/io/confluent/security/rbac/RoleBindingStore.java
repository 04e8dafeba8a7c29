package io.confluent.security.rbac;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The role bindings, held in memory: scope, then principal, then role, then patterns, each in the
 * order it was first assigned. A binding counts only at exactly its own scope.
 */
public class RoleBindingStore {

  private static final String ALL_OPERATIONS = "All";
  private static final Map<String, Set<String>> ROLE_OPERATIONS = ImmutableMap.of(
      "UserAdmin", ImmutableSet.of("DescribeAccess", "AlterAccess"),
      "SecurityAdmin", ImmutableSet.of("DescribeAccess"),
      "ResourceOwner", ImmutableSet.of(ALL_OPERATIONS),
      "DeveloperRead", ImmutableSet.of("Read", "Describe"),
      "DeveloperWrite", ImmutableSet.of("Write", "Describe"));
  /** These roles are bound to a scope without patterns and cover every resource in it. */
  private static final Set<String> SCOPE_ROLES = ImmutableSet.of("UserAdmin", "SecurityAdmin");

  private final Set<String> superUsers;
  private final Map<Scope, Map<String, Map<String, Set<ResourcePattern>>>> bindings =
      new LinkedHashMap<>();

  public RoleBindingStore(Collection<String> superUsers) {
    this.superUsers = new LinkedHashSet<>(superUsers);
  }

  public List<String> roleNames() {
    return new ArrayList<>(ROLE_OPERATIONS.keySet());
  }

  public synchronized void assign(String principal, String role, Scope scope,
      Collection<ResourcePattern> patterns) {
    bindings.computeIfAbsent(scope, s -> new LinkedHashMap<>())
        .computeIfAbsent(principal, p -> new LinkedHashMap<>())
        .computeIfAbsent(role, r -> new LinkedHashSet<>())
        .addAll(patterns);
  }

  /** Whether any of the principals (a user and its groups) may perform the operation. */
  public synchronized boolean allowed(Collection<String> principals, Scope scope,
      String resourceType, String resourceName, String operation) {
    if (principals.stream().anyMatch(superUsers::contains)) {
      return true;
    }
    Map<String, Map<String, Set<ResourcePattern>>> atScope = atScope(scope);
    return principals.stream()
        .flatMap(principal -> atScope.getOrDefault(principal, Collections.emptyMap())
            .entrySet().stream())
        .anyMatch(roleBinding -> grants(roleBinding.getKey(), operation)
            && (SCOPE_ROLES.contains(roleBinding.getKey()) || roleBinding.getValue().stream()
                .anyMatch(pattern -> pattern.matches(resourceType, resourceName))));
  }


  public synchronized List<String> principalsWithRole(String role, Scope scope) {
    return atScope(scope).entrySet().stream()
        .filter(principal -> principal.getValue().containsKey(role))
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
  }

  public synchronized List<String> principalsWithRole(String role, Scope scope,
      String resourceType, String resourceName) {
    return atScope(scope).entrySet().stream()
        .filter(principal -> principal.getValue().getOrDefault(role, Collections.emptySet())
            .stream().anyMatch(pattern -> pattern.matches(resourceType, resourceName)))
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
  }

  public synchronized List<String> roleNames(String principal, Scope scope) {
    return new ArrayList<>(atScope(scope).getOrDefault(principal, Collections.emptyMap())
        .keySet());
  }

  public synchronized List<ResourcePattern> patterns(String principal, String role, Scope scope) {
    return new ArrayList<>(atScope(scope).getOrDefault(principal, Collections.emptyMap())
        .getOrDefault(role, Collections.emptySet()));
  }

  /** Principal, then role, then patterns, for those of the principals with bindings at scope. */
  public synchronized Map<String, Map<String, List<ResourcePattern>>> rolebindings(
      Collection<String> principals, Scope scope) {
    Map<String, Map<String, List<ResourcePattern>>> result = new LinkedHashMap<>();
    atScope(scope).forEach((principal, roles) -> {
      if (principals.contains(principal)) {
        Map<String, List<ResourcePattern>> copy = new LinkedHashMap<>();
        roles.forEach((role, patterns) -> copy.put(role, new ArrayList<>(patterns)));
        result.put(principal, copy);
      }
    });
    return result;
  }

  /** One mapping per scope, of the cluster type if one is given, where the principals hold any. */
  public synchronized List<ScopeRoleBindingMapping> rolebindings(Collection<String> principals,
      ClusterType clusterType) {
    List<ScopeRoleBindingMapping> result = new ArrayList<>();
    for (Scope scope : bindings.keySet()) {
      Map<String, Map<String, List<ResourcePattern>>> atScope = rolebindings(principals, scope);
      if (!atScope.isEmpty() && (clusterType == null || clusterType == clusterType(scope))) {
        result.add(new ScopeRoleBindingMapping(scope, atScope));
      }
    }
    return result;
  }

  private Map<String, Map<String, Set<ResourcePattern>>> atScope(Scope scope) {
    return bindings.getOrDefault(scope, Collections.emptyMap());
  }

  private static boolean grants(String role, String operation) {
    Set<String> operations = ROLE_OPERATIONS.getOrDefault(role, Collections.emptySet());
    return operations.contains(ALL_OPERATIONS) || operations.contains(operation);
  }

  /** A scope naming a ksql, connect or schema registry cluster is of that type, else kafka. */
  private static ClusterType clusterType(Scope scope) {
    for (ClusterType type : ClusterType.values()) {
      String key = type.name().toLowerCase(Locale.ROOT).replace('_', '-');
      if (type != ClusterType.KAFKA_CLUSTER && scope.clusters().containsKey(key)) {
        return type;
      }
    }
    return ClusterType.KAFKA_CLUSTER;
  }
}
