/*
 * Body for refreshToken, holding the tgToken value sent alongside the token header.
 */
package cn.renvotra.app.call.data.entity;

public class RefreshTokenVo {
    private String tgToken;

    public RefreshTokenVo(String tgToken) {
        this.tgToken = tgToken;
    }

    public String getTgToken() {
        return tgToken;
    }

    public void setTgToken(String tgToken) {
        this.tgToken = tgToken;
    }
}
