/*
 * Gson fills these fields. ok is an Integer, so a missing key stays null rather than 0, while a
 * missing code reads as 0.
 */
package com.brirolin.core.data.structure;

/**
 * The device cloud's reply envelope: {"ok": 1, "code": 0, "msg": "", "data": ...}.
 */
public class Response<T> {

    private Integer ok;
    private int code;
    private String msg;
    private T data;

    public Integer getOk() {
        return ok;
    }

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
