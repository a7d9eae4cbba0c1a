// Stand-in enabled language: number and name.
package kd.bos.inte.api;

public class EnabledLang {
	private final String number;
	private final String name;

	public EnabledLang(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	private boolean isDefault;

	public EnabledLang(String number, String name, boolean isDefault) {
		this(number, name);
		this.isDefault = isDefault;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public String getName() {
		return name;
	}
}
