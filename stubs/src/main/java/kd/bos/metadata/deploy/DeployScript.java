// Stand-in deployed script metadata: its script rows (read with its binder).
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployScript {
	private final List<DynamicObject> scripts = new ArrayList<>();

	public static DcBinder getDCBinder() {
		return DeployMetadata.binder(DeployScript.class);
	}

	public List<DynamicObject> getScripts() {
		return scripts;
	}
}
