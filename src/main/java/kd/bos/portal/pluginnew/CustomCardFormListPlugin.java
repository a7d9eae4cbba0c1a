/*
 * A modal list from which the user picks one form for a custom card. initialize adds filters to
 * the bill list: by default, by the opening app's forms or, with no app, by the apps the user
 * holds permission for unless the user is an admin. These app filters are skipped when the
 * FSP_NOAPPFILTER custom parameter is present. Filters for the inheritance-path prefix and type !=
 * "2" are always added. Pressing Enter in the search box adds a number-or-name filter and
 * refreshes. OK returns the selected row's number and name to the opener.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class CustomCardFormListPlugin  extends AbstractFormPlugin implements SearchEnterListener{

	private static Log logger = LogFactory.getLog(CustomCardFormListPlugin.class);
	public static final String BILLLIST = "billlistap";
	public static final String BTN_OK = "btn_ok";

	/**
	 * The custom parameter name an opener sets to turn off the app-based filters.
	 */
	public static final String FSP_NOAPPFILTER = "FormShowParam_NoAppFilter";
	
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		// The first load runs with no event, so only the filters from initialize apply.
		refreshBilllist(null);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnOk = this.getControl(BTN_OK);
		btnOk.addClickListener(this);
		
		//Search上的过滤框加入Enter监听
		Search search = this.getView().getControl("searchap");
		//获取Search下面的所有控件
		search.getItems();
		// The Enter listener is attached only when the search control exists.
		if(search != null){
			search.addEnterListener(this);
		}
	}

	@Override
	public void initialize(){
		BillList billList = this.getControl(BILLLIST);

		/**
		 * *
		 * 未通过应用打开设置表单时，
		 * 只列当前用户有权限的应用
		 * */
		Object customParam = this.getView().getFormShowParameter().getCustomParam(FSP_NOAPPFILTER);
		// Any non-null value of the custom parameter skips both app branches.
		if(customParam == null){
			String appNum = this.getView().getFormShowParameter().getAppId();
			List<String> formIds = null;
			if(StringUtils.isNotEmpty(appNum)){
				// The show parameter's app id is treated as an app number and resolved through the
				// metadata cache to the app id, whose form ids then bound the list.
				String appId = AppMetadataCache.getAppInfo(appNum).getId();
				formIds = BizAppServiceHelp.getFormsIdByAppId(appId);
				QFilter idFilter = new QFilter("id","in",formIds);
				billList.getFilterParameter().getQFilters().add(idFilter);
			}
			else{
				Long userId = Long.valueOf(RequestContext.get().getUserId());
				boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
				// Admins get no app filter and see forms of every app.
				if (!isAdmin) {//当前用户是否是admin
					PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(logger);
					Set<String> hasPermAppIds = portalUsableFuncUtil.getUserHasPerAppIds();			
					QFilter appUserTypeFilter = new QFilter("bizappid","in",hasPermAppIds);
					billList.getFilterParameter().getQFilters().add(appUserTypeFilter);
				}
			}
		}		


		/**
		 * *
		 * desc: 按继承路径限定可选表单，并排除类型为2的表单
		 **/
		QFilter specFormFilter = new QFilter("inheritpath","like","/910EZ6ZX680%");
		// The trailing % makes this a prefix match on the inheritance path.
		billList.getFilterParameter().getQFilters().add(specFormFilter);

		QFilter notShowExtFormFilter = new QFilter("type","!=","2");
		billList.getFilterParameter().getQFilters().add(notShowExtFormFilter);
	}

	public void search(SearchEnterEvent event){
		refreshBilllist(event);
	}
	private void refreshBilllist(SearchEnterEvent event){
		BillList billList = this.getControl(BILLLIST);
		// Each non-empty search adds a filter matching number or name containing the text to the
		// same filter list. Because these filters accumulate, searching "sal" and then "pur"
		// requires rows to match both. Empty text only refreshes.
		if(event != null && !StringUtils.isEmpty(event.getText())){
			String searchStr = event.getText();
			QFilter searchFilter = new QFilter("number","like","%"+searchStr+"%").or(new QFilter("name","like","%"+searchStr+"%"));
			billList.getFilterParameter().getQFilters().add(searchFilter);
		}

		billList.refresh();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (key.equals(BTN_OK)) {
			BillList billList = this.getControl(BILLLIST);
			// With no row selected, a tip shows for 2000 ms and the view stays open.
			ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
			if(selectedRow == null){
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8868\u5355\uff01",
                        							"CustomCardFormListPlugin_0",
                        							"bos-portal-plugin"),
						2000);

				return;
			}

			// The number and name go back under the keys that
			// CustomCardConfigPlugin.closedCallBack reads.
			String formNum = selectedRow.getNumber();
			String formName = selectedRow.getName();
			Map<String,String> returnMap = new HashMap<String,String>();
			returnMap.put("formNum", formNum);
			returnMap.put("formName", formName);
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}
}
