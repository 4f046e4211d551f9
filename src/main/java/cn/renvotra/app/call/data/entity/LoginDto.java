/*
 * Response payload of both login and refreshToken, filled field by field from the server's JSON.
 * It carries the user's name and phone, a second user id/token pair, the token used in request
 * headers, and its expiry. The object fields are boxed, so any missing in the response stays null.
 */
package cn.renvotra.app.call.data.entity;

public class LoginDto {
    private String name;
    private String phone;
    private Integer tgUserId;
    private String tgUserToken;
    private String token;
    /**
     * Expiry comes twice, as a seconds count and as a time string; nothing here converts between
     * them or checks that they agree.
     */
    private Long tokenExpireSeconds;
    private String tokenExpireTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getTgUserId() {
        return tgUserId;
    }

    public void setTgUserId(Integer tgUserId) {
        this.tgUserId = tgUserId;
    }

    public String getTgUserToken() {
        return tgUserToken;
    }

    public void setTgUserToken(String tgUserToken) {
        this.tgUserToken = tgUserToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getTokenExpireSeconds() {
        return tokenExpireSeconds;
    }

    public void setTokenExpireSeconds(Long tokenExpireSeconds) {
        this.tokenExpireSeconds = tokenExpireSeconds;
    }

    public String getTokenExpireTime() {
        return tokenExpireTime;
    }

    public void setTokenExpireTime(String tokenExpireTime) {
        this.tokenExpireTime = tokenExpireTime;
    }
}
