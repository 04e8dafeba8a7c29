/*
 * Cluster kinds a role-binding lookup can be limited to.
 */
package io.confluent.rbacapi.utils;

public enum ClusterType {
  KAFKA_CLUSTER,
  KSQL_CLUSTER,
  CONNECT_CLUSTER,
  SCHEMA_REGISTRY_CLUSTER
}
