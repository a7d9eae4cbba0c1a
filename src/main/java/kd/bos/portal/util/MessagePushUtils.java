/*
 * Pushes a modal form to users' browsers over the push service. Each public method builds a
 * FormShowParameter for the given form id, carrying the message text in its custom params, and
 * turns it into a form config. buildWebSocketAction then wraps that config in a showForm action
 * serialized as JSON. The two sendMessage overloads target the current user plus every user found
 * in the account's sessions, while sendMessageOne targets only the current user. A user gets the
 * message only in the first web-socket session id returned for them, and users with no such
 * session are skipped.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.session.SessionQuery;

public class MessagePushUtils {

    public static final String USER_ID = "userId";
    /**
     * Custom-param key under which the message text reaches the opened form.
     */
    public static final String MESSAGE = "message";
    /**
     * Key added to the generated form config so the client sees which session the action targets.
     */
    public static final String SESSION_ID = "sessionId";

    /**
     * Action name placed under key a of the pushed action; the config map goes under p.
     */
    public static final String SHOW_FORM = "showForm";

    /**
     * 给全部用户推消息
     * @param message
     * @param formId
     */
    public static void sendMessage(String message, String formId){
        //发给所有用户的提醒都发一份
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Seeding the list with the current user (parsed as a long above, so a non-numeric id
        // throws NumberFormatException) covers the sender even when the session query returns
        // null.
        List<String> userIds = new ArrayList<>();
        userIds.add(String.valueOf(userId));
        // One map per session with only the userId column, so a user with several sessions appears
        // several times.
        List<Map<String, String>> userIdArray = SessionQuery.getAllSessions(RequestContext.get().getAccountId(),new String[]{"userId"});
        if (userIdArray!=null) {
            for(Map<String, String> entity:userIdArray){
                String user =entity.get("userId");
                userIds.add(user);
            }
        }
        // distinct keeps the first occurrence of each id, so a user logged in twice gets one push;
        // for example [5, 5, 7, 5] becomes [5, 7].
        userIds = userIds.stream().distinct().collect(Collectors.toList());
        String accountId = RequestContext.get().getAccountId();
        for (String id : userIds) {
            String[] sessionIds = WebSocketIdReader.getWSSessionIdByUser(accountId, id);
            // Users without an open web socket are skipped; when there are several, only index 0
            // receives the form, so the user's other sockets get nothing.
            if (sessionIds != null && sessionIds.length > 0) {
                String sessionId = sessionIds[0];
                FormShowParameter fsp2 = new FormShowParameter();
                fsp2.setFormId(formId);
                fsp2.getOpenStyle().setShowType(ShowType.Modal);
                Map<String,Object> map = new HashMap<>();
                map.put(MESSAGE, message);
                fsp2.setCustomParams(map);
                fsp2.setSessionId(sessionId);
                fsp2.setShowTitle(false);
                // The config built from the show parameter is what the client renders; the session
                // id is added to it as well.
                Map<String, Object> config = FormConfigFactory.createConfig(fsp2);
                config.put(SESSION_ID, sessionId);
                String msg = buildWebSocketAction(SHOW_FORM, config);
                // Session range addresses the push to this single session id only.
                PushMessage pushMessage = new PushMessage(PushMessageRange.Session, sessionId, msg);
                PushMessagePublisher.sendPushMessage(pushMessage);
            }
        }
    }

    /**
     * 给全部用户发信 || 带标题
     */
    public static void sendMessage(String message, String formId, String tittle){
        // Same flow as the two-argument overload, except the custom params also carry the title
        // under key title.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<String> userIds = new ArrayList<>();
        userIds.add(String.valueOf(userId));
        List<Map<String, String>> userIdArray = SessionQuery.getAllSessions(RequestContext.get().getAccountId(),new String[]{"userId"});
        if (userIdArray!=null) {
            for(Map<String, String> entity:userIdArray){
                String user =entity.get("userId");
                userIds.add(user);
            }
        }
        userIds = userIds.stream().distinct().collect(Collectors.toList());
        String accountId = RequestContext.get().getAccountId();
        for (String id : userIds) {
            String[] sessionIds = WebSocketIdReader.getWSSessionIdByUser(accountId, id);
            if (sessionIds != null && sessionIds.length > 0) {
                String sessionId = sessionIds[0];
                FormShowParameter fsp2 = new FormShowParameter();
                fsp2.setFormId(formId);
                fsp2.getOpenStyle().setShowType(ShowType.Modal);
                Map<String,Object> map = new HashMap<>();
                // The literal matches the MESSAGE constant, so the opened form reads the text
                // under the same key from both overloads.
                map.put("message", message);
                map.put("title", tittle);
                fsp2.setCustomParams(map);
                fsp2.setSessionId(sessionId);
                fsp2.setShowTitle(false);
                Map<String, Object> config = FormConfigFactory.createConfig(fsp2);
                config.put(SESSION_ID, sessionId);
                String msg = buildWebSocketAction(SHOW_FORM, config);
                PushMessage pushMessage = new PushMessage(PushMessageRange.Session, sessionId, msg);
                PushMessagePublisher.sendPushMessage(pushMessage);
            }
        }
    }

    /**
     * 给当前用户推消息
     * @param message
     * @param formId
     */
    public static void sendMessageOne(String message, String formId){
        // Unlike sendMessage, setShowTitle(false) is never called here, so the title bar keeps its
        // default.
        FormShowParameter fsp2 = new FormShowParameter();
        fsp2.setFormId(formId);
        fsp2.getOpenStyle().setShowType(ShowType.Modal);
        Map<String,Object> map = new HashMap<>();
        map.put(MESSAGE, message);
        fsp2.setCustomParams(map);
        String accountId = RequestContext.get().getAccountId();
        String userId = RequestContext.get().getUserId();
        String[] sessionIds = WebSocketIdReader.getWSSessionIdByUser(accountId, userId);
        // When the current user has no socket, nothing is sent and no error is raised.
        if (sessionIds != null && sessionIds.length > 0) {
            String sessionId = sessionIds[0];
            fsp2.setSessionId(sessionId);
            Map<String, Object> config = FormConfigFactory.createConfig(fsp2);
            config.put(SESSION_ID, sessionId);
            String msg = buildWebSocketAction(SHOW_FORM, config);
            PushMessage pushMessage = new PushMessage(PushMessageRange.Session, sessionId, msg);
            PushMessagePublisher.sendPushMessage(pushMessage);
        }
    }

    /**
     * Wraps one action as a one-element JSON array of {a: actionName, p: params}. A List param is
     * copied into p element by element; anything else becomes p's single element. For example,
     * showForm with a config map yields [{"a":"showForm","p":[{...config...}]}].
     */
    private static String buildWebSocketAction(String actionName, Object param) {
        List<Object> acts = new ArrayList<>();
        Map<String, Object> action = new HashMap<>();
        action.put("a", actionName);
        List<Object> paras = new ArrayList<>();
        action.put("p",paras);
        // Only the top level is unpacked; nested lists stay as single elements.
        if (param instanceof List) {
            List<Object> p = (List)param;
            for(int i=0;i< p.size();++i) {
                paras.add(p.get(i));
            }
        }else {
            paras.add(param);
        }
        acts.add(action);
        return SerializationUtils.toJsonString(acts);
    }
}
