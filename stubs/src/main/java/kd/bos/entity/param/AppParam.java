// Stand-in app parameter key: app, view type, org and account book of a parameter set.
package kd.bos.entity.param;

public class AppParam {
	private String appId;
	private String viewType;
	private Long orgId;
	private Long actBookId;

	public AppParam() {
	}

	public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
		this.appId = appId;
		this.viewType = viewType;
		this.orgId = orgId;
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

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getActBookId() {
		return actBookId;
	}

	public void setActBookId(Long actBookId) {
		this.actBookId = actBookId;
	}
}
