package io.cana.steam.common.config;

import io.cana.steam.common.config.exception.ConfigParseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * @description: Config Loader
 */
public class ConfigLoader {

    /**
     * Shared by every loader, including PropConfigLoader. ConcurrentHashMap rejects null keys and
     * values, so addConfig(key, null) throws NullPointerException.
     */
    protected final static Map<String, Object> CONFIG = new ConcurrentHashMap<>(64);

    /**
     * get all config
     *
     * @return config map
     */
    public static Map<String, Object> allConfig() {
        // Returns the live map, not a copy, so writes through it change what every load method
        // sees.
        return CONFIG;
    }

    /**
     * Add config
     *
     * @param key   config key
     * @param value config value
     */
    public static void addConfig(String key, Object value) {
        // Overwrites any existing value, unlike PropConfigLoader.loadConfig(Map), which keeps the
        // first value for a key.
        CONFIG.put(key, value);
    }

    /**
     * Add config
     *
     * @param config config map
     */
    public static void addConfig(Map<String, Object> config) {
        CONFIG.putAll(config);
    }

    // Load Boolean

    /**
     * load config
     *
     * @param key config key
     * @return config value
     */
    public static boolean loadBool(String key) {
        // Boolean.valueOf yields false for any text other than "true" (case ignored). It does not
        // throw on bad input.
        return loadConfig(key, false, null, Boolean.class, Boolean::valueOf);
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @return config value
     */
    public static boolean loadBool(String pre, String key) {
        return loadConfig(pre + key, false, null, Boolean.class, Boolean::valueOf);
    }

    /**
     * load config
     *
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static boolean loadBoolOrDefault(String key, boolean def) {
        return loadConfig(key, true, def, Boolean.class, Boolean::valueOf);
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static boolean loadBoolOrDefault(String pre, String key, boolean def) {
        return loadConfig(pre + key, true, def, Boolean.class, Boolean::valueOf);
    }

    // Load Integer

    /**
     * load config
     *
     * @param key config key
     * @return config value
     */
    public static int loadInt(String key) {
        // A stored String is not trimmed before Integer.valueOf, so " 5" added via addConfig
        // throws NumberFormatException, not ConfigParseException.
        return loadConfig(key, false, null, Integer.class, Integer::valueOf);
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @return config value
     */
    public static int loadInt(String pre, String key) {
        return loadConfig(pre + key, false, null, Integer.class, Integer::valueOf);
    }

    /**
     * load config
     *
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static int loadIntOrDefault(String key, int def) {
        return loadConfig(key, true, def, Integer.class, Integer::valueOf);
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static int loadIntOrDefault(String pre, String key, int def) {
        return loadConfig(pre + key, true, def, Integer.class, Integer::valueOf);
    }

    /**
     * load config from System property or default
     *
     * @param key config key
     * @param def default value if config not exist
     * @return System property value or default
     */
    public static int loadIntWithSystem(String key, String def) {
        // A null def with no env, property or map value reaches Integer.parseInt(null) and throws
        // NumberFormatException.
        return Integer.parseInt(loadConfig(key, def, true, false));
    }

    /**
     * load config from System property or default
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return System property value or default
     */
    public static int loadIntWithSystem(String pre, String key, String def) {
        return Integer.parseInt(loadConfig(pre + key, def, true, false));
    }

    /**
     * load config from Env or System property or default
     *
     * @param key config key
     * @param def default value if config not exist
     * @return Env value, System property value or default
     */
    public static int loadIntWithEnv(String key, String def) {
        // The env or system property value is returned untrimmed, so surrounding spaces make the
        // parse fail.
        return Integer.parseInt(loadConfig(key, def, true, true));
    }

    /**
     * load config from Env or System property or default
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return Env value, System property value or default
     */
    public static int loadIntWithEnv(String pre, String key, String def) {
        return Integer.parseInt(loadConfig(pre + key, def, true, true));
    }

    // Load Long

    /**
     * load config
     *
     * @param key config key
     * @return config value
     */
    public static long loadLong(String key) {
        return loadConfig(key, false, null, Long.class, Long::valueOf);
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @return config value
     */
    public static long loadLong(String pre, String key) {
        return loadConfig(pre + key, false, null, Long.class, Long::valueOf);
    }

    /**
     * load config
     *
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static long loadLongOrDefault(String key, long def) {
        return loadConfig(key, true, def, Long.class, Long::valueOf);
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static long loadLongOrDefault(String pre, String key, long def) {
        return loadConfig(pre + key, true, def, Long.class, Long::valueOf);
    }

    /**
     * load config from System property or default
     *
     * @param key config key
     * @param def default value if config not exist
     * @return System property value or default
     */
    public static long loadLongWithSystem(String key, String def) {
        return Long.parseLong(loadConfig(key, def, true, false));
    }

    /**
     * load config from System property or default
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return System property value or default
     */
    public static long loadLongWithSystem(String pre, String key, String def) {
        return Long.parseLong(loadConfig(pre + key, def, true, false));
    }

    /**
     * load config from Env or System property or default
     *
     * @param key config key
     * @param def default value if config not exist
     * @return Env value, System property value or default
     */
    public static long loadLongWithEnv(String key, String def) {
        return Long.parseLong(loadConfig(key, def, true, true));
    }

    /**
     * load config from Env or System property or default
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return Env value, System property value or default
     */
    public static long loadLongWithEnv(String pre, String key, String def) {
        return Long.parseLong(loadConfig(pre + key, def, true, true));
    }

    // Load Time

    /**
     * load config
     *
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static int loadTimeOrDefault(String key, String def) {
        // A missing key with a null def reaches parseTime(null) and throws ConfigParseException.
        return parseTime(loadConfig(key, true, def, String.class, null));
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static int loadTimeOrDefault(String pre, String key, String def) {
        return parseTime(loadConfig(pre + key, true, def, String.class, null));
    }

    /**
     * parse time
     *
     * @param time time string
     * @return time as millisecond
     */
    private static int parseTime(String time) {
        if (null == time) {
            throw new ConfigParseException("Config not exist with null");
        }
        time = time.trim();
        int length = time.length();
        // Every value needs a number and a unit suffix, so "5" and the empty string are rejected
        // here.
        if (length < 2) {
            throw new ConfigParseException("Config is incorrect with " + time);
        }
        char last = time.charAt(length - 1);
        if (last == 'd') {
            // The result is int milliseconds: "24d" gives 2,073,600,000. "25d" exceeds
            // Integer.MAX_VALUE and throws ArithmeticException.
            return Math.multiplyExact(parseTime(time, length, 1), 24 * 60 * 60 * 1000);
        } else if (last == 'h') {
            return Math.multiplyExact(parseTime(time, length, 1), 60 * 60 * 1000);
        } else if (last == 'm') {
            return Math.multiplyExact(parseTime(time, length, 1), 60 * 1000);
        } else if (last == 's') {
            // Checked before the plain-seconds case, so "250ms" gives 250 while "250s" gives
            // 250000. "ms" alone leaves an empty number and is rejected.
            if (time.charAt(length - 2) == 'm') {
                return parseTime(time, length, 2);
            }
            return Math.multiplyExact(parseTime(time, length, 1), 1000);
        }
        throw new ConfigParseException("Config time parse error with " + time);
    }

    /**
     * parse the number part of a time string
     *
     * @param time time string
     * @param size time string length
     * @param sub  unit suffix length
     * @return number before the unit suffix
     */
    private static int parseTime(String time, int size, int sub) {
        try {
            // Integer.parseInt accepts a leading sign, so "-5s" gives -5000. Spaces between number
            // and unit ("1 d") fail here.
            return Integer.parseInt(time.substring(0, size - sub));
        } catch (Exception e) {
            // Converts NumberFormatException into the loader's own exception type.
            throw new ConfigParseException("Config time format is wrong with " + time);
        }
    }

    // Load String

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @return config value
     */
    public static String loadString(String pre, String key) {
        return loadConfig(pre + key, false, null, String.class, null);
    }

    /**
     * load config
     *
     * @param key config key
     * @return config value
     */
    public static String loadString(String key) {
        return loadConfig(key, false, null, String.class, null);
    }

    /**
     * load config
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static String loadStringOrDefault(String pre, String key, String def) {
        return loadConfig(pre + key, true, def, String.class, null);
    }

    /**
     * load config
     *
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static String loadStringOrDefault(String key, String def) {
        return loadConfig(key, true, def, String.class, null);
    }

    /**
     * load config
     *
     * @param key config key
     * @param def default value if config not exist
     * @return config value
     */
    public static String loadStringWithSystem(String key, String def) {
        return loadConfig(key, def, true, false);
    }

    /**
     * load config from System property or default
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return System property value or default
     */
    public static String loadStringWithSystem(String pre, String key, String def) {
        return loadConfig(pre + key, def, true, false);
    }

    /**
     * load config from Env or System property or default
     *
     * @param key config key
     * @param def default value if config not exist
     * @return Env value, System property value or default
     */
    public static String loadStringWithEnv(String key, String def) {
        return loadConfig(key, def, true, true);
    }

    /**
     * load config from Env or System property or default
     *
     * @param pre config pre
     * @param key config key
     * @param def default value if config not exist
     * @return Env value, System property value or default
     */
    public static String loadStringWithEnv(String pre, String key, String def) {
        return loadConfig(pre + key, def, true, true);
    }

    // private method

    /**
     * load config from System property or env or file
     *
     * @param key   config key
     * @param value default value
     * @param sys   whether load System property
     * @param env   whether load Env property
     * @return config value
     */
    private static String loadConfig(String key, String value, boolean sys, boolean env) {
        // Lookup order is environment, then system property, then the CONFIG map, then the
        // default. The first non-null value wins.
        if (env) {
            String getValue = System.getenv(key);
            if (null != getValue) {
                return getValue;
            }
        }
        if (sys) {
            String getValue = System.getProperty(key);
            if (null != getValue) {
                return getValue;
            }
        }
        // A map value here is trimmed by convertType, but env and property values above are not.
        return loadConfig(key, true, value, String.class, null);
    }

    /**
     * load config
     *
     * @param key      config key
     * @param def      use default value or not
     * @param value    default value if config not exist
     * @param clazz    config type
     * @param function parse function
     * @param <T>      config value class
     * @return config value
     */
    private static <T> T loadConfig(String key, boolean def, T value, Class<T> clazz, Function<String, T> function) {
        Object obj = CONFIG.get(key);
        // Only an absent key counts as missing, because the map cannot hold null.
        if (null == obj) {
            if (def) {
                return value;
            }
            // Without a default, a missing key always fails rather than returning null. This keeps
            // unboxing in the primitive loaders safe.
            throw new ConfigParseException("Config not exist with key " + key);
        }
        return convertType(obj, clazz, function);
    }

    /**
     * convert Object
     *
     * @param obj      source object
     * @param clazz    target class
     * @param function String convert function
     * @param <T>      target class type
     * @return return the converted object to target type
     */
    @SuppressWarnings("unchecked")
    private static <T> T convertType(Object obj, Class<T> clazz, Function<String, T> function) {
        if (String.class == clazz) {
            // String targets always go through String.valueOf and trim, so function may be null
            // for them.
            return (T) String.valueOf(obj).trim();
        }
        // Exact class match only. A Long stored for loadInt goes through its string form and
        // Integer.valueOf, which throws if the value is out of int range.
        if (obj.getClass() == clazz) {
            return clazz.cast(obj);
        }
        return function.apply(String.valueOf(obj));
    }

}
