/*
 * Collects the ids of the roles assigned to the current request's user from the cached
 * perm_userrole records.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 门户表单工具类
 *
 */

public class PortalFormUtil {
	/**
	 * 获取当前用户的角色id
	 */
   public static List<String> getRoleIds(){
	   List<String> roleIds = new ArrayList<>();
	   // The user id must parse as a long, otherwise NumberFormatException is thrown.
	   Long userId = Long.parseLong(RequestContext.get().getUserId());
	  QFilter []filters = new QFilter[1];
	  filters[0] =  new QFilter("user", "=", userId);
	  Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("perm_userrole",
	    "id, role", filters);
	  // With no matching rows the list comes back empty, never null.
	  if(map!=null&&map.size()>0){
		  Iterator<DynamicObject> iterRole =  map.values().iterator();
		  while (iterRole.hasNext()) {
			DynamicObject userRoleDObject = (DynamicObject)iterRole.next();
			DynamicObject roleObject = userRoleDObject.getDynamicObject("role");
			 // User-role rows without a role reference are skipped.
			 if (roleObject != null) {
				 roleIds.add(roleObject.getString("id"));
			 }
		}
	  }

	 
	  return roleIds;
   }
}
