/*
 * Fills a selection form's entry grid with every loaded operation type and returns the chosen row
 * to the parent form. afterCreateNewData builds the rows and copies the row number from the custom
 * parameters into the model. A click on the OK button, or a double-click on a row, then calls
 * returnDataToParent. It reads the focused row and returns that row's code, name and type id,
 * together with the row number. Both paths depend on the listeners that initialize registers.
 */
package kd.bos.shortcut;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.OperationTypeLoader;

public class OperationTypeSelectPlugin extends AbstractFormPlugin
		implements ClickListener,RowClickEventListener
{
	private static final String KEY_ENTRY = "entryentity";

	private static final String KEY_SEQ = "fid";

	private static final String KEY_OP_TYPE_ID = "ftype";

	private static final String KEY_NAME = "fname";

	private static final String KEY_DESC = "fcode";
	
	private static final String ROWNUM = "rownum";
	
	private static final String entityOpParams[] = {"fvalidruledes", "fservice", "fserviceplugin", "fservicedesc"};

	public void initialize()
	{
		Button btn = (Button) getView().getControl("btnok");
		btn.addClickListener(this);
		
		EntryGrid entryGrid = (EntryGrid)getView().getControl("EntryEntity");
		entryGrid.addRowClickListener(this);
	}

	public void afterCreateNewData(EventObject e)
	{
		OperationTypes opTypes = OperationTypeLoader.loadAll();
		// Sorting in place by seq fixes the row order, so grid row i matches list index i in the
		// loop below.
		opTypes.getOpTypes().sort(new Comparator<OperationType>() {
			public int compare(OperationType o1, OperationType o2)
			{
				return Long.compare(o1.getSeq(), o2.getSeq());
			}
		});
		
		int rowCount = getModel().getEntryRowCount(KEY_ENTRY);
		// Rows are added only when too few exist. For example, 3 existing rows and 10 types create
		// 7 more.
		if(rowCount < opTypes.getOpTypes().size()){
			getModel().batchCreateNewEntryRow(KEY_ENTRY, opTypes.getOpTypes().size() - rowCount);
		}
		
		for (int i = 0; i < opTypes.getOpTypes().size(); i++)
		{
			OperationType opType = (OperationType) opTypes.getOpTypes().get(i);
			
			getModel().setValue(KEY_SEQ, Long.valueOf(opType.getSeq()), i);
			getModel().setValue(KEY_OP_TYPE_ID, opType.getId(), i);
			getModel().setValue(KEY_NAME, opType.getName().toString(), i);
			// A type with no description gets its name in the code column instead.
			getModel().setValue(KEY_DESC, opType
					.getDesc() == null ? opType.getName().toString() : opType.getDesc().toString(), i);
		}
		
		FormShowParameter fsp = getView().getFormShowParameter();
		Object params = fsp.getCustomParams();
		if (params != null)
		{
			Map<String,Object> map = (Map<String,Object>)params;
			// The row number is stored in the model so that returnDataToParent can send the same
			// value back.
			getModel().setValue(ROWNUM,map.get(ROWNUM));
		}
	}

	public void click(EventObject evt)
	{
		String key = ((Control) evt.getSource()).getKey();
		// The button key is compared without regard to case.
		if (key.equalsIgnoreCase("btnok"))
			returnDataToParent();
	}

	private void returnDataToParent()
	{
		AbstractGrid grid = (AbstractGrid) getView().getControl("entryentity");
		// The focus row index is used directly as the model row index, and a negative value means
		// no row is focused.
		int rowKey = grid.getEntryState().getFocusRow();
		IDataModel model = getModel();
		if (rowKey >= 0)
		{
			// The returned keys are mixed-case names (FCode, FName, FType), not this form's field
			// keys. FCode carries the description column.
			Map<String, Object> op = new HashMap();
			op.put("FCode", model.getValue(KEY_DESC, rowKey));
			op.put("FName", model.getValue(KEY_NAME, rowKey));
			op.put("FType", model.getValue(KEY_OP_TYPE_ID, rowKey));
			op.put(ROWNUM, getModel().getValue(ROWNUM));
			getView().returnDataToParent(op);
			// The view closes only after the data is returned. With no row focused it shows a tip
			// instead.
			getView().close();
		}
		else
		{
			getView().showTipNotification(ResManager.loadKDString("请先选择操作",
					"OperationTypeSelectPlugin_0", "bos-designer-plugin", new Object[0]));
		}
	}

	public void entryRowDoubleClick(RowClickEvent evt)
	{
		// A double-click goes through the same focused-row path as the OK button.
		returnDataToParent();
		getView().close();
	}
}
