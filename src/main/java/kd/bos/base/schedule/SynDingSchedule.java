/*
 * A scheduled task that runs a user sync through UserOperationUtils. It picks the email-based
 * variant only when a per-tenant system property asks for it. Start and end log lines bracket the
 * call.
 */
package kd.bos.base.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.sec.user.utils.UserOperationUtils;

public class SynDingSchedule extends AbstractTask {
	private static Log logger = LogFactory.getLog(SynDingSchedule.class);

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    String arg1 = null == params ? "" : (String) params.get("arg1");
    logger.info("SynDingSchedule.tongbu start");
    // The key is the current tenant id followed by _dingding_login_type, read from JVM system
    // properties. The tenant comes from RequestContext.get(), not from the requestContext
    // argument.
    String methodSync = System.getProperty(RequestContext.get().getTenantId()+"_dingding_login_type");
    // The match ignores case. A missing property is null and falls through to synDing.
    if ("email".equalsIgnoreCase(methodSync)){
      UserOperationUtils.synDingEmail();
    }else {
      UserOperationUtils.synDing();
    }
    logger.info("SynDingSchedule.tongbu end");
  }

}
