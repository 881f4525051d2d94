package es.lornelio.exceptions;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.lornelio.api.SonarQubeError;

import org.sonarqube.ws.client.HttpException;

/**
 * The type Exception utils.
 */
public class ExceptionUtils {

    private static final int FORBIDDEN_CODE = 403;

    private ExceptionUtils() {
    }

    /**
     * Gets sonar qube exception.
     *
     * @param e the e
     * @return the sonar qube exception
     */
    public static SonarQubeException getSonarQubeException(final HttpException e) {
        final StringBuilder errorMessage = new StringBuilder();
        // A 403 response is mapped to its own exception type before any body parsing, so callers
        // can tell permission failures apart.
        if (FORBIDDEN_CODE == e.code()) {
            return new SonarQubeForbiddenException(e);
        }

        if (e.content() == null || e.content().isEmpty()) {
            errorMessage.append(e.getMessage());
        } else {
            final Gson gson = new Gson();
            // The body is expected to be JSON shaped like SonarQubeError. A non-JSON body, such as
            // an HTML error page, gives the HTTP error line instead.
            try {
                final SonarQubeError error = gson.fromJson(e.content(), SonarQubeError.class);

                if (error.getErrors() != null) {
                    error.getErrors().forEach(message -> errorMessage.append(message.getMsg()).append(","));
                }
            } catch (JsonSyntaxException jsonException) {
                errorMessage.append(e.getMessage());
            }
        }

        // Drop the trailing separator
        if (errorMessage.toString().endsWith(",")) {
            // Removes only the single trailing comma left by the join above, so "a,b," becomes
            // "a,b".
            errorMessage.setLength(errorMessage.length() - 1);
        }

        return new SonarQubeException(errorMessage.toString(), e);
    }
}
