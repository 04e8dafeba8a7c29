package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** An operation on one named resource at a scope, as one authorize request asks about it. */
public class Action {

  private final Scope scope;
  private final ResourceType resourceType;
  private final String resourceName;
  private final Operation operation;

  @JsonCreator
  public Action(@JsonProperty("scope") Scope scope,
      @JsonProperty("resourceType") ResourceType resourceType,
      @JsonProperty("resourceName") String resourceName,
      @JsonProperty("operation") Operation operation) {
    this.scope = scope;
    this.resourceType = resourceType;
    this.resourceName = resourceName;
    this.operation = operation;
  }

  @JsonProperty("scope")
  public Scope scope() {
    return scope;
  }

  @JsonProperty("resourceType")
  public ResourceType resourceType() {
    return resourceType;
  }

  @JsonProperty("resourceName")
  public String resourceName() {
    return resourceName;
  }

  @JsonProperty("operation")
  public Operation operation() {
    return operation;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Action)) {
      return false;
    }
    Action that = (Action) o;
    return scope.equals(that.scope) && resourceType.equals(that.resourceType)
        && resourceName.equals(that.resourceName) && operation.equals(that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourceType, resourceName, operation);
  }

  @Override
  public String toString() {
    return operation + " " + resourceType + ":" + resourceName + " at " + scope;
  }
}
