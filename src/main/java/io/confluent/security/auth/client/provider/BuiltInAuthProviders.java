package io.confluent.security.auth.client.provider;

public class BuiltInAuthProviders {

  /** How the client logs in to the Metadata Service over HTTP. */
  public enum HttpCredentialProviders {
    BASIC
  }

  /** Where Basic credentials come from: USER_INFO reads "user:password" from the config. */
  public enum BasicAuthCredentialProviders {
    USER_INFO
  }
}
