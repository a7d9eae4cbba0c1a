/*
 * Keeps a user's group memberships in portal_group_user_rel in step with the form's multi-select
 * group field. After data loads, it reads the user's relation rows and fills the field with their
 * group ids without marking the form dirty. Before a save runs, it deletes every existing relation
 * row for the user and inserts one row per selected group, all in one transaction. Any exception
 * rolls the transaction back, cancels the save and shows the exception message.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PortalSchemeGroupSettingPlugin extends AbstractBasePlugIn{

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) { 
		  if (event.getSource() instanceof AbstractOperate) {
			  AbstractOperate oper = (AbstractOperate) event.getSource();
			  // Only the save operation rewrites the relations; every other operation passes
			  // through untouched.
			  if (oper.getOperateKey().equals("save")) {
				  // The form's own primary key is the user id, and the cast assumes it is a Long.
				  Long userId = (Long) this.getModel().getDataEntity().getPkValue();
				  QFilter[] qfArr = new QFilter[1];
				  qfArr[0] = new QFilter("user", "=", userId);
				  // Existing relations are read before the transaction opens, so the rows deleted
				  // are those present at this moment.
				  DynamicObjectCollection col = QueryServiceHelper.query("portal_group_user_rel", "id, group", qfArr);
				  DynamicObject relation = null;
				  List<DynamicObject>  rels = new ArrayList<DynamicObject>();
				  // Each element of this multi-select collection carries the chosen group id under
				  // fbasedataid_id.
				  DynamicObjectCollection userGroups = (DynamicObjectCollection) this.getModel().getValue("group");
				  try (TXHandle h = TX.required()) {
			          try
			          {
			        	  List<Long> forDelIds = new ArrayList<Long>();
						  if (col != null) {
							  for (DynamicObject dObj : col) {
								  forDelIds.add(dObj.getLong("id"));				 
							  }
							
							// Delete-all-then-insert means the result depends only on the current
							// selection: old groups {A,B} and selected {B,C} end with exactly the
							// rows for B and C.
							DeleteServiceHelper.delete("portal_group_user_rel", new QFilter[]{new QFilter("id", "in", forDelIds)});
						  }
				
						if (userGroups != null && userGroups.size() > 0) {
							for (DynamicObject userGroup : userGroups) {
								if (userGroup == null) {
									continue;
								}
								relation = BusinessDataServiceHelper.newDynamicObject("portal_group_user_rel");
								relation.set("group", userGroup.getLong("fbasedataid_id"));
								relation.set("user", userId);
								rels.add(relation);
							}
							// Reached only when at least one group is selected; clearing the field
							// leaves the user with no relation rows at all.
							SaveServiceHelper.save(rels.toArray(new DynamicObject[0]));
						  }
					  }
					  catch (Exception e)
					  {
						  // Rolling back also undoes the delete above, and cancelling stops the
						  // save itself, so the form and the relations do not drift apart.
						  h.markRollback();
						  event.setCancel(true);
						  this.getView().showErrorNotification(e.getMessage());
					  }
				  }
			  }
		  }
	}
	
	@Override 
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter("user", "=", this.getModel().getDataEntity().getPkValue());
		DynamicObjectCollection col = QueryServiceHelper.query("portal_group_user_rel", "id, group", qfArr);
		if (col.size() > 0) {
			List<Long> list  = new ArrayList<Long>();
			for (DynamicObject dObj : col) {
				Long userGroupId = dObj.getLong("group");	
				list.add(userGroupId);
			}	
			// An array of ids fills the multi-select field with those groups.
			this.getModel().setValue("group", list.toArray());
			// Loading existing memberships is not a user edit, so the form is reset to unchanged.
			this.getModel().setDataChanged(false);
		}
	}
	
}
