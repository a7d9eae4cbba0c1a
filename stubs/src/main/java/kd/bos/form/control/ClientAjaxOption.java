// Stand-in browser-side request: URL, content type, body and credentials flag.
package kd.bos.form.control;

public class ClientAjaxOption {
	private String url;
	private String contentType;
	private Object data;
	private boolean withCredentials;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isWithCredentials() {
		return withCredentials;
	}

	public void setWithCredentials(boolean withCredentials) {
		this.withCredentials = withCredentials;
	}
}
