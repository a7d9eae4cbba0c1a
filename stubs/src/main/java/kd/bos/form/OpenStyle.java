// Stand-in open style of a shown form.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.MainNewTabPage;
	private String targetKey;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	private java.util.Map<String, String> custParam = new java.util.HashMap<>();

	public java.util.Map<String, String> getCustParam() {
		return custParam;
	}

	public void setCustParam(java.util.Map<String, String> custParam) {
		this.custParam = custParam;
	}

	private StyleCss inlineStyleCss;

	public StyleCss getInlineStyleCss() {
		return inlineStyleCss;
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
		this.inlineStyleCss = inlineStyleCss;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}
}
