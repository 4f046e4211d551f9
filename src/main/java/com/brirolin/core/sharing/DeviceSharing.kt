/*
 * Wraps the device-sharing HTTP endpoints under /v2/share as asynchronous one-shot calls. Each
 * public method builds a request with Http, sends it with GET, POST or DELETE, and routes the
 * HttpResponse to a matching private handler. Handlers turn the response into a Ret for plain
 * actions, or into a Resp carrying parsed data, and each handler calls the consumer once per
 * response. Failures keep the server code and message, falling back to -1 and an empty string when
 * either is null. The object holds no state, so calls do not depend on one another.
 */
package com.brirolin.core.sharing

import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret

object DeviceSharing {
    /**
     * Redeems a share code, which is sent as a "code" parameter rather than in the path; the
     * consumer only learns success or failure.
     */
    fun acceptCode(shareCode: String, consumer: Consumer<Ret>) {
        Http.build()
            .path("/v2/share/using-code")
            .param("code", shareCode)
            .post { response: HttpResponse -> onAcceptCodeResponse(consumer, response) }
    }

    /**
     * Accepts a pending share identified by its id, which is placed in the path.
     */
    fun acceptRequest(shareId: Int, consumer: Consumer<Ret>) {
        Http.build()
            .path("/v2/share/acceptance/$shareId")
            .post { response: HttpResponse -> onAcceptRequestResponse(consumer, response) }
    }

    /**
     * Asks the server for a new share code, with both values as path segments; for example, device
     * "abc" with timeout 600 gives /v2/share/code/abc/600.
     */
    fun createCode(deviceId: String, timeout: Int, consumer: Consumer<Resp<String>>) {
        Http.build()
            .path("/v2/share/code/$deviceId/$timeout")
            .get { response: HttpResponse -> onCreateCodeResponse(consumer, response) }
    }

    /**
     * Overload that fixes the timeout at 600 and otherwise behaves like the three-argument form.
     */
    fun createCode(deviceId: String, consumer: Consumer<Resp<String>>) {
        createCode(deviceId, 600, consumer)
    }

    /**
     * Looks up a share code and returns the parsed ShareCode with its times, devices and owner.
     */
    fun queryCode(shareCode: String, consumer: Consumer<Resp<ShareCode>>) {
        Http.build()
            .path("/v2/share/code")
            .param("code", shareCode)
            .post { response: HttpResponse -> onQueryCodeResponse(consumer, response) }
    }

    /**
     * Lists the share records of a device. The path is the same one toUser uses, but this call is
     * a GET while toUser is a POST.
     */
    fun queryShareInfo(deviceId: String, consumer: Consumer<Resp<List<ShareInfo>>>) {
        Http.build()
            .path("/v2/share/$deviceId")
            .get { response: HttpResponse -> onQueryShareInfoResponse(consumer, response) }
    }

    /**
     * Unlike the other actions this uses DELETE, with the device id in the path and no parameters.
     */
    fun quit(deviceId: String, consumer: Consumer<Ret>) {
        Http.build()
            .path("/v2/share/quit/$deviceId")
            .delete { response: HttpResponse -> onQuitResponse(consumer, response) }
    }

    /**
     * Counterpart of acceptRequest that rejects the share with the given id.
     */
    fun rejectRequest(shareId: Int, consumer: Consumer<Ret>) {
        Http.build()
            .path("/v2/share/rejection/$shareId")
            .post { response: HttpResponse -> onRejectRequestResponse(consumer, response) }
    }

    /**
     * Cancels one share of the device, with shareId and shareType sent as parameters; shareType is
     * the same Int kind as ShareInfo.shareType.
     */
    fun removeShared(deviceId: String, shareId: Int, shareType: Int, consumer: Consumer<Ret>) {
        Http.build()
            .path("/v2/share/cancel/$deviceId")
            .param("share_id", shareId)
            .param("share_type", shareType)
            .post { response: HttpResponse -> onRemoveSharedResponse(consumer, response) }
    }

    /**
     * Applies for sharing of the device; only success or failure is reported back.
     */
    fun requestSharing(deviceId: String, consumer: Consumer<Ret>) {
        Http.build()
            .path("/v2/share/application/$deviceId")
            .post { response: HttpResponse -> onRequestSharingResponse(consumer, response) }
    }

    /**
     * Shares the device with another account, identified by user name.
     */
    fun toUser(userName: String, deviceId: String, consumer: Consumer<Ret>) {
        Http.build()
            .path("/v2/share/$deviceId")
            .param("username", userName)
            .post { response: HttpResponse -> onToUserResponse(consumer, response) }
    }

    /**
     * Any successful response maps to Ret.success. Otherwise the server code and message are
     * forwarded, so a failure with null code and message arrives as error -1 with "". The other
     * Ret handlers below apply the same rule.
     */
    private fun onAcceptCodeResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onAcceptRequestResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onCreateCodeResponse(consumer: Consumer<Resp<String>>, response: HttpResponse) {
        if (response.isSuccess) {
            // Success alone is not enough: the body must parse into ShareCodeResp, and a null
            // parse result becomes error -1 with "parse resp error".
            val shareCodeResp = response.parse(
                ShareCodeResp::class.java
            )
            if (shareCodeResp == null) {
                consumer.accept(Resp.error(-1, "parse resp error"))
            } else {
                consumer.accept(Resp.success(shareCodeResp.code))
            }
        } else {
            consumer.accept(Resp.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onQueryCodeResponse(consumer: Consumer<Resp<ShareCode>>, response: HttpResponse) {
        if (response.isSuccess) {
            // Same parse check as onCreateCodeResponse, but the parsed ShareCode itself is the
            // result.
            val shareCode = response.parse<ShareCode>(
                ShareCode::class.java)
            if (shareCode == null) {
                consumer.accept(Resp.error(-1, "parse resp error"))
            } else {
                consumer.accept(Resp.success(shareCode))
            }
        } else {
            consumer.accept(Resp.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onQueryShareInfoResponse(consumer: Consumer<Resp<List<ShareInfo>>>, response: HttpResponse) {
        if (response.isSuccess) {
            // A successful response without data means there are no shares, so the consumer gets
            // an empty list instead of a parse error. Only when data is present is it parsed into
            // ShareUserResp.
            if (response.data == null) {
                consumer.accept(Resp.success(ArrayList()))
            } else {
                val shareUserResp = response.parse(
                    ShareUserResp::class.java
                )
                if (shareUserResp == null) {
                    consumer.accept(Resp.error(-1, "parse resp error"))
                } else {
                    consumer.accept(Resp.success(shareUserResp.list))
                }
            }
        } else {
            consumer.accept(Resp.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onQuitResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onRejectRequestResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onRemoveSharedResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onRequestSharingResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onToUserResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }
}
