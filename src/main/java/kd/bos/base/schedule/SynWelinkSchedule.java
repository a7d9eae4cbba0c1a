/*
 * A scheduled task that logs a start line, calls UserOperationUtils.synDing() and logs an end
 * line. An exception from the call propagates and skips the end log.
 */
package kd.bos.base.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.sec.user.utils.UserOperationUtils;

public class SynWelinkSchedule extends AbstractTask {
	private static Log logger = LogFactory.getLog(SynWelinkSchedule.class);

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    String arg1 = null == params ? "" : (String) params.get("arg1");
    logger.info("SynWelinkSchedule.tongbu start");
    // This is the same call as SynDingSchedule's default branch, with no tenant property check.
    UserOperationUtils.synDing();
    logger.info("SynWelinkSchedule.tongbu end");
  }

}
