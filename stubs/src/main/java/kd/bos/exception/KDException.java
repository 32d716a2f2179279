// Stand-in for the platform's kd.bos.exception.KDException: runtime exception carrying an ErrorCode; a Throwable among the args is the cause.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = BosErrorCode.bOS;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable cause(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    private static String message(ErrorCode errorCode, Object[] args) {
        if (args == null || args.length == 0) {
            return errorCode.getMessage();
        }
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = args[i] instanceof Throwable ? String.valueOf(((Throwable) args[i]).getMessage()) : String.valueOf(args[i]);
        }
        // (code, "text", e): the text says it all
        if (args.length > 1 && !(args[0] instanceof Throwable)) {
            return String.valueOf(texts[0]);
        }
        return MessageFormat.format(errorCode.getMessage(), texts);
    }
}
