/*
 * Shared constants for the online-user pages: date range types, date formats, client types, and
 * the keys of tabs, charts, toolbar items, radio groups and date fields. Several groups repeat the
 * same values under different names, such as the client types and the radio values.
 */
package kd.bos.smc.user;

public interface OnlineUserConts {

	String DATE_TYPE_DAY ="dateTypeDay";

	String DATE_TYPE_WEEK="dateTypeWeek";

	String DATE_TYPE_MONTH="dateTypeMonth";

	String DATE_TYPE_YEAR="dateTypeYear";

	String DATE_TYPE_CUSTOM="dateTypeCustom";



	/**
	 * A month-day label format for daily points; the next format adds the year.
	 */
	String DATE_DAILY_FORMAT="MM-dd";

	String DATE_DAY_FORMAT="yyyy-MM-dd";

	String TYPE_WEB="web";

	/**
	 * The client type values match the fclient values that OnlineUserDao counts, web and mobile.
	 */
	String TYPE_MOBILE="mobile";

	String TYPE_ANY="any";

	String BOS_PORTAL_PLUGIN ="bos-portal-plugin";

	String TAB_ONLINE_NUM="tabpage_online_num";
	String TAB_ONLINE_TIME="tabpage_noline_time";
	String TAB_ONLINE_DETAIL="tabpage_online_detail";
	String TAB_ONLINE_MAX="tabpage_online_max";

	String CHART_ONLINE_NUM="chart_online_num";
	String CHART_ONLINE_TIME="chart_online_time";
	String CHART_ONLINE_DETAIL="chart_online_detail";
	String CHART_ONLINE_MAX = "chart_online_max";

    String BARITEMAP_EXP_NUM = "baritemap_exp_num";
    String BARITEMAP_EXP_TIME = "baritemap_exp_time";
    String BARITEMAP_EXP_DETAIL = "baritemap_exp_detail";

	String RADIO_ANY_VALUE="any";
	String RADIO_MOBILE_VALUE="mobile";
	String RADIO_WEB_VALUE="web";

	/**
	 * Button values run 1 to 4 in the order today, week, month, year, matching the four fixed date
	 * types above.
	 */
	String BUTTON_TODAY_VALUE="1";
	String BUTTON_WEEK_VALUE="2";
	String BUTTON_MONTH_VALUE="3";
	String BUTTON_YEAR_VALUE="4";

	//x轴
	String[] X_NUMBER = new String[]{"00:00","01:00","02:00","03:00","04:00","05:00",
			"06:00","07:00","08:00","09:00","10:00","11:00",
			"12:00","13:00","14:00","15:00","16:00","17:00",
			"18:00","19:00","20:00","21:00","22:00","23:00"};

	/**
	 * Start and end keys of three date range fields; the _m pair ends with STR_M.
	 */
	String  KEY_STARTDATE1 ="daterangefield1_startdate";
	String  KEY_ENDDATE1 ="daterangefield1_enddate";
	String  KEY_STARTDATE ="daterangefield_startdate";
	String  KEY_ENDDATE ="daterangefield_enddate";
	String  KEY_STARTDATE_M ="daterangefield_startdate_m";
	String  KEY_ENDDATE_M ="daterangefield_enddate_m";

	String  TAB_AP ="tabap";
	String   TOOL_BAR_AP ="toolbarap";
	String   RADIO_GROUP_FIELD ="radiogroupfield";
	String   RADIO_GROUP_TIME="radiogroup_time";
	String   RADIO_GROUP_NUM="radiogroup_num";
	String   RADIO_GROUP_MAX="radiogroup_max";

	String   STR_M= "_m";

	/**
	 * These hold the constant names themselves as text, not the field keys those constants name.
	 */
	String KEY_STARTDATE1_STR ="KEY_STARTDATE1";
	String KEY_STARTDATE_M_STR ="KEY_STARTDATE_M";
	String KEY_STARTDATE_STR ="KEY_STARTDATE";


	//附加图标
	String BARITEMAP_REFLESH="baritemap_reflesh";

	String CLIENT = "client";
	String Y ="Y";
}
