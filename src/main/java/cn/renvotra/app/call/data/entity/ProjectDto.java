/*
 * Read-only project row; userType is boxed, so it is null when the server sends none.
 */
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

    public String getProjectName() {
        return projectName;
    }

    public Integer getUserType() {
        return userType;
    }
}
