/*
 * Checked exception type whose four constructors pass an optional message and optional cause
 * straight to Exception.
 */
package org.csource.common;

public class FastdfsException extends Exception {
    public FastdfsException() {
        super();
    }

    public FastdfsException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure available through getCause.
     */
    public FastdfsException(String message, Throwable cause) {
        super(message, cause);
    }

    public FastdfsException(Throwable cause) {
        super(cause);
    }
}
