/*
 * Read-only and filled by Gson; any field the server leaves out stays null, url included.
 */
package cn.renvotra.app.call.data.entity;

/**
 * A newer app version offered by the server: its download url and release notes.
 */
public class AppVersion {
    private String versionName;
    private String url;
    private String remark;

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }

    public String getRemark() {
        return remark;
    }
}
