// Stand-in metadata serializer: differences of an object from a base object as XML, and the object back from them.
package kd.bos.metadata.dao;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;

public class MetadataSerializer {
	private final DcxmlSerializer serializer = new DcxmlSerializer(new DcBinder());

	public MetadataSerializer(String model) {
	}

	public String buildDiffXml(Object obj, Object base, boolean onlyLocaleValue, boolean ignoreInherit) {
		return serializer.serializeToString(obj, base);
	}

	public Object deserializeFromXml(String xml, Object base, boolean ignoreInherit) {
		return serializer.deserializeFromString(xml, base);
	}
}
