package cn.calsaza.nativeui.common.callback;

/**
 * The result of one request: either onSuccess with the value or onFail with the error.
 */
public interface HNCallback<T, E> {

    void onSuccess(T t);

    void onFail(E e);
}
