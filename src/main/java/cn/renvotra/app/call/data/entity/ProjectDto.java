package cn.renvotra.app.call.data.entity;

/**
 * A project of the user and the user's type in it.
 */
public class ProjectDto {
    private String projectId;
    private String projectName;
    private Integer userType;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }
}
