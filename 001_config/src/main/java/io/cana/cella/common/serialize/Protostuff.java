package io.cana.cella.common.serialize;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: Protostuff serializer. Every value is written inside a holder, so plain values such
 * as a String or an Integer round-trip as well as beans and maps.
 */
public class Protostuff {

    private static final Schema<Holder> SCHEMA = RuntimeSchema.getSchema(Holder.class);

    /**
     * serialize object
     *
     * @param obj object
     * @return bytes
     */
    public static byte[] toByte(Object obj) {
        Holder holder = new Holder();
        holder.value = obj;
        return ProtostuffIOUtil.toByteArray(holder, SCHEMA, LinkedBuffer.allocate());
    }

    /**
     * deserialize object
     *
     * @param bytes bytes
     * @param clazz object class
     * @param <T>   object type
     * @return object, or null for null bytes
     */
    public static <T> T fromByte(byte[] bytes, Class<T> clazz) {
        if (null == bytes) {
            return null;
        }
        Holder holder = SCHEMA.newMessage();
        ProtostuffIOUtil.mergeFrom(bytes, holder, SCHEMA);
        return clazz.cast(holder.value);
    }

    /**
     * serialize map, copied into a HashMap so that byte2Map can build it again whatever the
     * map's own class
     *
     * @param map   map
     * @param clazz map value class
     * @param <V>   map value type
     * @return bytes
     */
    public static <V> byte[] map2Byte(Map<String, V> map, Class<V> clazz) {
        return toByte(new HashMap<String, V>(map));
    }

    /**
     * deserialize map written by map2Byte with String values
     *
     * @param bytes bytes
     * @return map, or null for null bytes
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> byte2Map(byte[] bytes) {
        return fromByte(bytes, Map.class);
    }

    /**
     * Holder of the serialized value
     */
    private static class Holder {
        private Object value;
    }
}
