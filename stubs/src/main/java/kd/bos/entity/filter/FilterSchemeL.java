// Stand-in language row of a filter scheme (T_BAS_FILTERSCHEME_L).
package kd.bos.entity.filter;

public class FilterSchemeL {
	private String description;
	private String id;
	private String localeId;
	private String name;
	private String pkId;
	private String schemeId;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	public void setSchemeId(String schemeId) {
		this.schemeId = schemeId;
	}
}
