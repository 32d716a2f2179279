// Stand-in for the platform's kd.bos.exception.BosErrorCode: the platform's general error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode paramError = new ErrorCode("paramError", "param error: {0}");
}
