// Stand-in workflow service: counts a user's tasks (wf_task: user, handled) or applications (wf_task: starter, handled) by type.
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {
	/** toHandle / handled: tasks assigned to the user; toApply / applyed: processes the user started, running / ended. */
	public static Long getTaskCountByType(String userId, String taskType) {
		boolean apply = "toApply".equals(taskType) || "applyed".equals(taskType);
		boolean done = "handled".equals(taskType) || "applyed".equals(taskType);
		return (long) host.Store.find("wf_task", new QFilter[] { new QFilter(apply ? "starter" : "user", "=", Long.valueOf(userId)),
				done ? new QFilter("handled", "=", Boolean.TRUE) : new QFilter("handled", "!=", Boolean.TRUE) }).size();
	}
}
