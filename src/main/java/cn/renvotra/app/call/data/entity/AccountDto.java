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

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }
}
