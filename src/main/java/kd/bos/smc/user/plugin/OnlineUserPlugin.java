/*
 * Form plugin that lists the current sessions in an entry grid and shows their count in a label.
 * The list loads when the form's data is created, when the "refresh" toolbar item is clicked, and
 * on progress-bar ticks tracked by a page-cache counter. Private helpers also work on sessions
 * held as string maps. They drop guests, other accounts' sessions, batch-client sessions and
 * sessions with an unparseable login time, then keep the newest session per user.
 */
package kd.bos.smc.user.plugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SessionInfo;
import kd.bos.session.service.SessionDBService;

public class OnlineUserPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener {
	private static Log logger = LogFactory.getLog(OnlineUserPlugin.class);
	/**
	 * Threshold, in seconds, that the page-cache "time" counter must reach before the next
	 * automatic refresh.
	 */
	private static final int REFRESHTIME = 30; // 默认30s自动刷新
	private static final String KEY_CLIENT_BATCH = "batch";
	
	/**
	 * User ids treated as guests by isGuest.
	 */
	private List<String> guestIds = Arrays.asList("0", "-1");
	private static final String[] parameters = 
		new String[] {"orgId", "accountId", "userId", "userName", "loginTime", "loginIP", 
			"client", "tenantId", "language", "uid", "userOpenId", "userType", "sandboxId", "yzjAppId", "yzjAppTicket", "loginOrg"};

