// Stand-in for the outside test library's cluster helpers: only the thread check the jobs make.
package io.confluent.kafka.test.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;

public class KafkaTestUtils {

  /** Threads of the servers that the test clusters start are named with this prefix. */
  public static final String SERVER_THREAD_PREFIX = "metadata-service";
  private static final long WAIT_MS = 5000;

  public static void verifyThreadCleanup() {
    long deadline = System.currentTimeMillis() + WAIT_MS;
    List<String> left = serverThreads();
    while (!left.isEmpty() && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
      left = serverThreads();
    }
    Assert.assertTrue("Server threads left running: " + left, left.isEmpty());
  }

  private static List<String> serverThreads() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.isAlive() && thread.getName().startsWith(SERVER_THREAD_PREFIX))
        .map(Thread::getName)
        .collect(Collectors.toList());
  }
}
