/*
 * Four constants for save, delete, enable and disable, in that declaration order.
 */
package kd.bos.base.param.constant;

/**
 * 操作类型
 *
 */
public enum OperationTypeEnum {
	SAVE, DELETE, ENABLE, DISABLE
}
