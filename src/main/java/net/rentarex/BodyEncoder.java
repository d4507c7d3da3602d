package net.rentarex;

import java.util.Map;

/**
 * An interface that translates a map to a string.
 */
public interface BodyEncoder {
  /**
   * Takes the same map type that DataSource.getData returns.
   */
  String encode(Map<String, Object> data);
}
