package utils;

public class MdsConfigUtil {

  public static final String DEFAULT_HTTP_ADVERTISED_LISTENER = "http://localhost:8090";
}
