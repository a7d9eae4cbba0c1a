/*
 * User type codes; "300" stands for users of both other kinds.
 */
package kd.bos.portal.constant;

public interface UserTypeConst {
	
	/**
	 * 行内用户
	 */
	String IN_USER = "100";
	
	/**
	 * 行外用户
	 */
	String OUT_USER = "200";
	
	/**
	 * 行内、行外用户
	 */
	String IN_OUT_USER = "300";

}
