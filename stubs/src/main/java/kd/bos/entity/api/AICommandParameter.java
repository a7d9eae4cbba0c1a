// Stand-in AI command parameters: a map of named values.
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class AICommandParameter {
	private Map<String, Object> para = new LinkedHashMap<>();

	public Map<String, Object> getPara() {
		return para;
	}

	public void setPara(Map<String, Object> para) {
		this.para = para;
	}

	public Object getParameter(String key) {
		return para == null ? null : para.get(key);
	}

	public void setParameter(String key, Object value) {
		para.put(key, value);
	}

	@Override
	public String toString() {
		return String.valueOf(para);
	}
}
