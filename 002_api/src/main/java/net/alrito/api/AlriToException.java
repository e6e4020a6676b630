/*
 * Checked exception serving as the common base for this library's errors; its constructors only
 * pass message and cause on to Exception.
 */
package net.alrito.api;

/**
 * The base exception class for exceptions in this library.
 *
 */
public class AlriToException extends Exception {
    private static final long serialVersionUID = 1L;

    public AlriToException() {
        super();
    }

    public AlriToException(String message) {
        super(message);
    }

    public AlriToException(Throwable cause) {
        super(cause);
    }

    public AlriToException(String message, Throwable cause) {
        super(message, cause);
    }
}
