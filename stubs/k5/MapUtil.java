package k5;

import j5.PermissionStatus;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Kotlin's mapCapacity, putAll and mapOf over pairs, keeping their order. */
public final class MapUtil {
  private MapUtil() {}

  public static int mapCapacity(int expectedSize) {
    return expectedSize < 3 ? expectedSize + 1 : expectedSize + expectedSize / 3;
  }

  public static void putAll(Map map, PermissionStatus[] pairs) {
    for (PermissionStatus pair : pairs) {
      map.put(pair.first, pair.second);
    }
  }

  public static Map mapOf(PermissionStatus[] pairs) {
    Map map = new LinkedHashMap(mapCapacity(pairs.length));
    putAll(map, pairs);
    return map;
  }
}
