package io.cana.steam.common.config;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * @description: Properties Config Loader
 */
public class PropConfigLoader extends ConfigLoader {

    /**
     * Load config from path
     *
     * @param path must be a File Path or start with String "classpath:"
     * @throws IOException load config file exception
     */
    public static void loadConfig(String path) throws IOException {
        if (null == path) {
            return;
        }
        loadConfig(readConfig(path));
    }

    /**
     * Load config from path
     *
     * @param path must be a File Path or start with String "classpath:"
     * @return loaded properties
     * @throws IOException load config file exception
     */
    public static Properties readConfig(String path) throws IOException {
        Properties properties = new Properties();
        if (null == path) {
            return properties;
        }
        // Position 0 means the path starts with "classpath". Anything else is treated as a file
        // system path.
        int index = path.indexOf("classpath");
        if (index == 0) {
            // It's a classpath resource
            Enumeration<URL> resources = Thread.currentThread()
                    .getContextClassLoader().getResources(path.substring("classpath:".length()));
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream stream = url.openStream()) {
                    // Every same-named resource on the classpath is loaded into one Properties
                    // object, so a key read later replaces one read earlier. This stream load uses
                    // ISO 8859-1.
                    properties.load(stream);
                }
            }
        } else {
            // It's a file system path
            try (FileReader reader = new FileReader(path)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    /**
     * Load config from map
     *
     * @param props properties map
     */
    public static void loadConfig(Map<?, ?> props) {
        if (null == props) {
            return;
        }
        // A snapshot taken before the loop. Keys already in CONFIG are never overwritten by this
        // map.
        Set<String> keySet = new HashSet<>(CONFIG.keySet());
        for (Map.Entry<?, ?> entry : props.entrySet()) {
            // Entries with a null key or value are skipped, since CONFIG cannot hold them.
            if (Objects.nonNull(entry.getKey()) && Objects.nonNull(entry.getValue())) {
                String key = String.valueOf(entry.getKey()).trim();
                // Keys are compared after trimming. If two entries trim to the same key, the one
                // iterated first wins.
                if (keySet.contains(key)) {
                    continue;
                }
                keySet.add(key);
                String value = String.valueOf(entry.getValue()).trim();
                // Values are stored as trimmed strings, so typed loaders parse them on every read.
                CONFIG.put(key, value);
            }
        }
    }
}
