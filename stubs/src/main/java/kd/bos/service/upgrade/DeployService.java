// Stand-in deploy service: runs the statements of a package's SQL script on the database, once per script name and version.
package kd.bos.service.upgrade;

import java.util.List;
import java.util.Map;

public interface DeployService {
	/** params: ksqlname, version, dbkey, ...; answers success, errorinfo, checkinfo. */
	Map<String, Object> deploySql(Map<String, Object> params, List<String> sqls);
}
