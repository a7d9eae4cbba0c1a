/*
 * Lets the user send a certification link by text message for an electronic contract service. The
 * opening form's custom parameters are stored in the page cache as JSON when the form is created,
 * and the phone field is prefilled from them. On OK the phone number is checked, the cached
 * kdappid, key, authurl and userId are read back, the message is sent, and the outcome goes back
 * to the parent view before this view closes.
 */
package kd.bos.sysint.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;

public class ECSendMessagePlugin extends AbstractFormPlugin {

    private static final String PHONE = "phone";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static Log logger = LogFactory.getLog(ECSendMessagePlugin.class);
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";

    private static final String CACHE_KEY = "ec_message";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are wired; click treats any key other than btn_ok as cancel.
        this.addClickListeners(BTN_CANCEL, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //接收发送消息参数
        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        // The parameters are kept in the page cache so they are still available when OK is clicked
        // in a later request.
        this.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(data));
        Object phone = data.get(PHONE);
        if (phone != null) {
            this.getModel().setValue(PHONE, phone);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The click source is cast to Control, so only control clicks are expected here.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            sendMessage();
        } else {
            this.getView().close();
        }
    }

    private void sendMessage() {
        //获取消息参数数据
        String data = this.getPageCache().get(CACHE_KEY);

        //获取手机号
        String phone = (String) this.getModel().getValue("phone");
        if (StringUtils.isBlank(phone)) {
            this.getView().showTipNotification(ResManager.loadKDString("手机号不能为空。", "ECSendMessagePlugin_0", BOS_PORTAL_PLUGIN));
            return;
        }
        // 校验手机号格式
        Pattern p = Pattern.compile("^1[0-9]{10}$"); //1开头的11位手机号
        Matcher m = p.matcher(phone);
        boolean isMatch = m.matches();
        if (!isMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("手机号格式错误。", "ECSendMessagePlugin_1", BOS_PORTAL_PLUGIN));
            return;
        }

        //发送短信
        Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
        String kdappid = map.get("kdappid").toString();
        String key = map.get("key").toString();
        String authurl = map.get("authurl").toString();
        String userId = map.get("userId").toString();
        // If the send throws, the error is logged and shown, and the view stays open so the user
        // can try again.
        try {
            doSendMessage(kdappid, key, authurl, userId, phone);
            //关闭短信界面
            this.getView().close();
        } catch (Exception e) {
            logger.error("ECSendMessagePlugin--sendMessage", e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private void doSendMessage(String kdappid, String key, String authurl, String userId, String phone) {
        // Sends to the mobile number when one is given, otherwise targets the user id. The message
        // body is a fixed localized text plus the auth url.
        Map<String, String> data = new HashMap<String, String>(16);
        if (StringUtils.isNotBlank(phone)) {
            data.put("mobile", phone);
        } else {
            data.put("userId", userId);
        }
        data.put("url", authurl);
        data.put("message", ResManager.loadKDString("您的企业信息待认证，请点击链接进行认证。", "ECSendMessagePlugin_2", BOS_PORTAL_PLUGIN));
        String response = ElectronicContractHelper.sendMessage(kdappid, key, data);
        JSONObject json = (JSONObject) JSON.parse(response);
        // A code of 0 means success and yields a localized success text; any other code passes on
        // the service's "msg". Either way the parent receives both code and message.
        Integer code = json.getInteger("code");
        Map<String, Object> retData = new HashMap<String, Object>();
        retData.put("code", code);

        String message;
        if (code != 0) {
            message = json.getString("msg");
        } else {
            message = ResManager.loadKDString("链接发送成功。", "ECSendMessagePlugin_3", BOS_PORTAL_PLUGIN);
        }
        retData.put("message", message);
        this.getView().returnDataToParent(retData);
    }
}
