package cn.renvotra.app.call.data.api;

/**
 * The envelope of every call-server answer: code 200 is success, 304 an expired session; msg
 * tells why a call failed; data is the payload.
 */
public class BaseResponse<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
