package es.lornelio.exceptions;

import org.sonarqube.ws.client.HttpException;

/**
 * A call that SonarQube refused with 403: the token lacks the permission.
 */
public class SonarQubeForbiddenException extends SonarQubeException {

    public SonarQubeForbiddenException(final HttpException cause) {
        // Keeps the HTTP exception's message and the exception itself; a null cause throws here.
        super(cause.getMessage(), cause);
    }
}
