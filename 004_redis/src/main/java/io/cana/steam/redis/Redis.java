/*
 * Wraps a Lettuce client, standalone or cluster, behind byte-array connections, sending keys as
 * UTF-8 bytes and values as Protostuff-encoded objects. Each command has an async form that
 * returns the Lettuce future, and most also have a blocking form that waits on that future,
 * decodes the reply and rethrows failures as RuntimeException. The "Origin" forms pass raw bytes
 * through unchanged. Publish and subscribe use a second connection that exists only if a listener
 * was given at creation. Transactions exist only for a standalone client, and blocking calls
 * refuse to run while its connection is in MULTI.
 */
package io.cana.steam.redis;

import io.cana.cella.common.serialize.Protostuff;
import io.cana.steam.common.utils.StringUtil;
import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.KeyValue;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.SetArgs;
import io.lettuce.core.TransactionResult;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;
import io.lettuce.core.cluster.pubsub.StatefulRedisClusterPubSubConnection;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.pubsub.RedisPubSubListener;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.async.RedisPubSubAsyncCommands;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis客户端
 */
public class Redis {

    private static final Logger log = LoggerFactory.getLogger(Redis.class);

    /**
     * Compared ignoring case with the status reply of SET, so the server's "OK" counts as success.
     */
    public final String OK = "ok";

    /**
     * Typed as the cluster interface so one field can hold either connection kind; the standalone
     * async commands are assigned to it directly, so they implement this interface too.
     */
    private final RedisClusterAsyncCommands<byte[], byte[]> commands;

    /**
     * Null unless a listener was passed to create; publish, subscribe and unsubscribe check for it
     * before use.
     */
    private final RedisPubSubAsyncCommands<byte[], byte[]> pubsub;

    /**
     * Null for a cluster client, which makes watch, multi and exec throw and lets
     * requireNoTransaction always pass.
     */
    private final RedisMulti multi;

    private Redis(AbstractRedisClient client) {
        this(client, null);
    }

    /**
     * Chooses the connection kind by the client's runtime class, and any other AbstractRedisClient
     * subclass throws. Pub/sub gets its own connection because a Redis connection in subscribe
     * mode cannot run ordinary commands.
     */
    private Redis(AbstractRedisClient client, RedisPubSubListener<byte[], byte[]> listener) {
        if (client instanceof RedisClusterClient) {
            this.commands = ((RedisClusterClient) client).connect(ByteArrayCodec.INSTANCE).async();
            this.multi = null;

            if (null != listener) {
                StatefulRedisClusterPubSubConnection<byte[], byte[]> pubSubConn = ((RedisClusterClient) client).connectPubSub(ByteArrayCodec.INSTANCE);
                // The listener is attached before the connection is handed out, so no subscribe
                // can be sent and no message can arrive without it.
                pubSubConn.addListener(listener);

                this.pubsub = pubSubConn.async();
            } else {
                this.pubsub = null;
            }

        } else if (client instanceof RedisClient) {
            RedisAsyncCommands<byte[], byte[]> async = ((RedisClient) client).connect(ByteArrayCodec.INSTANCE).async();
            this.commands = async;
            // Transactions use the same connection as ordinary commands. After multi(), commands
            // sent through this instance are queued until exec(), so only the async ones may be
            // used until then.
            this.multi = new RedisMulti(async);

            if (null != listener) {
                StatefulRedisPubSubConnection<byte[], byte[]> pubSubConn = ((RedisClient) client).connectPubSub(ByteArrayCodec.INSTANCE);
                pubSubConn.addListener(listener);

                this.pubsub = pubSubConn.async();
            } else {
                this.pubsub = null;
            }

        } else {
            throw new RuntimeException("Redis client type error");
        }
    }

    /**
     * Opens no pub/sub connection, so publish, subscribe and unsubscribe on the result always
     * throw.
     */
    public static Redis create(AbstractRedisClient client) {
        return new Redis(client);
    }

    public static Redis create(AbstractRedisClient client, RedisPubSubListener<byte[], byte[]> listener) {
        return new Redis(client, listener);
    }

