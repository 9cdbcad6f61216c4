package cn.calsaza.nativeui.common.error;

/**
 * An error that is reported through a callback rather than thrown.
 */
public class NoThrowError extends HNError {

    public NoThrowError(int code, String message) {
        super(code, message);
    }

    public NoThrowError(Throwable cause) {
        super(cause);
    }
}
