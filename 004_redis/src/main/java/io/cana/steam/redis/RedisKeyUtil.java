/*
 * Turns string keys into UTF-8 byte arrays and values into Protostuff bytes and back. The results
 * suit Redis commands that work on byte arrays, and bytes2Map rebuilds a string-keyed map from the
 * key-value pairs such commands return.
 */
package io.cana.steam.redis;

import io.cana.cella.common.serialize.Protostuff;
import io.lettuce.core.KeyValue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts keys to UTF-8 bytes and values to and from Protostuff bytes.
 */
public class RedisKeyUtil {

    public static byte[][] string2Bytes(List<String> keys) {
        return string2Bytes(keys.toArray(new String[0]));
    }

    public static byte[][] string2Bytes(String... keys) {
        byte[][] bytes = new byte[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            // A null key throws NullPointerException here.
            bytes[i] = keys[i].getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    public static byte[][] object2Bytes(Object... values) {
        byte[][] bytes = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = Protostuff.toByte(values[i]);
        }
        return bytes;
    }

    public static Map<byte[], byte[]> map2ByteMap(Map<String, Object> kv) {
        // Byte-array keys compare by identity, so a lookup with an equal but different array finds
        // nothing; the LinkedHashMap keeps the order of kv.
        Map<byte[], byte[]> bytes = new LinkedHashMap<>();
        kv.forEach((key, value) -> bytes.put(key.getBytes(StandardCharsets.UTF_8), Protostuff.toByte(value)));
        return bytes;
    }

    /**
     * A key with no value maps to null.
     */
    public static <T> Map<String, T> bytes2Map(List<KeyValue<byte[], byte[]>> kvs, Class<T> clazz) {
        Map<String, T> map = new LinkedHashMap<>();
        for (KeyValue<byte[], byte[]> kv : kvs) {
            // An empty KeyValue gives null bytes, which fromByte turns into null; a repeated key
            // keeps its last value.
            map.put(new String(kv.getKey(), StandardCharsets.UTF_8), Protostuff.fromByte(kv.getValueOrElse(null), clazz));
        }
        return map;
    }
}
