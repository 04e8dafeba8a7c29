/*
 * Servlet filter that logs each request in from its Authorization header before anything behind it
 * runs. Basic values are decoded and checked by LdapAuthenticator, and Bearer values are checked
 * by JwtTokenService.verify. On success the request goes on, wrapped so that it reports the user's
 * name as its principal. On failure the chain stops with 401 and an empty body.
 */
package io.confluent.common.security.jetty;

import io.confluent.security.auth.provider.ldap.LdapAuthenticator;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs every request in: Basic credentials checked against LDAP, or a Bearer token that this
 * service issued. Anything else is answered 401. Passwords and valid tokens are never logged.
 */
public class AuthenticationFilter implements Filter {

  private static final Logger log = LoggerFactory.getLogger(AuthenticationFilter.class);
  private static final String BASIC = "Basic ";
  private static final String BEARER = "Bearer ";

  private final LdapAuthenticator ldap;
  private final JwtTokenService tokens;

  /** Without a token service no Bearer login succeeds. */
  public AuthenticationFilter(LdapAuthenticator ldap, JwtTokenService tokens) {
    this.ldap = ldap;
    this.tokens = tokens;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    // login returns the user name, or null for any failed or unknown login.
    String user = login(httpRequest.getHeader("Authorization"));
    if (user == null) {
      ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    // The wrapper is how the name reaches later code: its getUserPrincipal answers this user, and
    // the resource reads it back through SecurityContext.
    Principal principal = () -> user;
    chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
      @Override
      public Principal getUserPrincipal() {
        return principal;
      }
    }, response);
  }

  private String login(String authorization) {
    if (authorization == null) {
      return null;
    }
    // The scheme match is case-sensitive and needs exactly one space, so "basic ..." or
    // "Basic\t..." falls through to null.
    if (authorization.startsWith(BASIC)) {
      // The split is at the first colon only, so "alice:pa:ss" gives the user alice and the
      // password "pa:ss".
      String[] userInfo = new String(Base64.getDecoder().decode(
          authorization.substring(BASIC.length()).trim()), StandardCharsets.UTF_8).split(":", 2);
      // A value without a colon yields one element and fails without asking LDAP.
      boolean valid = userInfo.length == 2 && ldap.authenticate(userInfo[0], userInfo[1]);
      if (!valid) {
        log.debug("Basic login failed for user {}", userInfo[0]);
      }
      return valid ? userInfo[0] : null;
    }
    if (authorization.startsWith(BEARER)) {
      String token = authorization.substring(BEARER.length()).trim();
      // Without a token service every Bearer value fails here.
      String user = tokens == null ? null : tokens.verify(token);
      if (user == null) {
        log.debug("Bearer login failed for token {}", token);
      }
      return user;
    }
    return null;
  }
}
