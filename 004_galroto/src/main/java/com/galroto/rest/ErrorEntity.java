/*
 * Holds the code and message of a JSON error body. Jackson writes the fields as "code" and
 * "message", and reads them back through the annotated constructor.
 */
package com.galroto.rest;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.As;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Jackson type information uses the name "error" in an external property called "_type", so the
 * type id is written beside this object rather than inside it.
 */
@JsonTypeInfo(property = "_type", use = Id.NAME, include = As.EXTERNAL_PROPERTY)
@JsonTypeName("error")
public class ErrorEntity {

    private final String errorCode;
    private final String errorMessage;

    @JsonCreator
    public ErrorEntity(@JsonProperty(value = "code") String errorCode,
            @JsonProperty(value = "message") String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Leaves the message null when only a code is known.
     */
    public ErrorEntity(String errorCode) {
        this(errorCode, null);
    }

    @JsonProperty(value = "code")
    public String getCode() {
        return errorCode;
    }

    @JsonProperty(value = "message")
    public String getMessage() {
        return errorMessage;
    }
}
