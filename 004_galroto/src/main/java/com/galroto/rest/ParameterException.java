/*
 * Rejects a bad request parameter with HTTP 400. The JSON body is an InvalidParameterError with
 * code "invalidParameter", no message, and the name of the offending parameter, if known.
 */
package com.galroto.rest;

import java.net.HttpURLConnection;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ParameterException extends RestException {

    private static final long serialVersionUID = 1L;

    public ParameterException(String parameter) {
        super(HttpURLConnection.HTTP_BAD_REQUEST, new InvalidParameterError(parameter));
    }

    /**
     * Leaves the parameter null when no single parameter can be named.
     */
    public ParameterException() {
        super(HttpURLConnection.HTTP_BAD_REQUEST, new InvalidParameterError(null));
    }

    public static class InvalidParameterError extends ErrorEntity {

        private final String parameter;

        /**
         * Lets Jackson rebuild the error from JSON, including the extra "parameter" field.
         */
        @JsonCreator
        public InvalidParameterError(@JsonProperty("code") String errorCode,
                @JsonProperty("message") String errorMessage, @JsonProperty("parameter") String parameter) {
            super(errorCode, errorMessage);
            this.parameter = parameter;
        }

        public InvalidParameterError(String parameter) {
            this("invalidParameter", null, parameter);
        }

        public String getParameter() {
            return parameter;
        }
    }
}
