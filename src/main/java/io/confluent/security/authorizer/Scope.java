package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The clusters a role binding or an action applies to, by cluster type. Two scopes are the same
 * only when they name the same clusters.
 */
public class Scope {

  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";

  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("clusters") Map<String, String> clusters) {
    this.clusters = Collections.unmodifiableMap(
        clusters == null ? new TreeMap<>() : new TreeMap<>(clusters));
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Builder().withKafkaCluster(kafkaClusterId).build();
  }

  @JsonProperty("clusters")
  public Map<String, String> clusters() {
    return clusters;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Scope && clusters.equals(((Scope) o).clusters);
  }

  @Override
  public int hashCode() {
    return clusters.hashCode();
  }

  @Override
  public String toString() {
    return "Scope" + clusters;
  }

  public static class Builder {

    private final Map<String, String> clusters = new TreeMap<>();

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(clusters);
    }
  }
}
