// Stand-in deployed metadata: the design metas and app of a package file (read with its binder).
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployMetadata {
	private final List<Object> designMetas = new ArrayList<>();
	private String bizappId;

	/** A binder that reads every element as the given class. */
	static DcBinder binder(Class<?> type) {
		return new DcBinder() {
			@Override
			public IDataEntityType tryBindToType(String elementName, java.util.Map<String, String> attributes) {
				return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(type.getName());
			}
		};
	}

	public static DcBinder getDCBinder() {
		return binder(DeployMetadata.class);
	}

	public List<Object> getDesignMetas() {
		return designMetas;
	}

	public String getBizappId() {
		return bizappId;
	}

	public void setBizappId(String bizappId) {
		this.bizappId = bizappId;
	}
}
