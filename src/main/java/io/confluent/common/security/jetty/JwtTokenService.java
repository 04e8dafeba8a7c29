/*
 * Holds one RSA key pair that is loaded when the service is built. issue signs issuer, subject,
 * issue time and expiry claims with the private key. verify checks a token with the public half,
 * which is derived from that same key, so only tokens signed by this key pass. A bad path or key
 * makes the constructor throw, so no half-built service exists.
 */
package io.confluent.common.security.jetty;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/** Issues and checks RS256 tokens signed with the RSA key of a PEM (PKCS#8) file. */
public class JwtTokenService {

  /**
   * issue divides this by 60f, giving 60.0 minutes, and the authenticate reply reports it as
   * expires_in.
   */
  public static final long EXPIRES_IN_SECONDS = 3600;
  /**
   * Written into every token and demanded on verify, so a token with any other issuer fails.
   */
  private static final String ISSUER = "metadata-service";

  private final RSAPrivateCrtKey privateKey;
  private final JwtConsumer consumer;

  public JwtTokenService(String pemPath) throws IOException, GeneralSecurityException {
    // Drops the BEGIN and END lines and all whitespace, leaving only the Base64 body to decode.
    String pem = new String(Files.readAllBytes(Paths.get(pemPath)), StandardCharsets.US_ASCII)
        .replaceAll("-----[A-Z ]+-----|\\s", "");
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    // The cast needs the key in CRT form, which carries the public exponent, and a key in another
    // form fails with ClassCastException. The public key is then rebuilt from the modulus and that
    // exponent, so no separate public-key file is needed.
    privateKey = (RSAPrivateCrtKey) keyFactory.generatePrivate(
        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    PublicKey publicKey = keyFactory.generatePublic(
        new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
    // A token must carry an expiry, a subject and this issuer, and only RS256 signatures are
    // accepted, so a token with another algorithm is rejected even if its claims are right.
    consumer = new JwtConsumerBuilder()
        .setRequireExpirationTime()
        .setRequireSubject()
        .setExpectedIssuer(ISSUER)
        .setVerificationKey(publicKey)
        .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
            AlgorithmIdentifiers.RSA_USING_SHA256)
        .build();
  }

  public String issue(String user) throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(ISSUER);
    claims.setSubject(user);
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(EXPIRES_IN_SECONDS / 60f);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /** The user a valid, unexpired token of ours was issued to, else null. */
  public String verify(String token) {
    try {
      // A failed check of signature, algorithm, issuer, expiry or claim format ends up as null
      // instead of an exception.
      return consumer.processToClaims(token).getSubject();
    } catch (InvalidJwtException | MalformedClaimException e) {
      return null;
    }
  }
}
