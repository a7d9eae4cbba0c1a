// Stand-in languages of an account: the store's enabled inte_language rows (number, name, enable).
package kd.bos.login.user;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dc.api.model.Account;
import kd.bos.login.model.Language;
import kd.bos.orm.query.QFilter;

public class LanguageService {
	public static List<Language> getAllLanguage(Account account) {
		List<Language> out = new ArrayList<>();
		Store.find("inte_language", new QFilter("enable", "=", Boolean.TRUE)).forEach(r -> out.add(new Language(r.getString("number"))));
		return out;
	}
}
