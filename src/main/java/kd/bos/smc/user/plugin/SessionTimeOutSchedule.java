/*
 * Scheduled task that logs start and end around one call to OnlineUserUtil.sessionTimeOut.
 */
package kd.bos.smc.user.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class SessionTimeOutSchedule extends AbstractTask {
	private static Log logger = LogFactory.getLog(SessionTimeOutSchedule.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		logger.info("SessionTimeOutSchedule job start =======>");

		// The context and params passed in are not used; the utility does all the work.
		OnlineUserUtil.sessionTimeOut();

		logger.info("SessionTimeOutSchedule job end =======>");
	}
}
