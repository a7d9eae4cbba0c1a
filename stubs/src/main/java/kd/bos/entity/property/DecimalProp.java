// Stand-in decimal field property: name, column and caption.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalProp implements IDataEntityProperty {
	private final String name;
	private final String alias;
	private final String caption;

	public DecimalProp(String name, String alias, String caption) {
		this.name = name;
		this.alias = alias;
		this.caption = caption;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(caption);
	}
}
