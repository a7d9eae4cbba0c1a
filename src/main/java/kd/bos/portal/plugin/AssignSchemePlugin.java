/*
 * Dialog that picks who a portal app scheme applies to, through radiogroupfield codes "1" to "4",
 * where "3" needs a selected organization and "4" a selected role. When the uploadapp parameter is
 * set, OK adds the app named by the appid parameter into the JSON of the matching tenant_appscheme
 * record, saves it and closes only on success. Otherwise OK returns a JSON object describing the
 * chosen target to the parent. The scheme JSON is an array of groups, each group being a cloud
 * object followed by its app objects.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AssignSchemePlugin extends AbstractFormPlugin {
    private static final String SYSTERM_TYPE = "bos-portal-plugin";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_APPSCHEME = "appscheme";
    private static final String KEY_IMAGE = "image";

    public void initialize()
    {
        super.initialize();
        // Without this registration click() would never receive the OK and Cancel events.
        addClickListeners(new String[] { "btnok", "btncancel" });
    }

    public void afterBindData(EventObject e)
    {
        // The org and role panels are revealed only when show_org_and_role is Boolean true; when
        // it is absent or false they keep their form default.
        Boolean uploadApp = (Boolean)getView().getFormShowParameter().getCustomParam("show_org_and_role");
        if ((uploadApp != null) &&
                (uploadApp.booleanValue())) {
            getView().setVisible(Boolean.valueOf(true), new String[] { "flexpanelap1" });
            getView().setVisible(Boolean.valueOf(true), new String[] { "flexpanelap11" });
        }
    }

    public void click(EventObject e)
    {
        String key = ((Control)e.getSource()).getKey().toLowerCase();
        if ("btnok".equals(key))
            confirm();
        else if ("btncancel".equals(key))
            cancel();
    }

    private void confirm()
    {
        // Assumes the radio group has a value; its string form is the code "1" to "4".
        String type = getModel().getValue("radiogroupfield").toString();

        Boolean uploadApp = (Boolean)getView().getFormShowParameter().getCustomParam("uploadapp");

        if ((uploadApp != null) &&
                (uploadApp.booleanValue())) {
            String appId = (String)getView().getFormShowParameter().getCustomParam("appid");

            // On failure setAppToScheme has already shown a message, and the dialog stays open so
            // the user can correct the choice.
            boolean flag = setAppToScheme(appId, type);
            if (flag) {
                getView().returnDataToParent("success");
                getView().close();
            }
        } else {
            // The result always has type; code 3 adds orgname, orgnumber and orgid, code 4 adds
            // the role equivalents, and codes 1 and 2 add nothing more.
            JSONObject ret = new JSONObject();
            ret.put("type", type);

            if ("3".equals(type)) {
                DynamicObject org = (DynamicObject)getModel().getValue("selectorg");

                // A missing organization stops here with a message, and the dialog stays open.
                if (org == null) {
                    getView().showMessage(ResManager.loadKDString("特定组织不能为空！", "AssignSchemePlugin_0", "bos-portal-plugin", new Object[0]));
                    return;
                }
                ret.put("orgname", org.getLocaleString("name").toString());
                ret.put("orgnumber", org.get("number").toString());
                ret.put("orgid", org.get("id").toString());
            }
            else if ("4".equals(type)) {
                DynamicObject role = (DynamicObject)getModel().getValue("selectrole");

                if (role == null) {
                    getView().showMessage(ResManager.loadKDString("特定角色不能为空！", "AssignSchemePlugin_1", "bos-portal-plugin", new Object[0]));
                    return;
                }

                ret.put("rolename", role.getLocaleString("name").toString());
                ret.put("rolenumber", role.get("number").toString());
                ret.put("roleid", role.get("id").toString());
            }
            getView().returnDataToParent(ret);
            getView().close();
        }
    }

    private boolean setAppToScheme(String appId, String type)
    {
        String number = null;

        if ("1".equals(type)) {
            number = "manager";
        } else if ("2".equals(type)) {
            number = "allUser";
        } else if ("3".equals(type)) {
            DynamicObject role = (DynamicObject)getModel().getValue("selectorg");

            if (role == null) {
                getView().showMessage(ResManager.loadKDString("特定组织不能为空！", "AssignSchemePlugin_0", "bos-portal-plugin", new Object[0]));
                return false;
            }
            number = role.get("id").toString();
        } else if ("4".equals(type)) {
            DynamicObject org = (DynamicObject)getModel().getValue("selectrole");

            if (org == null) {
                getView().showMessage(ResManager.loadKDString("特定角色不能为空！", "AssignSchemePlugin_1", "bos-portal-plugin", new Object[0]));
                return false;
            }
            number = org.get("id").toString();
        }

        QFilter q = null;

        // Codes 1 and 2 match on the scheme's type column, so the number values set above for them
        // do not reach the filter; codes 3 and 4 match orgorroleid against the id of the selected
        // record.
        if (("1".equals(type)) || ("2".equals(type)))
            q = new QFilter("type", "=", type);
        else {
            q = new QFilter("orgorroleid", "=", number);
        }

        QFilter[] filters = { q };

        DynamicObject[] appSchemes = BusinessDataServiceHelper.load(
                "tenant_appscheme",
                "appscheme", filters);

        // With no matching scheme there is nothing to update, so the user is told to assign a
        // scheme first.
        if (appSchemes.length == 0) {
            String message = ResManager.loadKDString("当前组织或角色不存在应用方案，请先指定应用方案后，再发布！", "AssignSchemePlugin_2", "bos-portal-plugin", new Object[0]);
            getView().showMessage(message);

            return false;
        }

        // Only the first loaded scheme is edited, though all loaded records are passed to save.
        DynamicObject personScheme = appSchemes[0];

        // Example shape: [[{"id":"C1","iscloud":true},{"id":"A1"}]] is one cloud C1 holding app
        // A1.
        JSONArray appScheme = (JSONArray)JSONArray.parse(personScheme.get("appscheme").toString());

        ORM orm = ORM.create();
        DynamicObject appObject = (DynamicObject)orm.getById(
                "bos_devportal_bizapp", appId);

        // The app's bizcloud reference decides which cloud group the app must join.
        String cloudId = ((DynamicObject)appObject.get("bizcloud")).get("id").toString();

        boolean isCloudExist = false;

        for (int i = 0; i < appScheme.size(); i++) {
            JSONArray cloudAndApp = (JSONArray)appScheme.get(i);
            JSONObject cloud = (JSONObject)cloudAndApp.get(0);

            if (cloudId != null) {
                if (cloudId.equals(cloud.get("id").toString()))
                {
                    isCloudExist = true;

                    boolean appIsExist = false;
                    // Index 0 of a group is the cloud header, so app entries start at 1.
                    for (int j = 1; j < cloudAndApp.size(); j++) {
                        JSONObject app = (JSONObject)cloudAndApp.get(j);

                        if (appId != null) {
                            if (appId.equals(app.get("id")))
                            {
                                appIsExist = true; break;
                            }
                        }
                    }

                    // Adding app A2 of cloud C1 to the example turns that group into [C1, A1, A2];
                    // an app already present leaves the JSON unchanged, but it is still saved.
                    if (!appIsExist) {
                        JSONObject app = new JSONObject();
                        app.put("id", appObject.get("id"));
                        app.put("name", appObject.getLocaleString("name").getLocaleValue());
                        app.put("number", appObject.get("number"));
                        app.put("image", appObject.get("image"));
                        app.put("cloudid", cloudId);

                        ((JSONArray)appScheme.get(i)).add(app);
                    }
                    // Stops at the first group whose cloud id matches, so any later group with the
                    // same cloud is not touched.
                    break;
                }

            }

        }

        // For app A3 in cloud C2 with no C2 group, a new group [C2 header, A3] is appended at the
        // end of the scheme array.
        if (!isCloudExist) {
            DynamicObject cloudObject = (DynamicObject)orm.getById(
                    "bos_devportal_bizcloud", cloudId);

            JSONArray cloud_app = new JSONArray();
            JSONObject cloud = new JSONObject();
            cloud.put("id", cloudObject.get("id"));
            cloud.put("iscloud", Boolean.valueOf(true));
            cloud.put("name", cloudObject.getLocaleString("name").getLocaleValue());
            cloud.put("number", cloudObject.get("number"));
            cloud_app.add(cloud);

            JSONObject app = new JSONObject();
            app.put("id", appObject.get("id"));
            app.put("name", appObject.getLocaleString("name").getLocaleValue());
            app.put("number", appObject.get("number"));
            app.put("image", appObject.get("image"));
            app.put("cloudid", cloudId);
            cloud_app.add(app);

            appScheme.add(cloud_app);
        }

        // The edited array is written back as a JSON string to the first record before saving.
        appSchemes[0].set("appscheme", appScheme.toJSONString());

        SaveServiceHelper.save(appSchemes);

        return true;
    }

    /**
     * Closes without returning data, so the parent receives nothing.
     */
    private void cancel() { getView().close(); }

}
