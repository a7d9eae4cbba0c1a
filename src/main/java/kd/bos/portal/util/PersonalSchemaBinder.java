/*
 * Deserialization binder that binds every element to the PersonalSchemaInfo entity type, whatever
 * its name or attributes, so reading with it yields PersonalSchemaInfo data.
 */
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.portal.model.PersonalSchemaInfo;

public class PersonalSchemaBinder extends DcBinder {
    @Override
    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        return OrmUtils.getDataEntityType(PersonalSchemaInfo.class);
    }
}
