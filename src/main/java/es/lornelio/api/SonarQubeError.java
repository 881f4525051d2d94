package es.lornelio.api;

import java.util.List;

/**
 * The error body of a SonarQube web service response: {"errors":[{"msg":"..."}]}.
 */
public class SonarQubeError {

    /**
     * Null when the body has no errors field; each message's msg may also be null.
     */
    private List<Message> errors;

    public List<Message> getErrors() {
        return errors;
    }

    /**
     * One error message.
     */
    public static class Message {

        private String msg;

        public String getMsg() {
            return msg;
        }
    }
}
