/*
 * Holds the configuration keys that ConfigLoader reads for the ZooKeeper online module and their
 * fallback values: Base holds the key names, and Default holds the root path, an empty node body
 * and timeouts in milliseconds.
 */
package io.cana.steam.online.zookeeper.constant;

public class ZookeeperConstant {

  public static class Base {
    public static final String ZOOKEEPER_CONNECTS =
      "online.zookeeper.connects";

    public static final String ZOOKEEPER_SESSION_TIMEOUT =
      "online.zookeeper.session.timeout.ms";

    public static final String ZOOKEEPER_SHUTDOWN_TIMEOUT =
      "online.zookeeper.shutdown.timeout.ms";
  }

  public static class Default{
    public static final String ZOOKEEPER_BASE_PATH =
      "/online";

    public static final byte[] ZOOKEEPER_EMPTY_BODY =
      new byte[0];

    public static final int ZOOKEEPER_SESSION_TIMEOUT =
      30000;

    public static final int ZOOKEEPER_SHUTDOWN_TIMEOUT =
      300000;
  }
}
