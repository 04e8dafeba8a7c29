// Stand-in for the outside test library's JUnit category marker for integration tests.
package io.confluent.common.utils;

public interface IntegrationTest {
}
