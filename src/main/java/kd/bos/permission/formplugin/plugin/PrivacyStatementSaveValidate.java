/*
 * Checks each privacy statement in the operation. Its version must be a lowercase v followed by a
 * number with at most one decimal part. It must also be strictly higher than every other statement
 * stored for the same form and locale. Errors are added per entity, so one bad record does not
 * stop the others from being checked.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrivacyStatementSaveValidate extends AbstractValidator {

	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	public PrivacyStatementSaveValidate() {
	}

	public void validate() {
		for (ExtendedDataEntity extEntity : dataEntities) {
			Object id = extEntity.getBillPkId();
			DynamicObject baseData = extEntity.getDataEntity();
			String version = baseData.getString("version");

            // Example: v1 and v2.3 match, while 1.0, V1.0 and v1.2.3 do not.
            Pattern pattern = Pattern.compile("^[v]+\\d+(\\.\\d+){0,1}?$");
            Matcher matcher = pattern.matcher(version);
            if (!matcher.matches()) {
				this.addErrorMessage(extEntity, ResManager.loadKDString("版本格式，以小写字母v开头，正数为版本号，例如：v1.0, v2.3",
        				"PrivacyStatementSaveValidate_0", BOS_PORTAL_PLUGIN, new Object[0]));
   				// After a format error this entity is skipped and the loop moves on to the next
   				// one.
   				continue;
            }

			String formid = baseData.getDynamicObject("form").getString("number");
			String locale = baseData.getDynamicObject("locale").getString("number");
			
			QFilter formFilter = new QFilter("form", "=", formid);
			QFilter localeFilter = new QFilter("locale.number", "=", locale);
			// Excluding the record's own id means re-saving an existing statement is not compared
			// with its stored copy.
			QFilter pkidNotEqFilter = new QFilter("id", "!=", id) ;

			QFilter[] filter = new QFilter[] { formFilter, localeFilter, pkidNotEqFilter };
			DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement",
					"id, number, name, version, locale, form, content_tag", filter);
			if (!CollectionUtils.isEmpty(privacystmts)) {
				// 历史版本不低于当前版本时报错
				List<String> list = (List<String>)privacystmts.stream().map(d->d.getString("version")).collect(Collectors.toList());
				// Each version drops its leading v and is compared as a Double. With stored v1.0
				// and v2.3 the maximum is v2.3, so saving v2.3 gives compareTo 0 and fails, while
				// v2.5 passes. orElse applies only to an empty list, which the isEmpty check
				// already excludes.
				String maxVersion = list.stream().max(Comparator.comparing(v->Double.valueOf(v.substring(1)))).orElse("v0");
				Double curVersionNum = Double.valueOf(version.substring(1));
				Double maxVersionNum = Double.valueOf(maxVersion.substring(1));
				int result = maxVersionNum.compareTo(curVersionNum);
				if (result >= 0) {
					this.addErrorMessage(extEntity, ResManager.loadKDString("新版本号不能低于历史版本:","PrivacyStatementSaveValidate_1", BOS_PORTAL_PLUGIN, new Object[0])+maxVersion);
					continue;
				}
			}
		}
	}

}
