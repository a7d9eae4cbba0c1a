// Stand-in form config factory: the client config of a form to show (form id, page id, show type, parameters).
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class FormConfigFactory {
	public static Map<String, Object> createConfig(FormShowParameter p) {
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("formId", p.getFormId());
		config.put("pageId", p.getPageId());
		config.put("showType", p.getOpenStyle().getShowType().name());
		config.put("showTitle", p.isShowTitle());
		config.put("customParams", new LinkedHashMap<>(p.getCustomParams()));
		return config;
	}
}
