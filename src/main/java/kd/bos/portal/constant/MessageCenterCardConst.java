/*
 * Keys for one message-center card item: form id, bill form id, name, count and id.
 */
package kd.bos.portal.constant;

/**
 * 消息中心卡片常量类
 */
public interface MessageCenterCardConst {

    String FORM = "formId";
    String BILLFORM = "billFormId";
    String NAME = "name";
    String COUNT = "count";
    String ID = "id";
}
