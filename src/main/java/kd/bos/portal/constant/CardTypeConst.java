/*
 * String identifiers for portal home-page card types, most of them paired with a configuration
 * counterpart, plus three keys for the card type, the card id and the design-mode flag.
 */
package kd.bos.portal.constant;

public interface CardTypeConst {
	
	 /*
     * 常用应用模块
     */
    String CARDTYPE_QUICKLAUNCH = "bos_card_quicklaunch";
    
    /*
     * 业务单据统计模块配置
     */
    String CARDTYPE_BILLSTATSCONFIG = "bos_card_billstatsconfig";
    
    /*
     * 业务单据统计模块
     */
    String CARDTYPE_BILLSTATS = "bos_card_billstats";

    /*
     * 业务单据统计 列表风格类型
     */
    String CARDTYPE_BILLSTATS_LIST = "bos_card_billstats_list";
    
    /*
     * 展示方式配置 
     */
    String CARDTYPE_YZJ_SUBSCRIBE_CONFIG = "bos_card_yzjconifg";
    
    /*
     * 互联展示  
     */
    String CARDTYPE_YZJ_SUBSCRIBE = "bos_card_yzj_subscribe";
    
    /*
	 * 待办消息
	 */
	String CARDTYPE_WORKFLOW="bos_card_workflow";
	
	/**
	 * Configuration counterpart of CARDTYPE_WORKFLOW.
	 */
	String CARDTYPE_WORKFLOW_CONFIG="bos_card_workflowconfig";
    
    /*
	 * 轻分析
	 */
    String CARDTYPE_QING="bos_card_qing";
    
    /**
     * Configuration counterpart of CARDTYPE_QING.
     */
    String CARDTYPE_QING_CONFIG="bos_card_qingconfig";  
    
    /**
     * 自定义区域 高级功能配置卡片 
     */
    String CARDTYPE_CUSTOM_CONFIG = "bos_card_custom_config";
	
	/**
     * 自定義區域 
     */
	String CARDTYPE_CUSTOM = "bos_card_custom";  
    /**
     * 消息中心配置的卡片
     */
    String CARDTYPE_MSGCENTER_CONFIG = "bos_card_msgcenterconfig";
	/**
	 * 消息中心的卡片
	 */
	String CARDTYPE_MSGCENTER = "bos_card_msgcenter";
	 /*
	 * 卡片类型
	 */
	String CARDTYPE = "cardType";
	/*
	 * 当前操作的cardID
	 */
	String CARDID = "cardId";
	
	/**
	 * Key naming the design-mode flag, grouped with CARDTYPE and CARDID.
	 */
	String DESIGNMODE = "ifDesignMode";
	
	/**
     * 用户中心的卡片
     */
	String CARDTYPE_USERCENTER_CONFIG = "bos_card_usercenterconfig";
	
	/**
	 * Card paired with CARDTYPE_USERCENTER_CONFIG above; its value lacks the "config" suffix.
	 */
	String CARDTYPE_USERCENTER = "bos_card_usercenter";
	
	
}
