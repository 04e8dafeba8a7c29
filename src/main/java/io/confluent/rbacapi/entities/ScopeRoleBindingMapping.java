/*
 * Jackson-bound value pairing one scope with the role bindings found at it, sent by the
 * rolebindings lookups.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

/** The role bindings at one scope: principal, then role name, then the role's patterns. */
public class ScopeRoleBindingMapping {

  private final Scope scope;
  /**
   * Shape: principal, then role name, then patterns, such as {"User:dev": {"DeveloperRead":
   * [pattern, ...]}}. The map is kept as it was passed.
   */
  private final Map<String, Map<String, List<ResourcePattern>>> rolebindings;

  /**
   * Lets Jackson build the object through this constructor from the "scope" and "rolebindings"
   * properties, so the fields can stay final.
   */
  @JsonCreator
  public ScopeRoleBindingMapping(@JsonProperty("scope") Scope scope,
      @JsonProperty("rolebindings") Map<String, Map<String, List<ResourcePattern>>> rolebindings) {
    this.scope = scope;
    this.rolebindings = rolebindings;
  }

  @JsonProperty("scope")
  public Scope scope() {
    return scope;
  }

  @JsonProperty("rolebindings")
  public Map<String, Map<String, List<ResourcePattern>>> rolebindings() {
    return rolebindings;
  }
}
