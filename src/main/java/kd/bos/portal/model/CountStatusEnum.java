package kd.bos.portal.model;

/**
 *
 * 查询任务的执行状态
 *
 */
public enum CountStatusEnum {
	
	/**
	 * 执行成功
	 */
	SUCCESS,
	
	/**
	 * 执行异常
	 */
	ERROR;

}
