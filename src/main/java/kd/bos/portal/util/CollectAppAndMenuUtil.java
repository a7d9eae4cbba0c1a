/*
 * Runs as a background task that records how often each business app is opened. run checks the
 * payload and passes entries of type "app" to recordAppUsedDetails, which creates or updates one
 * usage row per app id in the usage-details entity. Each save stores the click count, the current
 * time and a frequency: this app's clicks divided by the stored clicks of all rows plus one.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收集应用、菜单、用户的使用频率<br>
 */
public class CollectAppAndMenuUtil implements Runnable {
	/**
	 * 应用使用频率表
	 */
	public final static String BOS_SMC_APPUSEDDETAILS = "bos_smc_appuseddetails";
	public final static String SUMTIMES = "sumtimes";

	private Log logger = LogFactory.getLog(CollectAppAndMenuUtil.class);
	private RequestContext requestContext = null;
	/**
	 * JSON payload read for the keys type, id and name; a null payload makes run log a message and
	 * stop.
	 */
	private JSONObject operateInfo = null;

	public CollectAppAndMenuUtil(RequestContext requestContext, JSONObject operateInfo) {
		this.requestContext = requestContext;
		this.operateInfo = operateInfo;
	}

	@Override
	public void run() {
		if (this.operateInfo != null) {
			manageUserOperate();
		} else {
			logger.info("tranimit parameter of thread is fail");
		}
	}

	/**
	 * 管理用户操作<br>
	 */
	private void manageUserOperate() {
		String type = operateInfo.getString("type");

		if (type == null)
			return;

		// Any type other than "app" is ignored.
		if ("app".equals(type)) {
			recordAppUsedDetails();
		}
	}

	/**
	 * 记录应用使用明细<br>
	 */
	private void recordAppUsedDetails() {
		String appId = operateInfo.getString("id");
		String appName = operateInfo.getString("name");
		QFilter[] filter = new QFilter[] { new QFilter("bizappid", "=", appId) };
		String selectFields = "id, bizappid, bizappname, sumtimes, lastdate, usefrequency";
		DynamicObject[] appDetailsObjects = BusinessDataServiceHelper.load(BOS_SMC_APPUSEDDETAILS, selectFields,
				filter);
		// No row for this app id yet, so a new one starts at one click.
		if (appDetailsObjects == null || appDetailsObjects.length == 0) {
			DynamicObject adObject = BusinessDataServiceHelper.newDynamicObject(BOS_SMC_APPUSEDDETAILS);
			adObject.set("bizappid", appId);
			adObject.set("bizappname", appName);
			adObject.set(SUMTIMES, 1);
			adObject.set("lastdate", new Date());
			adObject.set("usefrequency", getUseFrequency(1));
			MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_APPUSEDDETAILS);
			BusinessDataServiceHelper.save(met, new DynamicObject[] { adObject });
		} else {
			// Only the first matching row is changed, but the whole loaded array is saved.
			DynamicObject adObject = appDetailsObjects[0];
			int sumTimes = adObject.getInt(SUMTIMES);
			adObject.set("lastdate", new Date());
			adObject.set(SUMTIMES, sumTimes + 1);
			adObject.set("usefrequency", getUseFrequency(sumTimes + 1));
			MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_APPUSEDDETAILS);
			BusinessDataServiceHelper.save(met, appDetailsObjects);
		}
	}

	/**
	 * 获取使用频率<br>
	 */
	private float getUseFrequency(int clickCount) {
		float frequency = 0f;

		DynamicObject[] objects = null;
		// Loads every usage row, with no filter, to total the click counts already stored.
		objects = BusinessDataServiceHelper.load(BOS_SMC_APPUSEDDETAILS, "id, sumtimes", null);
		int allClick = 0;
		int weight = 1;

		if (objects != null && objects.length != 0) {
			for (DynamicObject object : objects) {
				allClick += weight * object.getInt(SUMTIMES);
			}
		}

		// The stored totals do not yet include the click being recorded, because the save happens
		// after this call, so one is added for it.
		allClick += weight * 1;

		// Example: stored counts 3 and 5, and this app goes from 3 to 4: allClick = 8 + 1 = 9, and
		// the frequency is 4/9 ≈ 0.444.
		frequency = (clickCount + 0f) / allClick;

		return frequency;
	}
}
