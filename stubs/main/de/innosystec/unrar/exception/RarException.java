// Stand-in for the old de.innosystec unrar library: wraps junrar's exception.
package de.innosystec.unrar.exception;

public class RarException extends Exception {
    public RarException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
