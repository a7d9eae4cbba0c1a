// Stand-in property collection of an entity type: the fields its form definition declares (fields=, basedata=, defaults=, columns=).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicPropertyCollection extends kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection {
	private static final long serialVersionUID = 1L;
	private final Set<String> names = new LinkedHashSet<>();

	public DynamicPropertyCollection(String entity) {
		host.FormDef def = host.FormDef.find(entity);
		if (def != null) {
			names.addAll(def.list("fields"));
			names.addAll(def.pairs("basedata").keySet());
			names.addAll(def.pairs("defaults").keySet());
			names.addAll(def.pairs("columns").keySet());
		}
	}

	public boolean containsKey(String name) {
		return names.contains(name);
	}
}
