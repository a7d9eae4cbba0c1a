/*
 * Scheduled task that logs start and end around one call to OnlineUserUtil.setOnlineUserMax.
 */
package kd.bos.smc.user.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class OnlineUserMaxSchedule extends AbstractTask {
	private static Log logger = LogFactory.getLog(OnlineUserMaxSchedule.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		logger.info("OnlineUserMaxSchedule job start =======>");
		// The context and params passed in are not used; the utility does all the work.
		OnlineUserUtil.setOnlineUserMax();

		logger.info("OnlineUserMaxSchedule job end =======>");
	}
}
