/*
 * Lets the user choose a company seal image and upload it to an electronic contract service.
 * Custom parameters from the opening form are cached as JSON when the form is created, and the
 * seal field is prefilled from "companysealPath". On OK the seal is required, the cached kdappid,
 * key, userId and signatureid are read back and the seal is uploaded. Only a successful upload
 * returns the new signature id and the seal value to the parent and closes the view.
 */
package kd.bos.sysint.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;

public class ECUploadSealPlugin extends AbstractFormPlugin {
    private static final String COMPANYSEAL = "companyseal";
    private static Log logger = LogFactory.getLog(ECUploadSealPlugin.class);
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";

    /**
     * Page cache key for the opening parameters, so they survive until OK is clicked.
     */
    private static final String CACHE_KEY = "ec_uploadseal";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CANCEL, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //接收上传印章参数
        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        this.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(data));
        Object companyseal = data.get("companysealPath");
        if (companyseal != null) {
            this.getModel().setValue(COMPANYSEAL, companyseal);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Any click other than btn_ok is handled as cancel and closes the view.
        if (BTN_OK.equals(key)) {
            uploadSeal();
        } else {
            this.getView().close();
        }
    }

    private void uploadSeal() {
        //获取上传印章数据
        String data = this.getPageCache().get(CACHE_KEY);
        //获取公章印章
        Object companyseal = this.getModel().getValue(COMPANYSEAL);
        // A blank seal stops here with a notice and nothing is sent.
        if (StringUtils.isBlank(companyseal)) {
            this.getView().showTipNotification(ResManager.loadKDString("电子印章不能为空。", "ECUploadSealPlugin_0", "bos-portal-plugin"));
            return;
        }

        //调用上传公章
        Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
        String kdappid = map.get("kdappid").toString();
        String key = map.get("key").toString();
        String userId = map.get("userId").toString();
        String signatureid = map.get("signatureid").toString();
        // A thrown exception is logged and shown as a notice; the view stays open.
        try {
            doUploadSeal(kdappid, key, userId, signatureid, companyseal.toString());
        } catch (Exception e) {
            logger.error("ECUploadSealPlugin--uploadSeal", e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private void doUploadSeal(String kdappid, String key, String userId, String signatureid, String companyseal) {
        Map<String, String> data = new HashMap<String, String>(16);
        data.put("userId", userId);
        // The signature id is sent only when not blank, so an upload without one omits the field.
        if (StringUtils.isNotBlank(signatureid)) {
            data.put("signatureid", signatureid);
        }
        String response = ElectronicContractHelper.uploadSeal(kdappid, key, data, companyseal);
        JSONObject json = (JSONObject) JSON.parse(response);
        String code = json.get("code").toString();

        // A non-zero code shows the service's message and keeps the view open; for code 1044 the
        // reply's "data" is appended after a full-width comma.
        if (!"0".equals(code)) {
            String msg = json.get("msg").toString();

            if ("1044".equals(code)) {
                String respData = json.get("data").toString();
                msg += "，" + respData;
            }
            this.getView().showTipNotification(msg);
            return;
        }

        // On success "data" must be an object holding "signatureId"; that id and the uploaded seal
        // value are returned to the parent.
        JSONObject contentJson = (JSONObject) json.get("data");
        String signatureId = contentJson.get("signatureId").toString();
        Map<String, Object> retData = new HashMap<>();
        retData.put("signatureId", signatureId);
        retData.put("companyseal", companyseal);

        this.getView().returnDataToParent(retData);
        this.getView().close();
    }
}
