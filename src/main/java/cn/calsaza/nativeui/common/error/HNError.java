package cn.calsaza.nativeui.common.error;

/**
 * An error handed to HNCallback.onFail: the server's state or HTTP code, or -1, and its message.
 */
public class HNError extends Exception {

    private final int mCode;

    public HNError(int code, String message) {
        super(message);
        mCode = code;
    }

    public HNError(Throwable cause) {
        super(cause.getMessage(), cause);
        mCode = -1;
    }

    public int getCode() {
        return mCode;
    }
}
