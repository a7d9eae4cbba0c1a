// Stand-in filter scheme of a list (a T_BAS_FILTERSCHEME row).
package kd.bos.entity.filter;

public class FilterScheme {
	private String id;
	private String formId;
	private String schemeName;
	private String description;
	private final kd.bos.dataentity.entity.LocaleValue<FilterSchemeL> localeFilterScheme = new kd.bos.dataentity.entity.LocaleValue<>();

	public FilterScheme(String id) {
		this.id = id;
	}

	public FilterScheme() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getSchemeName() {
		return schemeName;
	}

	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public kd.bos.dataentity.entity.LocaleValue<FilterSchemeL> getLocaleFilterScheme() {
		return localeFilterScheme;
	}

	/** The scheme's other columns are read and not kept. */
	public void setUserId(long userId) {
	}

	public void setDefault(boolean isDefault) {
	}

	public void setScheme(String scheme) {
	}

	public void setShare(boolean share) {
	}

	public void setNextEntryScheme(boolean next) {
	}

	public void setSeq(int seq) {
	}

	public void setEntryEntity(String entry) {
	}

	public void setFixed(boolean fixed) {
	}

	public void setCreateTime(java.util.Date time) {
	}

	public void setModifyTime(java.util.Date time) {
	}

	public String getId() {
		return id;
	}
}
