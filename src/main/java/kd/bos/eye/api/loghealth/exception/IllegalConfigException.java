/*
 * Unchecked error for a badly set log configuration item, whose message is built from a localized
 * template that names the item and its bad value.
 */
package kd.bos.eye.api.loghealth.exception;

import kd.bos.mservice.monitor.lang.LangRes;

public class IllegalConfigException extends LogCheckException {

    private static final long serialVersionUID = 1L;

    public IllegalConfigException(String message) {
        super(message);
    }

    public IllegalConfigException(String name, Object value) {
        this(name, value, null);
    }

    public IllegalConfigException(String name, Object value, String message) {
        // A null message adds nothing; otherwise ": " and the message are appended after the
        // filled-in template.
        super(LangRes.get("IllegalConfigException_0", "The log configuration item [{0}] is incorrectly"
            + " configured. The error value is: {1}", name, value)
                + (message == null ? "" : ": " + message));
    }
}
