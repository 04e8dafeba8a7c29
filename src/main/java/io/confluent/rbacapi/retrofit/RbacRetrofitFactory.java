/*
 * Builds an RbacRestApi client for one service URL and one Basic login, sharing connections with
 * every other client it builds.
 */
package io.confluent.rbacapi.retrofit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RbacRetrofitFactory {

  // Clients share one connection pool and dispatcher.
  private static final OkHttpClient SHARED_CLIENT = new OkHttpClient();

  public static RbacRestApi build(String url, String user, String password) {
    String credentials = Credentials.basic(user, password);
    // newBuilder keeps SHARED_CLIENT's pool and dispatcher. The interceptor sets the Authorization
    // header on every request, replacing any that is already there.
    OkHttpClient client = SHARED_CLIENT.newBuilder()
        .addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().header("Authorization", credentials).build()))
        .build();
    return new Retrofit.Builder()
        .baseUrl(url.endsWith("/") ? url : url + "/")
        .client(client)
        .addConverterFactory(JacksonConverterFactory.create())
        .build()
        .create(RbacRestApi.class);
  }
}
