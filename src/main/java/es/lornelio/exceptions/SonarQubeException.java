package es.lornelio.exceptions;

/**
 * A failure of a call to SonarQube, carrying the server's messages where there are any.
 */
public class SonarQubeException extends Exception {

    public SonarQubeException(final String message) {
        super(message);
    }

    public SonarQubeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Throwable sets the message to the cause's toString, or null for a null
     * cause.
     */
    public SonarQubeException(final Throwable cause) {
        super(cause);
    }
}
