/*
 * Runs the Redis wrapper against a standalone redis-server, using one shared client and instance
 * for all tests and giving each test its own key prefix. It covers strings with Protostuff values
 * and raw bytes, hashes, lists, publish and subscribe through listener-bound instances, and
 * MULTI/EXEC transactions. It also checks that a synchronous call inside a transaction fails
 * instead of blocking.
 */
package io.cana.steam.redis;

import io.cana.cella.common.serialize.Protostuff;
import io.lettuce.core.RedisClient;
import io.lettuce.core.SetArgs;
import io.lettuce.core.TransactionResult;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against a standalone redis-server.
 */
class RedisTest {

    private static RedisServer server;

    private static RedisClient client;

    /**
     * Created without a pub/sub listener, so it is expected to refuse publish.
     */
    private static Redis redis;

    /**
     * Has plain fields only; Protostuff's runtime schema serializes it without any annotations.
     */
    static class Bean {
        String name;
        int count;
    }

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        server = new RedisServer(dir);
        client = RedisClient.create(server.uri());
        redis = Redis.create(client);
    }

    @AfterAll
    static void stop() {
        client.shutdown();
        server.close();
    }

    @Test
    void strings() throws Exception {
        Bean bean = new Bean();
        bean.name = "cana";
        bean.count = 3;
        // set returns true when Redis replies OK.
        assertTrue(redis.set("s.text", "hello"));
        assertTrue(redis.set("s.number", 42));
        assertTrue(redis.set("s.bean", bean));
        assertEquals("hello", redis.get("s.text", String.class));
        // The Integer round-trips because Protostuff wraps every value in a holder.
        assertEquals(42, redis.get("s.number", Integer.class));
        Bean read = redis.get("s.bean", Bean.class);
        assertEquals("cana", read.name);
        assertEquals(3, read.count);
        // A missing key gives null bytes, which decode to null.
        assertNull(redis.get("s.missing", String.class));

        // NX only writes an absent key, so both calls return false and the old value stays.
        assertFalse(redis.set("s.text", "again", SetArgs.Builder.nx()));
        assertFalse(redis.setNx("s.text", "again"));
        assertTrue(redis.setNx("s.new", "first"));
        assertEquals("hello", redis.get("s.text", String.class));

        assertEquals("OK", redis.mset(Map.of("s.m1", "one", "s.m2", 2)));
        // With Object.class, each value keeps the class it was written with, so s.m2 comes back as
        // an Integer.
        Map<String, Object> values = redis.mget(List.of("s.m1", "s.m2", "s.missing"), Object.class);
        assertEquals("one", values.get("s.m1"));
        assertEquals(2, values.get("s.m2"));
        assertNull(values.get("s.missing"));

        byte[] raw = "raw".getBytes(StandardCharsets.UTF_8);
        // The Origin variants write the given bytes without Protostuff, and getAsync returns the
        // stored bytes as they are; get() waits for each future.
        redis.setOrigin("s.raw".getBytes(StandardCharsets.UTF_8), raw).get();
        redis.msetOrigin(Map.of("s.raw2".getBytes(StandardCharsets.UTF_8), raw)).get();
        assertArrayEquals(raw, redis.getAsync("s.raw").get());
        assertArrayEquals(raw, redis.getAsync("s.raw2").get());
    }

    @Test
    void hashes() throws Exception {
        assertTrue(redis.hset("h", "a", "one"));
        // hset is true for a new field and false when it overwrites one; the value still changes
        // to "uno".
        assertFalse(redis.hset("h", "a", "uno"));
        assertEquals("uno", redis.hget("h", "a", String.class));

        assertEquals("OK", redis.hmset("h", Map.of("b", 2, "c", 3)));
        Map<String, Integer> values = redis.hmget("h", List.of("b", "c"), Integer.class);
        assertEquals(Map.of("b", 2, "c", 3), values);

        byte[] raw = "raw".getBytes(StandardCharsets.UTF_8);
        redis.hmsetOrigin("h", Map.of("d".getBytes(StandardCharsets.UTF_8), raw)).get();
        assertArrayEquals(raw, redis.hgetAsync("h", "d").get());
    }

    @Test
    void lists() {
        // Each push returns the new length: 2 after pushing b and c, then 3 with a at the head,
        // giving a, b, c.
        assertEquals(2, redis.rpush("l", "b", "c"));
        assertEquals(3, redis.lpush("l", "a"));
        assertEquals("a", redis.lpop("l", String.class));
        assertEquals("c", redis.rpop("l", String.class));
        assertEquals("b", redis.rpop("l", String.class));
        // Popping an empty list gives null.
        assertNull(redis.rpop("l", String.class));
    }

    @Test
    void pubsubReachesListenerUntilUnsubscribed() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
        // Bound to this listener, so its subscribe calls report through the adapter's callbacks.
        Redis subscriber = Redis.create(client, new RedisPubSubAdapter<>() {
            @Override
            public void message(byte[] channel, byte[] message) {
                messages.add(message);
            }

            @Override
            public void subscribed(byte[] channel, long count) {
                events.add("subscribed");
            }

            @Override
            public void unsubscribed(byte[] channel, long count) {
                events.add("unsubscribed");
            }
        });
        Redis publisher = Redis.create(client, new RedisPubSubAdapter<>());

        subscriber.subscribe("topic");
        // Waits for the subscription to be confirmed before publishing, so the message cannot
        // arrive before the listener is subscribed.
        assertEquals("subscribed", events.poll(5, TimeUnit.SECONDS));
        // publish completes with the number of receivers: 1 here, 0 after unsubscribing.
        assertEquals(1L, publisher.publish("topic", "news").get());
        // The message bytes are Protostuff-encoded, so they are decoded the same way as stored
        // values.
        assertEquals("news", Protostuff.fromByte(messages.poll(5, TimeUnit.SECONDS), String.class));

        subscriber.unsubscribe("topic");
        assertEquals("unsubscribed", events.poll(5, TimeUnit.SECONDS));
        assertEquals(0L, publisher.publish("topic", "late").get());
        // A 200 ms wait shows that the late message never reached the listener.
        assertNull(messages.poll(200, TimeUnit.MILLISECONDS));

        // The shared instance was created without a listener and refuses to publish.
        RuntimeException e = assertThrows(RuntimeException.class, () -> redis.publish("topic", "x"));
        assertEquals("Not support pubsub", e.getMessage());
    }

    @Test
    void transactionQueuesCommandsUntilExec() throws Exception {
        assertEquals("OK", redis.watch("t.a").get());
        assertEquals("OK", redis.multi().get());
        // After multi, these calls are queued, and their results only arrive in the exec result.
        redis.setAsync("t.a", "one");
        redis.rpushAsync("t.list", "x", "y");
        TransactionResult result = redis.exec().get();
        assertFalse(result.wasDiscarded());
        assertEquals(2, result.size());
        assertEquals("OK", result.get(0));
        // Index 0 is SET's OK and index 1 is RPUSH's new length, 2.
        assertEquals(2L, (Long) result.get(1));
        assertEquals("one", redis.get("t.a", String.class));
    }

    @Test
    void blockingCommandInTransactionFailsInsteadOfHanging() throws Exception {
        redis.multi().get();
        // A synchronous call inside MULTI would wait for a reply that only comes at EXEC; it is
        // expected to throw within 5 s instead.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> assertThrows(RuntimeException.class, () -> redis.set("t.blocked", "x")));
        // Nothing was queued, so exec returns an empty result and t.blocked was never written.
        assertEquals(0, redis.exec().get().size());
        assertNull(redis.get("t.blocked", String.class));
    }
}
