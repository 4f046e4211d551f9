package cn.renvotra.app.call.data.api;

import com.brirolin.core.data.structure.Response;

/**
 * The envelope of every call-server answer, the device cloud's form: code 200 is success, 304 an
 * expired session; msg tells why a call failed; data is the payload.
 */
public class BaseResponse<T> extends Response<T> {
}
