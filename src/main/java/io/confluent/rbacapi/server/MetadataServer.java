/*
 * Wires the Metadata Service into an embedded Jetty server from one config map. The constructor
 * builds the role-binding store, the LDAP checker and the optional token service. It then adds one
 * connector for the listener URI and puts the login filter in front of a Jersey servlet that
 * serves RbacResource. Nothing listens until start is called, and stop shuts the whole server
 * down.
 */
package io.confluent.rbacapi.server;

import io.confluent.common.security.jetty.AuthenticationFilter;
import io.confluent.common.security.jetty.JwtTokenService;
import io.confluent.security.auth.provider.ldap.LdapAuthenticator;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBindingStore;

import jakarta.servlet.DispatcherType;

import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/** The Metadata Service: RBAC over HTTP, with logins checked by LDAP or by its own tokens. */
public class MetadataServer {

  public static final String LISTENERS_CONFIG = "confluent.metadata.server.listeners";
  /** A PEM file with the RSA key that signs tokens; without it no tokens are issued. */
  public static final String TOKEN_KEY_PATH_CONFIG = "confluent.metadata.server.token.key.path";
  /** Principals allowed everything, ';'-separated, such as "User:kafka". */
  public static final String SUPER_USERS_CONFIG = "super.users";

  private final Server server;
  private final RoleBindingStore roleBindings;

  public MetadataServer(Map<String, String> config, Scope metadataScope, String threadName)
      throws Exception {
    // Whitespace around each ';' and at the ends is dropped, so " User:kafka ; User:admin " gives
    // ["User:kafka", "User:admin"].
    roleBindings = new RoleBindingStore(
        Arrays.asList(config.getOrDefault(SUPER_USERS_CONFIG, "").trim().split("\\s*;\\s*")));
    LdapAuthenticator ldap = new LdapAuthenticator(config);
    String tokenKeyPath = config.get(TOKEN_KEY_PATH_CONFIG);
    // Without a key path, tokens stays null: authenticate answers 404 and every Bearer login
    // fails.
    JwtTokenService tokens = tokenKeyPath == null ? null : new JwtTokenService(tokenKeyPath);

    QueuedThreadPool threadPool = new QueuedThreadPool();
    // Naming the pool gives Jetty's threads a recognisable name prefix.
    threadPool.setName(threadName);
    server = new Server(threadPool);
    URI listener = URI.create(config.get(LISTENERS_CONFIG));
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(listener.getHost());
    connector.setPort(listener.getPort());
    server.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler();
    // The filter covers every path, but only for REQUEST dispatches, so each incoming request is
    // logged in once before Jersey sees it.
    context.addFilter(new FilterHolder(new AuthenticationFilter(ldap, tokens)), "/*",
        EnumSet.of(DispatcherType.REQUEST));
    // A single RbacResource instance is registered, so all requests share it and its store.
    ServletHolder jersey = new ServletHolder(new ServletContainer(new ResourceConfig()
        .register(new RbacResource(roleBindings, ldap, tokens, metadataScope))));
    // Starting Jersey with the server keeps it out of the first request's time.
    jersey.setInitOrder(0);
    context.addServlet(jersey, "/*");
    server.setHandler(context);
  }

  public void start() throws Exception {
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }

  /**
   * Returns the same store instance that the resource reads from.
   */
  public RoleBindingStore roleBindings() {
    return roleBindings;
  }
}
