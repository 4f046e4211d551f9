/*
 * Write-only body whose single field, phone, is set before sending.
 */
package cn.renvotra.app.call.data.entity;

/**
 * Request body of getVeriCode.
 */
public class VerificationCodeVo {
    private String phone;

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
