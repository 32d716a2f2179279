/*
 * Unchecked exception holding a message, a cause or both; LocalCacheInfoApiHandler throws it on a
 * failed permission check.
 */
package kd.bos.eye.api.log;

/**
 * 异常类，用于表示系统运行时错误
 *
 */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(String string) {
		super(string);
	}

	public KDException(Exception e) {
        super(e);
    }

	public KDException(String string, Exception e) {
        super(string, e);
    }
}
