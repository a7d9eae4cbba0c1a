// Stand-in SQL parameter (dataentity package): the same as kd.bos.db.SqlParameter, usable wherever that one is.
package kd.bos.dataentity;

public class SqlParameter extends kd.bos.db.SqlParameter {
	public SqlParameter(String name, int dbType, Object value) {
		super(name, dbType, value);
	}
}
