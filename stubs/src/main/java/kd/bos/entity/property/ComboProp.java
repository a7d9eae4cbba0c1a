// Stand-in Combo field property added to an entity type at run time.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboProp implements IDataEntityProperty {
	private String name;
	private LocaleString displayName;
	private Object defValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public void setDbIgnore(boolean ignore) {
	}

	public void setAlias(String alias) {
	}

	public void setDefValue(Object defValue) {
		this.defValue = defValue;
	}

	public Object getDefValue() {
		return defValue;
	}
}
