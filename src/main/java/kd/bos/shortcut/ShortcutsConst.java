/*
 * Collects the string keys shared by the shortcut forms: entity and form numbers, entry field
 * names, button and toolbar keys, and the field lists used for queries. The constants under the
 * advanced-settings marker hold the same literals that ShortcutsAdSettingFormPlugin writes out
 * directly. Renaming a field therefore means changing both places.
 */
package kd.bos.shortcut;

public interface ShortcutsConst
{
	public static final String ENTITY_NAME = "bd_shortcuts";
	public static final String BOS_SHORTCUT_QUICKINPUT = "bos_shortcut_quickinput";
	
	public static final String ENTRYENTITY_NAME ="entryentity";
	
	public static final String OPERATION_NUMBER = "operationnum";
	
	public static final String OPERATIONTYPE = "operationtype";
	
	public static final String TYPE = "type";
	
	public static final String SHORTCUT = "shortcut";
	
	public static final String DEFAULTSHORTCUT = "defaultshortcut";
	
	public static final String OPINSTRUCTIONS = "opinstructions";
	
	public static final String MODIFIER = "modifier";
	
	public static final String MODIFY_DATE = "modifydate";
	
	public static final String  KEYCODE = "keycode";
	
	public static final String ISSYSTEM = "issystem";
	
	public static final String DEFAULTKEYCODE = "defaultkeycode";
	
	public static final String SAVE = "btn_save";
	
	public static final String RESET = "btn_reset";
	
	public static final String CLOSE = "btn_close";
	
	public static final String BARITEMAP_DEL = "baritemap_del";
	
	public static final String BTN_ADADVANCE = "btn_adadvance";
	
	
	public static final String TOOLBAR = "toolbarap";
	
	public static final String CONTINUE_RESET = "continue_reset";
	
	public static final String CONTINUE_CLOSE = "continue_close";
	
	
	/**
	 * This comma-separated field list for shortcut queries includes createdate, the field orderBys
	 * sorts on.
	 */
	public static final String selectProperties = "id,operationnum,type,shortcut,defaultshortcut,opinstructions,keycode,modifier,createdate,modifydate,issystem,operationtype,defaultkeycode";
	
	public static final String orderBys = "createdate";
	//高级设置---------------------------
	public static final String BD_ADVANCESETTING = "bd_advancesetting";

	/**
	 * ENTER, LIST_ENTER, PULLDOWN_ENTER and LIST_CHECK name the four boolean switches. Their
	 * constant names differ from the stored field names they hold.
	 */
	public static final String ENTER = "nextfield";
	
	public static final String LIST_ENTER = "nextfieldentry";

	public static final String PULLDOWN_ENTER = "autotonext";

	public static final String LIST_CHECK = "autoaddentry";

	/**
	 * Matches the field list the advanced-settings plugin passes to its load call.
	 */
	public static final String Properties = "id,nextfield,nextfieldentry,autotonext,autoaddentry";
	
	/**
	 * The form number refreshed after settings load, distinct from the bd_advancesetting entity
	 * that stores them.
	 */
	public static final String BOS_ADVANCESETTING="bos_advancesetting";

	public static final String BTN_CONFIRM = "btn_confirm";
}
