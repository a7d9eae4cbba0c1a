// Stand-in administrator types (values of perm_admin.admintype).
package kd.bos.permission.model;

public class AdminType {
	public static final String Administrator = "10";
}
