/*
 * Base unchecked exception for the log health checks; its four constructors pass the message and
 * cause straight to RuntimeException, so callers need not declare it.
 */
package kd.bos.eye.api.loghealth.exception;

public class LogCheckException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LogCheckException() {
        super();
    }

    public LogCheckException(Throwable cause) {
        super(cause);
    }

    public LogCheckException(String message) {
        super(message);
    }

    public LogCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
