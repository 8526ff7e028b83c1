/*
 * Starts a one-node redis-server in cluster mode and assigns it every hash slot through a plain
 * client. It then connects a RedisClusterClient to check that values round-trip through the
 * cluster client and that watch, multi and exec are each refused.
 */
package io.cana.steam.redis;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against a one-node redis-server cluster that holds all 16384 slots.
 */
class RedisClusterTest {

    private static RedisServer server;

    private static RedisClusterClient client;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The cluster bus gets a free port of its own, and nodes.conf goes into the temp
        // directory.
        server = new RedisServer(dir, "--cluster-enabled", "yes", "--cluster-port", String.valueOf(RedisServer.freePort()),
            "--cluster-config-file", dir.resolve("nodes.conf").toString());
        RedisClient single = RedisClient.create(server.uri());
        try (StatefulRedisConnection<String, String> connection = single.connect()) {
            // A one-node cluster only reaches cluster_state:ok once slots 0 to 16383 are all
            // assigned.
            connection.sync().clusterAddSlots(IntStream.range(0, 16384).toArray());
            // Waits up to about 10 s for the state to turn ok; the loop asserts nothing, so a slow
            // start shows up later as failing commands.
            for (int i = 0; i < 100 && !connection.sync().clusterInfo().contains("cluster_state:ok"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // The setup client is shut down even when slot assignment fails.
            single.shutdown();
        }
        client = RedisClusterClient.create(server.uri());
    }

    @AfterAll
    static void stop() {
        // The client is shut down before the server stops.
        client.shutdown();
        server.close();
    }

    @Test
    void setsAndGetsThroughClusterWithoutTransactions() {
        Redis redis = Redis.create(client);
        assertTrue(redis.set("c.key", "value"));
        assertEquals("value", redis.get("c.key", String.class));

        for (Runnable call : new Runnable[]{() -> redis.watch("c.key"), redis::multi, redis::exec}) {
            // Each of watch, multi and exec is expected to throw a RuntimeException with the
            // message "Not support transactions".
            assertEquals("Not support transactions", assertThrows(RuntimeException.class, call::run).getMessage());
        }
    }
}
