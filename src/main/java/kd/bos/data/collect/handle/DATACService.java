/*
 * Runs a scan that pushes collected event data to browser sessions over web sockets. start
 * registers an elector listener, so only the master node schedules ScanDataCollectTask and losing
 * mastership cancels it. isStarted keeps scheduling and cancelling paired. Each run visits every
 * account that has web sessions and deletes its expired rows. It then sends up to 2000 unsent
 * rows, split by project into batches of 20. When nothing is unsent, it resends already-sent rows
 * grouped by their group id instead. Each push ends by recording the sent ids with their group id
 * in the database.
 */
package kd.bos.data.collect.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.data.collect.service.DataCollectionDBService;
import kd.bos.data.collect.service.ListUtils;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionQuery;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class DATACService {
	private static Log logger = LogFactory.getLog(DATACService.class);
	// 数据采集消息扫描定时器
	private static final Timer messageScan = new Timer("datacollect-messageScanTask");
	/**
	 * The flag stops repeated notifyMaster calls from stacking schedules, and lets
	 * notifyLostMaster cancel only a task that was really scheduled.
	 */
	private static AtomicBoolean isStarted = new AtomicBoolean();
	/**
	 * This is volatile because one elector callback writes it and another reads it.
	 */
	private static volatile TimerTask scanTask;

	public static void start() {
		Elector elector = ElectFactory.getElector("datacollect-message");
		elector.registerListener(new ElectorListener() {
			@Override
			public void notifyMaster() {
				if (elector.isMaster()) {
					if (isStarted.compareAndSet(false, true)) {
						scanTask = new ScanDataCollectTask();
						// The first scan runs after 1000 ms and then every 120000 ms (two
						// minutes). A new TimerTask is built on each gain because a cancelled
						// TimerTask cannot be scheduled again.
						messageScan.scheduleAtFixedRate(scanTask, 1000L, 120000L);
					}
				}
			}

			@Override
			public void notifyLostMaster() {
				if (isStarted.compareAndSet(true, false)) {
					// Only the scheduled task is cancelled, so the static timer can accept a new
					// schedule afterwards.
					scanTask.cancel();
				}
			}
		});
		elector.start();

	}

	public static class ScanDataCollectTask extends TimerTask {
		@Override
		public void run() {
			ThreadPools.executeOnce("datacollect_message_scan", () -> {
				List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
				accounts.forEach(account -> {
					List<SessionInfo> sessionList = SessionQuery.getWebUserSessions(account.getAccountId());
					// Accounts with no web sessions are skipped entirely, including the
					// expired-data cleanup.
					if (sessionList != null && sessionList.size() > 0) {
						RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
						// Binds this account's tenant context to the thread for the block, so the
						// DB calls and RequestContext.get() in sendMessage resolve to this
						// account.
						try (AutoCloseable cot = rc.setupThreadRequestContext()) {
							// 1、清理过期消息
							List<DataCollectSave> dataList = new ArrayList<DataCollectSave>(10);
							DataCollectionDBService.removeAllExpiredData(account);
							// 2、读取需要发送的数据，没有则重发已发送的数据
							int batchSize = 2000;
							dataList = DataCollectionDBService.getAllUnsentDataByBatch(account, batchSize);
							// With nothing unsent, the account gets a resend pass instead. The
							// return leaves only this account's lambda, so later accounts still
							// run.
							if(dataList == null || dataList.size() ==0) {
								sendOldMessage(account,sessionList,batchSize);
								return;
							}
							if(dataList==null||dataList.size()==0) {
								return;
							}
							// 3、按项目分组
							Map<String, List<DataCollectSave>> map = dataList.stream()
									.collect(Collectors.groupingBy(DataCollectSave::getProjectId));

							// 4、轮循用户，发送数据。
							for (Map.Entry<String, List<DataCollectSave>> e : map.entrySet()) {
								prepareAndSend(account, sessionList, e.getValue());
							}

						} catch (Exception e) {
							// A failure is logged and affects only the current account.
							ExceptionLogger.log("data error", e);
						}
					}
				});

			});

		}

		private void sendOldMessage(Account account, List<SessionInfo> sessionList, int batchSize) {
			List<DataCollectSave> oldDataList = DataCollectionDBService.getAllSentDataByBatch(account, batchSize);
			// 按组分组
			Map<Long, List<DataCollectSave>> map = oldDataList.stream()
					.collect(Collectors.groupingBy(DataCollectSave::getGroupId));
			// Sessions are picked by wrap-around. With 3 sessions, i goes 1, 2, then resets at 3,
			// so groups go to sessions 0, 1, 0, 1, and so on. With 1 session, every group goes to
			// session 0.
			int i = 1;
			for (Map.Entry<Long, List<DataCollectSave>> e : map.entrySet()) {

				if (i >= sessionList.size()) {
					i = 1;
				}
				// Passing the existing key keeps resent rows under their original group id.
				sendMessage(account, e.getValue(), sessionList.get(i - 1), e.getKey());
				i++;
			}

		}

		/**
		 * 将数据按每批20条拆分，轮流通过各会话发送。
		 */
		private void prepareAndSend(Account account, List<SessionInfo> sessionList, List<DataCollectSave> list) {
			int i = 1;
			int s = 1;
			boolean isOk = true;
			int batchSize = 20;
			do {
				List<DataCollectSave> needList = null;
				// Worked example: 45 rows give batches 0–19 (20<45), 20–39 (40<45), then 40–44,
				// where isOk turns false. Exactly 40 rows stop after the second batch. An empty
				// list yields one empty batch, which sendMessage drops.
				if (i * batchSize < list.size()) {
					needList = ListUtils.copyList(list, (i - 1) * batchSize, batchSize);
				} else {
					needList = ListUtils.copyList(list, (i - 1) * batchSize, list.size() - (i - 1) * batchSize);
					isOk = false;
				}
				// Uses the same session wrap-around as sendOldMessage.
				if (s >= sessionList.size()) {
					s = 1;
				}
				sendMessage(account, needList, sessionList.get(s - 1), null);
				s++;
				i++;
			} while (isOk);

		}

		private void sendMessage(Account account, List<DataCollectSave> needList, SessionInfo session, Long oldGroupId) {
			// Empty batches and a missing session are dropped before anything is built or sent.
			if (CollectionUtils.isEmpty(needList) || session == null) {
				return;
			}
			List<Long> ids = new ArrayList<Long>(needList.size());
			Map<String, Object> parentMap = new HashMap<String, Object>();
			// New batches get a fresh group id; resends keep the one passed in.
			Long groupId = IDService.get().genLongId();
			if (oldGroupId != null) {
				groupId = oldGroupId;
			}

			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(needList.size());
			String storeId = null;
			String projectId = null;
			for (DataCollectSave dataCollect : needList) {
				Map<String, Object> config = new HashMap<String, Object>();
				config.put("uid", dataCollect.getUserId());
				config.put("event_id", dataCollect.getEventId());
				// The account and tenant come from the thread's request context set in run, not
				// from the row; tenant_code repeats the tenant id.
				config.put("dc_id", RequestContext.get().getAccountId());
				config.put("tenant_id", RequestContext.get().getTenantId());
				config.put("tenant_code", RequestContext.get().getTenantId());
				config.put("app_id", dataCollect.getAppId());
				config.put("form_id", dataCollect.getFormId());
				config.put("bill_form_id", dataCollect.getBillformId());
				config.put("event_name", dataCollect.getEventName());
				config.put("var", dataCollect.getCusData());
				config.put("time", dataCollect.getCreatTime().getTime());
				config.put("instance_number", dataCollect.getInstanceNum());
				// Project and store come from the first row with a non-empty project id and label
				// the whole message.
				if (StringUtils.isEmpty(projectId)) {
					projectId = dataCollect.getProjectId();
					storeId = dataCollect.getStoreId();
				}
				dataList.add(config);
				ids.add(dataCollect.getId());

			}
			parentMap.put("project", projectId);
			parentMap.put("store", storeId);
			parentMap.put("groupid", groupId);
			parentMap.put("data", dataList);

			String msg = MsgSessionUtil.buildWebSocketAction("sendKDBussinessData", parentMap);
			logger.info(String.format("DataCService--push message:%s,msg:%s", session.getUid(), msg));
			// Targets one browser session by its global session id.
			PushMessage pushMessage = new PushMessage(PushMessageRange.Session, session.getGloableSessionId(), msg);
			PushMessagePublisher.sendPushMessage(pushMessage);
			// 修改数据状态
			DataCollectionDBService.handleGroupData(account, ids, groupId);
		}

	}

}
