package net.rentarex;

import java.util.Map;

/**
 * An interface that provides an object's data as a Map.
 */
public interface DataSource {
  /**
   * The returned map has the type that BodyEncoder.encode accepts.
   */
  Map<String, Object> getData();
}
