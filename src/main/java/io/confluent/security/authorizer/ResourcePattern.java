package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/** The resources a role binding covers: one name, every name ("*"), or a name prefix. */
public class ResourcePattern {

  public static final String WILDCARD = "*";

  private final String resourceType;
  private final String name;
  private final PatternType patternType;

  @JsonCreator
  public ResourcePattern(@JsonProperty("resourceType") String resourceType,
      @JsonProperty("name") String name, @JsonProperty("patternType") PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  @JsonProperty("resourceType")
  public String resourceType() {
    return resourceType;
  }

  @JsonProperty("name")
  public String name() {
    return name;
  }

  @JsonProperty("patternType")
  public PatternType patternType() {
    return patternType;
  }

  public boolean matches(String resourceType, String resourceName) {
    if (!this.resourceType.equals(resourceType)) {
      return false;
    }
    switch (patternType) {
      case LITERAL:
        return name.equals(WILDCARD) || name.equals(resourceName);
      case PREFIXED:
        return resourceName.startsWith(name);
      default:
        return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern that = (ResourcePattern) o;
    return resourceType.equals(that.resourceType) && name.equals(that.name)
        && patternType == that.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
