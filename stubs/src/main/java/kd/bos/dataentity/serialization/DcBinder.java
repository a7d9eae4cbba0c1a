// Stand-in serialization binder: which type an XML element is read as.
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DcBinder {
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		return null;
	}
}
