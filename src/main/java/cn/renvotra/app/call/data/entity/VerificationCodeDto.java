/*
 * Response of getVeriCode giving how long the code stays valid, in seconds; it is 0 if the field
 * is absent.
 */
package cn.renvotra.app.call.data.entity;

public class VerificationCodeDto {
    private int validSeconds;

    public int getValidSeconds() {
        return validSeconds;
    }

    public void setValidSeconds(int validSeconds) {
        this.validSeconds = validSeconds;
    }
}
