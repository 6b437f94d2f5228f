// Stand-in for the host platform's app parameter query: which app, view type and account book.
package kd.bos.entity.param;

public class AppParam {
    private Long actBookId;
    private String appId;
    private String viewType;

    public Long getActBookId() {
        return actBookId;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
