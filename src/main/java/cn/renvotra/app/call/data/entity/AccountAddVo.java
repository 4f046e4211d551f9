/*
 * The constructor maps phone and name onto userPhone and userName, the field names that go out in
 * the JSON body.
 */
package cn.renvotra.app.call.data.entity;

/**
 * Request body of addAccount: the new account's phone and name in a project.
 */
public class AccountAddVo {
    private String projectId;
    private String userPhone;
    private String userName;

    public AccountAddVo(String projectId, String phone, String name) {
        this.projectId = projectId;
        this.userPhone = phone;
        this.userName = name;
    }
}
