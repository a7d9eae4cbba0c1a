// Stand-in upgrade service: the platform's upgrade run calls it before the SQL of a version.
package kd.bos.service.upgrade;

public interface IUpgradeService {
	default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		return null;
	}
}
