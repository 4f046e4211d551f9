/*
 * Read-only account that Gson fills from a response; userType is a boxed Integer, so it is null
 * when the server omits it.
 */
package cn.renvotra.app.call.data.entity;

/**
 * An account of a project; userType is Constants.USERTYPE_ADMIN or USERTYPE_NORMAL.
 */
public class AccountDto {
    private String userName;
    private String userPhone;
    private Integer userType;

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public Integer getUserType() {
        return userType;
    }
}
