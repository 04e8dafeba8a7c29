package utils;

import java.util.concurrent.atomic.AtomicInteger;

public class TestStabilityUtil {

  private static final AtomicInteger LAST = new AtomicInteger();

  /** A number not handed out before in this JVM. */
  public static int getUniqueInteger() {
    return LAST.incrementAndGet();
  }
}
