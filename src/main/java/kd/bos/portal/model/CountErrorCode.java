/*
 * Error codes with a single value, marking a deleted scheme.
 */
package kd.bos.portal.model;

public enum CountErrorCode {
	/**
	 * 方案被删除
	 */
	SCHEMEDELETE;
}
