/*
 * Unchecked exception; each of its four constructors passes the given message and cause, or either
 * one, straight to RuntimeException.
 */
package com.ixvavia.platform.component.persistence.parser;

public class PersistenceXMLParserException extends RuntimeException {
    public PersistenceXMLParserException() {
        super();
    }

    public PersistenceXMLParserException(String message) {
        super(message);
    }

    public PersistenceXMLParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceXMLParserException(Throwable cause) {
        super(cause);
    }
}