    /**
     * Waits for the GET reply, then hands the bytes and target class to Protostuff. For a missing
     * key Lettuce yields null, and the result is whatever Protostuff.fromByte returns for null.
     */
    public <T> T get(String key, Class<T> clazz) {
        requireNoTransaction();
        try {
            return Protostuff.fromByte(getAsync(key).get(), clazz);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<byte[]> getAsync(String key) {
        return commands.get(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reports true only when the reply passes StringUtil.notBlank and equals "ok" ignoring case;
     * for example, the server's "OK" gives true.
     */
    public boolean set(String key, Object value) {
        requireNoTransaction();
        try {
            String result = setAsync(key, value).get();
            return StringUtil.notBlank(result) && OK.equalsIgnoreCase(result);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With SetArgs such as NX or XX the server may decline the write, and then the reply is not
     * OK, so success is not reported.
     */
    public boolean set(String key, Object value, SetArgs args) {
        requireNoTransaction();
        try {
            String result = setAsync(key, value, args).get();
            return StringUtil.notBlank(result) && OK.equalsIgnoreCase(result);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null reply is mapped to false so unboxing cannot fail; true means the key was absent and
     * is now set.
     */
    public boolean setNx(String key, Object value) {
        requireNoTransaction();
        try {
            Boolean result = setNxAsync(key, value).get();
            return null != result && result;
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The value is Protostuff-encoded before sending, so it must be read back through a method
     * that decodes to the same class.
     */
    public RedisFuture<String> setAsync(String key, Object value) {
        return commands.set(key.getBytes(StandardCharsets.UTF_8), Protostuff.toByte(value));
    }

    public RedisFuture<String> setAsync(String key, Object value, SetArgs args) {
        return commands.set(key.getBytes(StandardCharsets.UTF_8), Protostuff.toByte(value), args);
    }

    /**
     * Key and value go out as given, with no UTF-8 or Protostuff step, so get can only decode the
     * value if it already holds Protostuff bytes.
     */
    public RedisFuture<String> setOrigin(byte[] key, byte[] value) {
        return commands.set(key, value);
    }

    public RedisFuture<String> setOrigin(byte[] key, byte[] value, SetArgs args) {
        return commands.set(key, value, args);
    }

    public RedisFuture<Boolean> setNxAsync(String key, Object value) {
        return commands.setnx(key.getBytes(StandardCharsets.UTF_8), Protostuff.toByte(value));
    }

    /**
     * Waits for MGET and lets RedisKeyUtil.bytes2Map turn the key-value pairs into a map of
     * decoded objects.
     */
    public <T> Map<String, T> mget(List<String> keys, Class<T> clazz) {
        requireNoTransaction();
        try {
            return RedisKeyUtil.bytes2Map(mgetAsync(keys).get(), clazz);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<List<KeyValue<byte[], byte[]>>> mgetAsync(List<String> keys) {
        return commands.mget(RedisKeyUtil.string2Bytes(keys));
    }

    public RedisFuture<List<KeyValue<byte[], byte[]>>> mgetAsync(String... keys) {
        return commands.mget(RedisKeyUtil.string2Bytes(keys));
    }

    /**
     * Returns the server's status reply as it is, unlike set, which reduces it to a boolean.
     */
    public String mset(Map<String, Object> kv) {
        requireNoTransaction();
        try {
            return msetAsync(kv).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<String> msetAsync(Map<String, Object> kv) {
        return commands.mset(RedisKeyUtil.map2ByteMap(kv));
    }

    public RedisFuture<String> msetOrigin(Map<byte[], byte[]> kv) {
        return commands.mset(kv);
    }

    public <T> T hget(String hash, String key, Class<T> clazz) {
        requireNoTransaction();
        try {
            return Protostuff.fromByte(hgetAsync(hash, key).get(), clazz);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<byte[]> hgetAsync(String hash, String key) {
        return commands.hget(hash.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null reply becomes false. Lettuce reports true when the field is new and false when an
     * existing field was overwritten, so false does not mean the write failed.
     */
    public boolean hset(String hash, String key, Object value) {
        requireNoTransaction();
        try {
            Boolean result = hsetAsync(hash, key, value).get();
            return null != result && result;
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<Boolean> hsetAsync(String hash, String key, Object value) {
        return commands.hset(hash.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8), Protostuff.toByte(value));
    }

    public <T> Map<String, T> hmget(String hash, List<String> keys, Class<T> clazz) {
        requireNoTransaction();
        try {
            return RedisKeyUtil.bytes2Map(hmgetAsync(hash, keys).get(), clazz);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<List<KeyValue<byte[], byte[]>>> hmgetAsync(String hash, List<String> keys) {
        return commands.hmget(hash.getBytes(StandardCharsets.UTF_8), RedisKeyUtil.string2Bytes(keys));
    }

    public RedisFuture<List<KeyValue<byte[], byte[]>>> hmgetAsync(String hash, String... keys) {
        return commands.hmget(hash.getBytes(StandardCharsets.UTF_8), RedisKeyUtil.string2Bytes(keys));
    }

    public String hmset(String hash, Map<String, Object> kv) {
        requireNoTransaction();
        try {
            return hmsetAsync(hash, kv).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<String> hmsetAsync(String hash, Map<String, Object> kv) {
        return commands.hmset(hash.getBytes(StandardCharsets.UTF_8), RedisKeyUtil.map2ByteMap(kv));
    }

    public RedisFuture<String> hmsetOrigin(String hash, Map<byte[], byte[]> kv) {
        return commands.hmset(hash.getBytes(StandardCharsets.UTF_8), kv);
    }

    /**
     * Returns the list length after the push, or 0 when the reply is null.
     */
    public long rpush(String list, Object... values) {
        requireNoTransaction();
        try {
            Long result = rpushAsync(list, values).get();
            if (null == result) return 0L;
            return result;
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<Long> rpushAsync(String list, Object... values) {
        return commands.rpush(list.getBytes(StandardCharsets.UTF_8), RedisKeyUtil.object2Bytes(values));
    }

    /**
     * LPUSH inserts each value at the head in turn, so pushing a then b leaves b before a.
     */
    public long lpush(String list, Object... values) {
        requireNoTransaction();
        try {
            Long result = lpushAsync(list, values).get();
            if (null == result) return 0L;
            return result;
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<Long> lpushAsync(String list, Object... values) {
        return commands.lpush(list.getBytes(StandardCharsets.UTF_8), RedisKeyUtil.object2Bytes(values));
    }

    /**
     * Pops from the tail and decodes the value; an empty or missing list gives a null reply, which
     * is passed on to Protostuff.fromByte.
     */
    public <T> T rpop(String list, Class<T> clazz) {
        requireNoTransaction();
        try {
            return Protostuff.fromByte(rpopAsync(list).get(), clazz);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<byte[]> rpopAsync(String list) {
        return commands.rpop(list.getBytes(StandardCharsets.UTF_8));
    }

    public <T> T lpop(String list, Class<T> clazz) {
        requireNoTransaction();
        try {
            return Protostuff.fromByte(lpopAsync(list).get(), clazz);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public RedisFuture<byte[]> lpopAsync(String list) {
        return commands.lpop(list.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The message is Protostuff-encoded, so listeners receive encoded bytes. The future yields the
     * number of subscribers that received the message.
     */
    public RedisFuture<Long> publish(String topic, Object message) {
        if (null == pubsub) {
            throw new RuntimeException("Not support pubsub");
        }

        return pubsub.publish(topic.getBytes(StandardCharsets.UTF_8), Protostuff.toByte(message));
    }

    /**
     * The returned future is dropped, so the caller cannot wait for the server to confirm.
     * Messages are delivered to the listener given at creation.
     */
    public void subscribe(String topic) {
        if (null == pubsub) {
            throw new RuntimeException("Not support pubsub");
        }

        pubsub.subscribe(topic.getBytes(StandardCharsets.UTF_8));
    }

    public void unsubscribe(String topic) {
        if (null == pubsub) {
            throw new RuntimeException("Not support pubsub");
        }

        pubsub.unsubscribe(topic.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A blocking method inside a transaction would wait for a reply that only comes at exec, so it
     * throws before sending anything.
     */
    private void requireNoTransaction() {
        // Reads the connection's own MULTI state on each call, so a transaction started through
        // multi() on the shared connection is seen here.
        if (null != multi && multi.isMulti()) {
            throw new RuntimeException("Not support blocking commands in a transaction");
        }
    }

    /**
     * Must be sent before multi() so that exec is discarded if a watched key changes in the
     * meantime.
     */
    public RedisFuture<String> watch(String... keys) {
        if (null == multi) {
            throw new RuntimeException("Not support transactions");
        }

        return multi.watch(keys);
    }

    /**
     * Once this is sent, only the async methods may be used until exec. Their futures complete
     * only when exec replies.
     */
    public RedisFuture<String> multi() {
        if (null == multi) {
            throw new RuntimeException("Not support transactions");
        }

        return multi.multi();
    }

    /**
     * The TransactionResult holds each queued reply in order, or marks the transaction as
     * discarded when a watched key changed.
     */
    public RedisFuture<TransactionResult> exec() {
        if (null == multi) {
            throw new RuntimeException("Not support transactions");
        }

        return multi.exec();
    }

}
