/*
 * Exercises ConfigLoader and PropConfigLoader through one shared config map. Values loaded from a
 * properties file, a classpath resource and maps are read back as typed values, durations are
 * parsed to milliseconds, and environment and system properties are consulted before config
 * values. A missing key with no default throws ConfigParseException.
 */
package io.cana.steam.common.config;

import io.cana.steam.common.config.exception.ConfigParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The config map is shared, so every test uses keys of its own.
 */
class ConfigLoaderTest {

    @Test
    void loadsFileAndClasspathPropertiesAsTypedValues(@TempDir Path dir) throws Exception {
        // TempDir gives each test a fresh directory; the spaces around "=" are expected to be
        // dropped, so file.name reads as "alpha".
        Path file = dir.resolve("app.properties");
        Files.writeString(file, "file.name = alpha\nfile.port=8080\n");
        PropConfigLoader.loadConfig(file.toString());
        // The "classpath:" prefix reads a resource on the test classpath, which is expected to
        // define cp.count, cp.big and cp.flag.
        PropConfigLoader.loadConfig("classpath:config-test.properties");

        assertEquals("alpha", ConfigLoader.loadString("file.name"));
        // The two-argument forms join prefix and key, so "file." and "port" read file.port.
        assertEquals(8080, ConfigLoader.loadInt("file.", "port"));
        assertEquals(42, ConfigLoader.loadInt("cp.count"));
        // 9000000000 is above the int range, so it can only be read with loadLong.
        assertEquals(9000000000L, ConfigLoader.loadLong("cp.", "big"));
        assertTrue(ConfigLoader.loadBool("cp.flag"));
        assertEquals(7, ConfigLoader.loadIntOrDefault("cp.", "absent", 7));
        assertEquals(8L, ConfigLoader.loadLongOrDefault("cp.absent", 8L));
        assertFalse(ConfigLoader.loadBoolOrDefault("cp.absent", false));
        assertEquals("d", ConfigLoader.loadStringOrDefault("cp.", "absent", "d"));

        // Loading a map is expected to leave an existing key alone, while addConfig replaces it,
        // as the next two checks show.
        PropConfigLoader.loadConfig(Map.of("file.name", "beta"));
        assertEquals("alpha", ConfigLoader.loadString("file.name"));
        ConfigLoader.addConfig("file.name", "gamma");
        assertEquals("gamma", ConfigLoader.loadString("file.name"));
    }

    @Test
    void parsesDurationsToMilliseconds() {
        ConfigLoader.addConfig(Map.of("time.ms", "250ms", "time.s", "5s", "time.m", "2m",
            "time.h", "1h", "time.d", "1d", "time.bare", "5", "time.bad", "fives"));
        assertEquals(250, ConfigLoader.loadTimeOrDefault("time.ms", null));
        assertEquals(5000, ConfigLoader.loadTimeOrDefault("time.", "s", null));
        assertEquals(120000, ConfigLoader.loadTimeOrDefault("time.m", null));
        assertEquals(3600000, ConfigLoader.loadTimeOrDefault("time.h", null));
        assertEquals(86400000, ConfigLoader.loadTimeOrDefault("time.d", null));
        // The default is a duration text as well, so "3s" becomes 3000.
        assertEquals(3000, ConfigLoader.loadTimeOrDefault("time.absent", "3s"));
        // A bare number with no unit, such as "5", is rejected, and so is text that is no number.
        assertThrows(ConfigParseException.class, () -> ConfigLoader.loadTimeOrDefault("time.bare", null));
        assertThrows(ConfigParseException.class, () -> ConfigLoader.loadTimeOrDefault("time.bad", null));
    }

    @Test
    void looksUpEnvThenSystemThenConfigThenDefault() {
        try {
            // The environment's PATH is expected to win over a system property of the same name,
            // while loadStringWithSystem returns the property; finally clears both properties
            // because they are shared by the whole JVM.
            System.setProperty("PATH", "from-property");
            assertEquals(System.getenv("PATH"), ConfigLoader.loadStringWithEnv("PATH", "def"));
            assertEquals("from-property", ConfigLoader.loadStringWithSystem("PATH", "def"));

            ConfigLoader.addConfig("sys.port", "1000");
            // With no system property set yet, the config value 1000 is used.
            assertEquals(1000, ConfigLoader.loadIntWithSystem("sys.port", "5"));
            System.setProperty("sys.port", "2000");
            // Once the property is set, 2000 wins over the config value; an absent key falls back
            // to the text default "9", parsed as a number.
            assertEquals(2000L, ConfigLoader.loadLongWithEnv("sys.", "port", "5"));
            assertEquals(9, ConfigLoader.loadIntWithEnv("sys.absent", "9"));
        } finally {
            System.clearProperty("PATH");
            System.clearProperty("sys.port");
        }
    }

    @Test
    void missingKeyWithoutDefaultFails() {
        assertThrows(ConfigParseException.class, () -> ConfigLoader.loadString("missing.key"));
        assertThrows(ConfigParseException.class, () -> ConfigLoader.loadInt("missing.", "key"));
        assertThrows(ConfigParseException.class, () -> ConfigLoader.loadTimeOrDefault("missing.key", null));
    }
}
