// Stand-in design metadata of a business rule: its app.
package kd.bos.metadata.botp;

public class DesignConvertRuleMeta {
	private String bizappId;

	public String getBizappId() {
		return bizappId;
	}

	public void setBizappId(String bizappId) {
		this.bizappId = bizappId;
	}
}
