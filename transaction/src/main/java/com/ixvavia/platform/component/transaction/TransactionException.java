package com.ixvavia.platform.component.transaction;

/**
 * Unchecked failure of a transaction operation, wrapping the JTA or JDBC exception behind it.
 */
public class TransactionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionException(Throwable cause) {
        super(cause);
    }
}
