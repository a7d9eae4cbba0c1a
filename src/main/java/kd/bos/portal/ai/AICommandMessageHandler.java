/*
 * Runs an AI command, received as an asynchronous JSON message, on each live browser root page of
 * the current user session. handle parses the body and, when actionName and parameter are both
 * present, passes them to doAICommand. doAICommand invokes the command against each page's view.
 * It collects one push message per page, carrying that view's action result back to the page.
 */
package kd.bos.portal.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageBuilder;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.message.PushMessageType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.AICommandParameter;
import kd.bos.entity.api.AsynMessage;
import kd.bos.entity.api.IAsynMessageHandler;
import kd.bos.form.IFormView;
import kd.bos.form.aicommand.AICommandFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.pushservice.WebSocketIdReader;

public class AICommandMessageHandler implements IAsynMessageHandler {

	private static final Log log = LogFactory.getLog(AICommandMessageHandler.class);

	@Override
	public List<PushMessage> handle(AsynMessage message) {
		List<PushMessage> msgList = new ArrayList<>();
		String body = message.getBody();
		@SuppressWarnings("unchecked")
		Map<String, Object> messageBody = (Map<String, Object>) SerializationUtils.fromJsonString(body, Map.class);
		// Both keys are required. A body lacking either yields an empty list, so nothing is
		// pushed.
		if (messageBody.containsKey("actionName") && messageBody.containsKey("parameter")) {
			String actionName = (String) messageBody.get("actionName");
			AICommandParameter parameter = new AICommandParameter();
			// The one parameter object built here is handed to the command on every page in the
			// loop below.
			parameter.setPara((Map<String, Object>) messageBody.get("parameter"));
			msgList.addAll(doAICommand(actionName, parameter));
		}
		return msgList;
	}

	private List<PushMessage> doAICommand(String actionName, AICommandParameter parameter) {
		List<PushMessage> msgList = new ArrayList<>();
		RequestContext rc = RequestContext.get();
		// 根据user和session 获取多浏览器页面的pageId
		List<String> rootPageIds = WebSocketIdReader.getWebSocketIds(rc.getAccountId(),
				rc.getGlobalSessionId());
		log.info("寻找到当前会话一共打开了跟页面列表如下 :" + SerializationUtils.toJsonString(rootPageIds));
		for (String rootPageId : rootPageIds) {
			try {
				// A page id whose view is no longer held by the session manager is skipped, since
				// its socket has disconnected.
				IFormView view = SessionManager.getCurrent().getView(rootPageId);
				if (view == null) {
					log.info("pageId :" + rootPageId + " websocket连接已经断开");
					continue;
				}
				AICommandFactory.createCmdInvoker(actionName, parameter, view).invoke();
				// The body is the view's action result as filled by the invoke above, serialized
				// to JSON and addressed to that same root page as a form command.
				msgList.add(PushMessageBuilder.create().body(SerializationUtils.toJsonString(view.getActionResult()))
						.to(rootPageId).range(PushMessageRange.RootPage).id(rootPageId)
						.type(PushMessageType.FormCommand).build());
			} catch (Exception e) {
				// Failures are caught per page, so a failing page only loses its own message and
				// the remaining pages are still processed.
				log.error("执行页面：" + rootPageId + "的AI命令时出现异常！！！", e);
			}

		}
		return msgList;
	}

}
