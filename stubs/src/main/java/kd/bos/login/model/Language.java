// Stand-in language of an account.
package kd.bos.login.model;

public class Language {
	private final String number;

	public Language(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
