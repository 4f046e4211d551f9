/*
 * Write-only body filled through setters; a field left unset stays null and Gson leaves it out.
 */
package cn.renvotra.app.call.data.entity;

/**
 * Request body of login.
 */
public class LoginVo {
    private String phone;
    private String code;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
