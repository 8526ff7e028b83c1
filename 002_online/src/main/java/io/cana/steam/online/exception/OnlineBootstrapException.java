/*
 * Unchecked bootstrap failure carrying a message and optionally the underlying cause, so callers
 * need not declare it.
 */
package io.cana.steam.online.exception;

public class OnlineBootstrapException extends RuntimeException {

    public OnlineBootstrapException(String message) {
        super(message);
    }

    public OnlineBootstrapException(String message, Throwable cause) {
        super(message, cause);
    }
}
