package io.cana.steam.common.config.exception;

/**
 * Unchecked. Thrown by ConfigLoader when a config value is missing or cannot be parsed.
 */
public class ConfigParseException extends RuntimeException {

    public ConfigParseException(String message) {
        super(message);
    }
}
