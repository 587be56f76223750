/*
 * Unchecked persistence exception thrown when an entity class carries invalid mapping annotations,
 * such as a second @Version field or a @Version field of an unsupported type.
 */
package com.ixvavia.platform.component.persistence.mapping;

import javax.persistence.PersistenceException;

public class AnnotationParserException extends PersistenceException {

    public AnnotationParserException() {
        super();
    }
    
	public AnnotationParserException(String message) {
		super(message);
	}

	public AnnotationParserException (String message,Throwable cause) {
		super(message, cause);
	}

	public AnnotationParserException (Throwable cause) {
		super(cause);
	}

}
