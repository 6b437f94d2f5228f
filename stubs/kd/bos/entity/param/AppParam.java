// Stand-in for the host platform's app parameter query: which app, view type and account book.
package kd.bos.entity.param;

public class AppParam {
    private String appId;

    public void setActBookId(Long actBookId) {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
    }
}
