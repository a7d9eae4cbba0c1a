/*
 * Adds an extra "oraname" field to each page of list rows, holding the department name of the
 * row's user. getData asks the standard provider for the page, declares the new property on the
 * rows' shared type, and then fills it row by row through getOraName. A row whose user has no
 * qualifying job entry keeps the field unset, so that cell shows empty.
 */
package kd.bos.base.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;

public class GatedLaunchListDataProvider extends ListDataProvider
{
    private static final String KEY_ORANAME = "textfield1";

    public DynamicObjectCollection getData(int start, int limit)
    {
        DynamicObjectCollection rows = super.getData(start, limit);
        DynamicSimpleProperty property = new DynamicSimpleProperty();
        property.setName("oraname");
        // The property has to be declared on the shared row type before the loop can set "oraname"
        // by name. This runs on every page fetch.
        rows.getDynamicObjectType().addProperty(property);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject object = (DynamicObject)rows.get(i);
            String oraName = getOraName(object);
            // Because getOraName returns null when nothing qualifies, this check skips the set
            // call for those rows.
            if (StringUtils.isNotEmpty(oraName)) {
                object.set("oraname", oraName);
            }
        }

        return rows;
    }

    /**
     * Follows the path user → entryentity → dpt and returns the localized name of the first entry
     * whose ispartjob is present and parses as false. Entries with a null ispartjob or a true one
     * are skipped. It returns null if the row, the user or the entries are missing, or if no entry
     * qualifies.
     */
    private String getOraName(DynamicObject dynamicObject)
    {
        if ((dynamicObject != null) && (dynamicObject.get("user") != null)) {
            DynamicObject dyUser = (DynamicObject)dynamicObject.get("user");
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)dyUser.get("entryentity");
            if ((dynamicObjects != null) && (dynamicObjects.size() > 0)) {
                for (DynamicObject dy : dynamicObjects) {
                    if ((dy == null) || (dy.get("ispartjob") == null) || (Boolean.parseBoolean(dy.getString("ispartjob"))))
                        continue;
                    DynamicObject dyi = (DynamicObject)dy.get("dpt");
                    if ((dyi != null) && (dyi.get("name") != null)) {
                        return dyi.getLocaleString("name").toString();
                    }
                }
            }
        }
        return null;
    }
}
