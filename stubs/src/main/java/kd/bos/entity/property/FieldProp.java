// Stand-in field property added to an entity type at run time: its name (the rest is not kept).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(LocaleString displayName) {
	}

	public void setDbIgnore(boolean ignore) {
	}

	public void setAlias(String alias) {
	}

	public void setDefValue(Object defValue) {
	}
}