	@Override
	public void registerListener(EventObject e) {
		// The progress listener drives the automatic refresh through onProgress.
		ProgressBar pb = getView().getControl("progressbarap");
		pb.addProgressListener(this);
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		renderOnlineUserData();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (evt.getItemKey().equals("refresh")) {
			renderOnlineUserData();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IPageCache cache = this.getPageCache();
		// Removing the counter means a reopened form starts the tick cycle again.
		if(cache.get("time")!=null){
			cache.remove("time");
		}
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		// Each tick adds 10. Trace: no value becomes 20, then 30; 30 is not below 30, so it resets
		// to 10 and renders; then 20, 30, render again. After the first cycle, every third tick
		// refreshes.
		IPageCache cache = this.getPageCache();
		if(cache.get("time")!=null){
			int time = Integer.parseInt(cache.get("time"));
			if(time < REFRESHTIME){
				cache.put("time", String.valueOf(time+10));
			}else{
				cache.put("time", "10");
				renderOnlineUserData();
			}
		}else{
			cache.put("time", "20");
		}
	}
	
	private void renderOnlineUserData() {
		long start = System.currentTimeMillis();
		// A null list is treated as a failed query and shows a tip; an empty list still renders
		// zero rows.
		List<SessionInfo> sessionList = SessionDBService.getAllSessions();
		logger.info(String.format("OnlineUserPlugin--getAllSessions,cost:%sms", System.currentTimeMillis()-start));
		if (sessionList != null) {
			makeLabBySession(sessionList);
		}else{
            // 显示提示信息
            this.getView().showTipNotification(
                    ResManager.loadKDString("查询在线用户失败", "OnlineUserPlugin_0", "bos-smc-plugin", new Object[0]));
        }
	}

	private void makeLabBySession(List<SessionInfo> sessionList) {
		if (sessionList != null) {
			IDataModel model = this.getModel();
			int i = 0;
			// Rows are cleared and recreated to match the list size, so index i always addresses
			// an existing row.
			model.deleteEntryData("entryentity");
			model.batchCreateNewEntryRow("entryentity", sessionList.size());
			Date currentTime = new Date();
			for (SessionInfo sessionInfo : sessionList) {
				model.setValue("userid", sessionInfo.getUserId(), i);
				model.setValue("username", sessionInfo.getUserName(), i);
				String loginTimeInSession = sessionInfo.getLoginTime();
				if(loginTimeInSession != null && StringUtils.isNotBlank(loginTimeInSession)){
					Date loginTime = DateUtils.parseDate(loginTimeInSession);
					try{
						// Minutes online, e.g. login 10:00:00 and now 10:45:30 gives 2,730,000 ms
						// / 60000 = 45. Any exception here is swallowed: onlinetime stays empty
						// but logintime is still set.
						int onlineTime = (int)((currentTime.getTime()-loginTime.getTime())/60000);
						model.setValue("onlinetime", String.valueOf(onlineTime), i);
					}catch(Exception e){}
					model.setValue("logintime", loginTimeInSession, i);
				}
				model.setValue("org", sessionInfo.getOrgId(), i);
				// The tenant column always holds the current context's account id, not a value
				// from the session.
				model.setValue("tenant", RequestContext.get().getAccountId(), i);
				model.setValue("ip", sessionInfo.getLoginIP(), i);
				i++;
			}
			Label lab = getControl("onlinenumber");
			// The label shows the number of rows written.
			lab.setText(String.valueOf(i));
		}
	}
	
	private Map<String, Map<String, String>> dealWithLoginUserInfo(List<Map<String, String>> sessions) {
		// The HashSet removes maps that are equal entry for entry. It also rewrites the caller's
		// list and loses its order.
		Set<Map<String, String>> set = new HashSet<>(sessions);
		sessions.clear();
		sessions.addAll(set);
		for (Iterator<Map<String, String>> it = sessions.iterator(); it.hasNext(); ) {
			Map<String, String> session = it.next();
			if(isGuest(session) || !validateSession(session)) {//游客或者无登录时间的session 或者 非法的session
				it.remove();
			}
		}
		Map<String, Map<String, String>> sessionsMap = new HashMap<>();
		//同一个用户的session，取登录时间最新的为有效session，其他的丢弃
		handlSessionAsUser(sessions, sessionsMap);
		return sessionsMap;
	}
	
	private boolean isGuest(Map<String, String> session){
		String userId = session.get("userId");
		return guestIds.contains(userId);
	}
	
	private boolean validateSession(Map<String, String> session){
		// Login times must match this pattern; any other format fails parsing and rejects the
		// session.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String managerAcctId = RequestContext.get().getAccountId();
		String acctId = session.get("accountId");
		String clientId = session.get("client");
		String lg = session.get("loginTime");
		//只看本账号的用户，跟当前登录租户是两回事
		//不看批量接口登录的session
		if (acctId != null && acctId.trim().equals(managerAcctId)
				&& !KEY_CLIENT_BATCH.equals(clientId)
				&& StringUtils.isNotBlank(lg)) {
			// On success, onlineTime (minutes) and lg (epoch millis) are added to the session map;
			// handlSessionAsUser compares lg later.
			Long currentTime = System.currentTimeMillis();
			Long loginTime = null;
			try {
				loginTime = format.parse(lg).getTime();
				int onlineTime = (int)((currentTime - loginTime) / 60000);
				session.put("onlineTime", String.valueOf(onlineTime));
				session.put("lg", String.valueOf(loginTime)); 
			} catch (ParseException e) {
				logger.info("在线用户处理登录redis session异常:"+e.getMessage());
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Keeps one session per userId, the one with the largest lg. Example: lg 1000, then 2000 for
	 * the same user, and the second replaces the first. On a tie, or if either lacks lg, the first
	 * one seen stays.
	 */
	private void handlSessionAsUser(List<Map<String, String>> sessions, Map<String, Map<String, String>> sessionsMap) {
		Long lgOfExist = null;
		Long lg = null;
		for (int i = 0; i < sessions.size(); i ++) {
			Map<String, String> session = sessions.get(i);
			String key = session.get("userId");
			if (sessionsMap.containsKey(key)) {
				if(null != sessionsMap.get(key).get("lg") && null != session.get("lg")){
					lgOfExist = Long.parseLong(sessionsMap.get(key).get("lg"));
					lg = Long.parseLong(session.get("lg"));
					if (lg > lgOfExist) {
						sessionsMap.put(key, session);
					}
				}
			} else {
				sessionsMap.put(key, session);
			}
		}
	}

}
