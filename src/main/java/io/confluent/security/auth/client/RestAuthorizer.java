/*
 * HTTP client that asks a Metadata Service's authorize endpoint for a list of ALLOWED or DENIED
 * results. configure must run first: it reads the URLs, the Basic login and both timeouts, and
 * builds the OkHttp client. authorize sends the request, moving through the URLs in turn until one
 * answers with success or the overall deadline passes. close releases the client's threads and
 * connections.
 */
package io.confluent.security.auth.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.client.provider.BuiltInAuthProviders.BasicAuthCredentialProviders;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders.HttpCredentialProviders;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Asks a Metadata Service whether a principal may perform actions. */
public class RestAuthorizer implements Configurable, Closeable {

  public static final String BOOTSTRAP_URLS_CONFIG = "confluent.metadata.bootstrap.server.urls";
  public static final String HTTP_CREDENTIALS_PROVIDER_CONFIG =
      "confluent.metadata.http.auth.credentials.provider";
  public static final String BASIC_CREDENTIALS_PROVIDER_CONFIG =
      "confluent.metadata.basic.auth.credentials.provider";
  public static final String USER_INFO_CONFIG = "confluent.metadata.basic.auth.user.info";
  public static final String REQUEST_TIMEOUT_MS_CONFIG = "confluent.metadata.request.timeout.ms";
  public static final String HTTP_REQUEST_TIMEOUT_MS_CONFIG =
      "confluent.metadata.http.request.timeout.ms";
  private static final String AUTHORIZE_PATH = "/security/1.0/authorize";
  private static final MediaType JSON = MediaType.get("application/json");
  /**
   * Pause between attempts, so a server that is down is not hit in a tight loop.
   */
  private static final long RETRY_BACKOFF_MS = 50;

  private final ObjectMapper mapper = new ObjectMapper();
  private List<String> urls;
  private String credentials;
  private long requestTimeoutMs;
  private OkHttpClient client;

  @Override
  public void configure(Map<String, ?> configs) {
    // Comma-separated; each entry is trimmed when it is used. An absent value becomes the text
    // "null".
    urls = Arrays.asList(String.valueOf(configs.get(BOOTSTRAP_URLS_CONFIG)).split(","));
    // Basic credentials from user info are the only providers there are: any other name fails.
    HttpCredentialProviders.valueOf(String.valueOf(configs.get(HTTP_CREDENTIALS_PROVIDER_CONFIG)));
    BasicAuthCredentialProviders.valueOf(
        String.valueOf(configs.get(BASIC_CREDENTIALS_PROVIDER_CONFIG)));
    // Split at the first colon, so the password may contain colons. A value with no colon throws
    // ArrayIndexOutOfBoundsException.
    String[] userInfo = String.valueOf(configs.get(USER_INFO_CONFIG)).split(":", 2);
    credentials = Credentials.basic(userInfo[0], userInfo[1]);
    // requestTimeoutMs bounds the whole retry loop, while httpTimeoutMs bounds each single call.
    requestTimeoutMs = Long.parseLong(String.valueOf(configs.get(REQUEST_TIMEOUT_MS_CONFIG)));
    long httpTimeoutMs = Long.parseLong(String.valueOf(configs.get(HTTP_REQUEST_TIMEOUT_MS_CONFIG)));
    client = new OkHttpClient.Builder().callTimeout(httpTimeoutMs, TimeUnit.MILLISECONDS).build();
  }

  /** One result per action, in the order of the actions. */
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
      List<Action> actions) {
    Map<String, Object> request = new HashMap<>();
    request.put("userPrincipal", principal.toString());
    request.put("host", host);
    request.put("actions", actions);
    // The deadline is checked only before each attempt. With 10000 and 5000, a call that starts at
    // 9990 ms may run until about 14990 ms.
    long deadline = System.currentTimeMillis() + requestTimeoutMs;
    Exception lastFailure = null;
    // A refused connection or a refused login may be passing, so every failure is tried again.
    for (int attempt = 0; System.currentTimeMillis() < deadline; attempt++) {
      try {
        // With URLs [a, b], the attempts go a, b, a, b and so on. Only IOException leads to
        // another try, and any other exception ends the call at once.
        return send(urls.get(attempt % urls.size()).trim(), request);
      } catch (IOException e) {
        lastFailure = e;
      }
      try {
        Thread.sleep(RETRY_BACKOFF_MS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops retrying, which leads to the same exception as a
        // timeout.
        Thread.currentThread().interrupt();
        break;
      }
    }
    // When requestTimeoutMs is 0 or below, no attempt is made and lastFailure is null.
    throw new RuntimeException("Authorize request failed",
        new TimeoutException("No answer within " + requestTimeoutMs + " ms", lastFailure));
  }

  private List<AuthorizeResult> send(String url, Map<String, Object> request) throws IOException {
    // The body is JSON with userPrincipal, host and actions, sent with PUT to the URL plus
    // AUTHORIZE_PATH.
    Request httpRequest = new Request.Builder()
        .url(url + AUTHORIZE_PATH)
        .header("Authorization", credentials)
        .put(RequestBody.create(JSON, mapper.writeValueAsString(request)))
        .build();
    try (Response response = client.newCall(httpRequest).execute()) {
      // Any status outside 2xx, such as 401 or 403, becomes an IOException, so authorize retries
      // it like a lost connection.
      if (!response.isSuccessful()) {
        throw new IOException("Metadata Service answered " + response.code());
      }
      // The response is closed by the try even when parsing fails.
      return mapper.readValue(response.body().string(),
          new TypeReference<List<AuthorizeResult>>() { });
    }
  }

  @Override
  public void close() {
    // Calling close before configure throws NullPointerException, because the client does not
    // exist yet.
    client.dispatcher().executorService().shutdown();
    client.connectionPool().evictAll();
  }
}
