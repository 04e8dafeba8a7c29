package io.confluent.security.test.utils;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.server.MetadataServer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A metadata cluster serving the Metadata Service and the id of a kafka cluster that role bindings
 * can name. No broker is started: the bindings live in the Metadata Service.
 */
public class RbacClusters {

  private final String metadataClusterId = Uuid.randomUuid().toString();
  private final String kafkaClusterId = Uuid.randomUuid().toString();
  private final MetadataServer metadataServer;

  public RbacClusters(Config config) throws Exception {
    metadataServer = new MetadataServer(config.metadataBrokerConfig,
        Scope.kafkaClusterScope(metadataClusterId),
        KafkaTestUtils.SERVER_THREAD_PREFIX + "-" + metadataClusterId);
    metadataServer.start();
  }

  public String metadataClusterId() {
    return metadataClusterId;
  }

  public String kafkaClusterId() {
    return kafkaClusterId;
  }

  public void assignRole(String principalType, String name, String role, Scope scope,
      Set<ResourcePattern> patterns) {
    metadataServer.roleBindings()
        .assign(new KafkaPrincipal(principalType, name).toString(), role, scope, patterns);
  }

  public void assignRole(String principalType, String name, String role, String clusterId,
      Set<ResourcePattern> patterns) {
    assignRole(principalType, name, role, Scope.kafkaClusterScope(clusterId), patterns);
  }

  public void shutdown() {
    try {
      metadataServer.stop();
    } catch (Exception e) {
      throw new IllegalStateException("Metadata Service did not stop", e);
    }
  }

  public static class Config {

    private final Map<String, String> metadataBrokerConfig = new HashMap<>();

    public Config overrideMetadataBrokerConfig(String name, String value) {
      metadataBrokerConfig.put(name, value);
      return this;
    }
  }
}
