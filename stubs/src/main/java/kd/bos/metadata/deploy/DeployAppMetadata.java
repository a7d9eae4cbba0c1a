// Stand-in deployed app metadata: the design metas of an app package file (read with its binder).
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;

public class DeployAppMetadata {
	private final List<Object> designMetas = new ArrayList<>();

	public static DcBinder getDCBinder() {
		return DeployMetadata.binder(DeployAppMetadata.class);
	}

	public List<Object> getDesignMetas() {
		return designMetas;
	}
}
