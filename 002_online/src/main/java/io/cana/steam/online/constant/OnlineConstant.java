/*
 * Property keys under Base and fallback values under Default, covering group naming, the wheel
 * setup, and three retry loops: waiting for init, waiting to join, and replying to a peer.
 */
package io.cana.steam.online.constant;

public class OnlineConstant {

    public static class Base {

        /**
         * Each retry-count key pairs with a retry-interval key, and Default holds the matching
         * fallbacks.
         */
        public static final String WAIT_INIT_RETRY_COUNT = "online.wait.init.retry-count";
        public static final String WAIT_INIT_RETRY_INTERVAL = "online.wait.init.retry-interval";
        public static final String WAIT_JOIN_RETRY_COUNT = "online.wait.join.retry-count";
        public static final String WAIT_JOIN_RETRY_INTERVAL = "online.wait.join.retry-interval";
        public static final String REPLY_PEER_RETRY_COUNT = "online.reply.peer.retry-count";
        public static final String REPLY_PEER_RETRY_INTERVAL = "online.reply.peer.retry-interval";
    }

    public static class Default {

        public static String GROUP_KEY = "group";
        public static String DEFAULT_GROUP = "stable";

        public static int START_TIER = 0;
        public static int WHEEL_SIZE = 32;

        public static int WAIT_INIT_RETRY_COUNT = 10;
        /**
         * Intervals are strings with a unit suffix, while counts are plain ints; Default fields
         * are not final.
         */
        public static String WAIT_INIT_RETRY_INTERVAL = "1000ms";

        public static int WAIT_JOIN_RETRY_COUNT = 100;
        public static String WAIT_JOIN_RETRY_INTERVAL = "500ms";

        public static int REPLY_PEER_RETRY_COUNT = 2;
        public static String REPLY_PEER_RETRY_INTERVAL = "50ms";
    }
}
