/*
 * Dialog for choosing a business partner from the "billlistap" list. beforeClick records the
 * pressed button key in the page cache, clearing it for "btnclose", and a double-click records
 * "doubleClick". The OK and set-default buttons each need a selected row and then ask for
 * confirmation. On Yes, confirmCallBack calls returnDataToParent, which uses the cached key to
 * build a map with the partner id, name and setDefault flag, returns it and closes. The cached key
 * is what links the click, the confirmation and the returned data.
 */
package kd.bos.portal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.util.CollectionUtils;

public class SwitchBusPartnerPlugin extends AbstractFormPlugin implements ListRowClickListener {
	/**
	 * Page cache key under which the last trigger is stored; returnDataToParent reads it back.
	 */
	private static final String BUTTON_KEY = "buttonKey";
	private static final String BUTTON_SET_DEFAULT = "btnsetdefault";
	private static final String BUTTON_SET_OK = "btnok";
	private static final String CONFIRMCALLBACKID_SET_DEFAULT = "confirm_btnsetdefault";
	private static final String CONFIRMCALLBACKID_SET_OK = "confirm_btnok";

	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	private static final String KEY_ENTRYENTITY = "billlistap";		//可切换的商务伙伴列表
	/**
	 * Stored on double-click. It is neither button key, so setDefault comes out false; the
	 * double-click itself returns nothing.
	 */
	private static final String DOUBLE_CLICK = "doubleClick";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BUTTON_SET_OK, BUTTON_SET_DEFAULT);
		BillList billList = (BillList)this.getView().getControl(KEY_ENTRYENTITY);
		billList.addListRowClickListener(this);
	}

	/**
	 * 列表双击行时，在页面缓存中记录触发来源为双击
	 * @param evt
     */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		getPageCache().put(BUTTON_KEY, DOUBLE_CLICK);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button)source;
			String btnKey = btn.getKey();
			// Clearing the key on close means a later returnDataToParent finds no key and returns
			// null to the parent.
			if ("btnclose".equals(btnKey)) {
				getPageCache().remove(BUTTON_KEY);
			} else {
				// beforeClick fires before click, so by the time the confirmation is answered the
				// cache holds this button's key.
				getPageCache().put(BUTTON_KEY, btnKey);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		if(evt.getSource() instanceof Control) {
			Control c = (Control)evt.getSource();
			String key = c.getKey();
			switch (key) {
				// Both buttons show the same prompt and differ only in the callback id that
				// confirmCallBack checks.
				case BUTTON_SET_OK:
					if (isSelected(evt)) {
						this.getView().showConfirm(
								ResManager.loadKDString("页面即将刷新，是否继续？",
										"SwitchBusPartnerPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]),
								MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(CONFIRMCALLBACKID_SET_OK, this));
					}
					break;

				case BUTTON_SET_DEFAULT:
					if (isSelected(evt)) {
						this.getView().showConfirm(ResManager.loadKDString("页面即将刷新，是否继续？",
										"SwitchBusPartnerPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]),
								MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(CONFIRMCALLBACKID_SET_DEFAULT, this));
					}
					break;


				default:
					break;
			}
		}
	}

	/**
	 * 列表中是否有选中的数据，未选中时给出提示
	 * @param evt
	 * @return
	 */
	private boolean isSelected(EventObject evt) {
		BillList billList = (BillList)this.getView().getControl(KEY_ENTRYENTITY);
		ListSelectedRowCollection rows = billList.getSelectedRows();

		// A null or empty selection shows a tip and returns false, so no confirmation dialog
		// opens.
		if (CollectionUtils.isEmpty(rows)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"SwitchBusPartnerPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (CONFIRMCALLBACKID_SET_OK.equals(callBackId)) {
			// Any result other than Yes leaves the dialog open with nothing returned.
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				returnDataToParent(e);
			}
		} else if (CONFIRMCALLBACKID_SET_DEFAULT.equals(callBackId)) {
			// As for OK, only Yes continues; any other result returns here.
			if (!e.getResult().equals(MessageBoxResult.Yes)) {
				return;
			}
			returnDataToParent(e);
		}
	}

	private void returnDataToParent(MessageBoxClosedEvent e) {
		String btnKey = getPageCache().get(BUTTON_KEY);
		// With no cached key, the parent receives null and this view is not closed.
		if (btnKey == null) {
			this.getView().returnDataToParent(null);
			return;
		}

		// Uses the selection of the partner list on this form.
		ListSelectedRowCollection selectedRows = ((BillList) this.getView().getControl(KEY_ENTRYENTITY)).getSelectedRows();
		if (CollectionUtils.isEmpty(selectedRows)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"SwitchBusPartnerPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		// Only the first selected row is used. Its key goes through its string form, so a
		// non-numeric primary key throws NumberFormatException.
		Long id = Long.valueOf(String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
		if (id == null) {
			return;
		}
		Map<String, Object> returnDataMap = null;
		// setDefault is true only for "btnsetdefault"; "btnok" and "doubleClick" both give false.
		boolean setDefault = BUTTON_SET_DEFAULT.equals(btnKey);
		returnDataMap = new HashMap(8);
		returnDataMap.put("busPartnerId", id);
		returnDataMap.put("setDefault", setDefault);
		returnDataMap.put("busPartnerName", selectedRows.get(0).getName());
		this.getView().returnDataToParent(returnDataMap);
		this.getView().close();
	}
}
