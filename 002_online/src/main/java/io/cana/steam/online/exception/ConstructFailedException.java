/*
 * Unchecked exception that Online.implement throws when reflection cannot build the
 * implementation; the two-argument form keeps the cause.
 */
package io.cana.steam.online.exception;

public class ConstructFailedException extends RuntimeException {

    public ConstructFailedException(String message) {
        super(message);
    }

    public ConstructFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
