package kd.bos.portal.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.TimeZoneLocationEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.inte.api.IInteService;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class MobilMultipleTimeZonePlugin extends AbstractMobFormPlugin {

    public static final String INT_USERTIMEZONE = "int_usertimezone";

    /**
     * Entity key of the time zone master data; its records carry an id, a number holding the Java
     * zone ID, and an enable flag.
     */
    public static final String INTE_TIMEZONE = "inte_timezone";

    public static final String NUMBER = "number";

    /**
     * Field list shared by every single-record query on the time zone entity below.
     */
    public static final String ID_NUMBER = "id, number";

    private static Log logger = LogFactory.getLog(MobilMultipleTimeZonePlugin.class);

    /**
     * Groups of Java time zone IDs, split on '&' into groups and on '%' into IDs by the static
     * initializer. This is the same layout that TimeZoneGroupTest.getEqualSet assembles, where a
     * group holds IDs whose offsets agree at every sampled minute. getEqualTimeZoneNum searches
     * the group that holds the requested ID first.
     */
    private static final String timeZoneGroupSetStr = "UTC%Atlantic/Reykjavik%Africa/Abidjan%UCT%Africa/Monrovia%Atlantic/St_Helena%Zulu%Iceland%Etc/Greenwich%Africa/Ouagadougou%" +
            "Etc/Universal%Etc/GMT0%Africa/Bamako%Etc/GMT%Africa/Dakar%Africa/Timbuktu%Africa/Accra%Africa/Conakry%Etc/UTC%Universal%Etc/UCT%Africa/Lome%" +
            "GMT0%Africa/Freetown%Etc/Zulu%GMT%Africa/Sao_Tome%Greenwich%Africa/Nouakchott%Etc/GMT-0%Etc/GMT+0%Africa/Banjul%America/Danmarkshavn%" +
            "Africa/Bissau&Atlantic/Bermuda%America/Halifax%America/Thule%America/Moncton%Canada/Atlantic%America/Goose_Bay%America/Glace_Bay&Cuba%" +
            "America/Havana&America/St_Johns%CNT%Canada/Newfoundland&America/Mazatlan%Mexico/BajaSur%America/Chihuahua&SystemV/MST7MDT&Asia/Vientiane%" +
            "Asia/Ho_Chi_Minh%Asia/Tomsk%Asia/Phnom_Penh%Asia/Jakarta%Asia/Hovd%Asia/Barnaul%Asia/Krasnoyarsk%Asia/Pontianak%Asia/Bangkok%Asia/Saigon%" +
            "Asia/Novosibirsk%VST%Asia/Novokuznetsk%Indian/Christmas%Etc/GMT-7%Antarctica/Davis&America/Indianapolis%Canada/Eastern%America/Iqaluit%" +
            "America/Port-au-Prince%America/Nipigon%America/Indiana/Vevay%America/Indiana/Winamac%America/Fort_Wayne%EST5EDT%America/Kentucky/Monticello%" +
            "US/East-Indiana%America/Thunder_Bay%America/Grand_Turk%America/Kentucky/Louisville%America/Pangnirtung%America/New_York%America/Indiana/Petersburg%" +
            "America/Toronto%America/Indiana/Marengo%US/Michigan%America/Indiana/Vincennes%America/Nassau%America/Indiana/Indianapolis%America/Louisville%" +
            "IET%US/Eastern%America/Montreal%America/Detroit&Chile/EasterIsland%Pacific/Easter&Pacific/Marquesas&Africa/Lubumbashi%ART%Egypt%" +
            "Africa/Lusaka%Africa/Harare%Europe/Kaliningrad%Africa/Gaborone%Africa/Maputo%Libya%Africa/Kigali%Africa/Cairo%Africa/Windhoek%" +
            "Africa/Mbabane%Africa/Khartoum%Africa/Johannesburg%CAT%Africa/Bujumbura%Etc/GMT-2%Africa/Tripoli%Africa/Blantyre%Africa/Maseru&" +
            "Europe/Kiev%Europe/Bucharest%Europe/Uzhgorod%Europe/Zaporozhye%Europe/Helsinki%Asia/Nicosia%Europe/Sofia%Europe/Mariehamn%" +
            "Europe/Tallinn%Europe/Vilnius%EET%Europe/Nicosia%Europe/Athens%Asia/Famagusta%Europe/Riga&Australia/LHI%Australia/Lord_Howe&" +
            "PRC%CTT%Singapore%Hongkong%Asia/Taipei%Asia/Hong_Kong%Asia/Ulan_Bator%Asia/Manila%Asia/Ujung_Pandang%Asia/Irkutsk%Asia/Harbin%" +
            "Asia/Kuching%Asia/Chongqing%Australia/Perth%Asia/Ulaanbaatar%Asia/Kuala_Lumpur%Asia/Chungking%Asia/Macao%Asia/Shanghai%" +
            "Antarctica/Casey%Asia/Brunei%Asia/Macau%Asia/Choibalsan%Australia/West%Asia/Singapore%Etc/GMT-8%Asia/Makassar&Pacific/Tongatapu%" +
            "Pacific/Enderbury%Pacific/Fakaofo%Etc/GMT-13&SystemV/CST6CDT&Australia/Eucla&Europe/Belfast%WET%Europe/Dublin%Portugal%" +
            "Europe/Isle_of_Man%Europe/Lisbon%Europe/Jersey%Eire%Europe/London%Europe/Guernsey%Atlantic/Faeroe%Atlantic/Madeira%GB%" +
            "GB-Eire%Atlantic/Canary%Atlantic/Faroe&Asia/Kabul&Pacific/Norfolk&Pacific/Galapagos%America/Costa_Rica%America/Guatemala%" +
            "America/Managua%America/Tegucigalpa%Canada/Saskatchewan%America/Belize%America/Regina%Etc/GMT+6%America/El_Salvador%" +
            "America/Swift_Current%SystemV/CST6&Asia/Beirut&Australia/Adelaide%Australia/South%Australia/Broken_Hill%Australia/Yancowinna&" +
            "Etc/GMT+12&SystemV/YST9YDT&ACT%Australia/North%Australia/Darwin&Asia/Hebron%Asia/Gaza&Asia/Tehran%Iran&Asia/Calcutta%IST%Asia/Kolkata%" +
            "Asia/Colombo&Pacific/Apia%MIT&America/Godthab&Asia/Damascus&Asia/Anadyr%Pacific/Wake%Pacific/Majuro%Pacific/Funafuti%" +
            "Pacific/Nauru%Etc/GMT-12%Pacific/Tarawa%Asia/Kamchatka%Kwajalein%Pacific/Wallis%Pacific/Kwajalein&Pacific/Honolulu%Pacific/Rarotonga%" +
            "Etc/GMT+10%Pacific/Tahiti%HST%US/Hawaii%Pacific/Johnston%SystemV/HST10&Pacific/Fiji&America/Miquelon&America/Inuvik%" +
            "America/Yellowknife%America/Shiprock%America/Denver%US/Mountain%America/Edmonton%Canada/Mountain%America/Cambridge_Bay%Navajo%" +
            "America/Ojinaga%America/Boise%MST7MDT&Etc/GMT+9%SystemV/YST9%Pacific/Gambier&US/Aleutian%America/Adak%America/Atka&Europe/Ljubljana%" +
            "Europe/Rome%Atlantic/Jan_Mayen%Europe/Berlin%Africa/Ceuta%Europe/Zurich%Europe/Oslo%Europe/Amsterdam%Poland%Europe/Stockholm%" +
            "Europe/Vatican%Europe/Budapest%Europe/Gibraltar%Europe/Bratislava%Europe/San_Marino%Europe/Madrid%Europe/Zagreb%" +
            "Europe/Copenhagen%Europe/Malta%Europe/Brussels%Europe/Vienna%Europe/Busingen%Europe/Vaduz%Europe/Warsaw%Europe/Prague%" +
            "CET%Europe/Skopje%Europe/Podgorica%Europe/Paris%ECT%Europe/Sarajevo%Europe/Tirane%Europe/Luxembourg%Europe/Andorra%" +
            "Europe/Belgrade%MET%Arctic/Longyearbyen%Europe/Monaco&Indian/Mahe%Indian/Mauritius%Indian/Reunion%Europe/Astrakhan%" +
            "Asia/Yerevan%Europe/Ulyanovsk%Asia/Dubai%Asia/Muscat%Asia/Tbilisi%Europe/Saratov%Europe/Samara%Europe/Volgograd%" +
            "Etc/GMT-4%NET%Asia/Baku&Pacific/Efate%Asia/Magadan%Antarctica/Macquarie%Etc/GMT-11%Pacific/Bougainville%Asia/Srednekolymsk%" +
            "Pacific/Pohnpei%Pacific/Noumea%SST%Pacific/Ponape%Pacific/Guadalcanal%Pacific/Kosrae%Asia/Sakhalin&SystemV/PST8PDT&Chile/Continental%" +
            "America/Santiago&Pacific/Pago_Pago%Pacific/Midway%Pacific/Niue%Pacific/Samoa%Etc/GMT+11%US/Samoa&America/Caracas%America/Cuiaba%" +
            "America/Dominica%America/Guadeloupe%America/St_Barthelemy%America/Curacao%America/La_Paz%America/Marigot%America/Blanc-Sablon%" +
            "America/Guyana%America/Martinique%America/Campo_Grande%Brazil/West%America/St_Thomas%PRT%America/Boa_Vista%America/St_Vincent%" +
            "America/Aruba%America/Anguilla%America/Puerto_Rico%America/Grenada%America/Tortola%America/Virgin%America/Porto_Velho%" +
            "America/Manaus%America/St_Lucia%America/Port_of_Spain%America/Montserrat%America/Barbados%America/Kralendijk%America/Antigua%" +
            "America/Santo_Domingo%America/Lower_Princes%America/St_Kitts%Etc/GMT+4%SystemV/AST4&Asia/Aden%Asia/Qatar%Africa/Nairobi%" +
            "Antarctica/Syowa%Asia/Riyadh%Africa/Juba%Europe/Moscow%Asia/Bahrain%Africa/Mogadishu%Africa/Dar_es_Salaam%Asia/Baghdad%" +
            "Asia/Kuwait%Africa/Addis_Ababa%Asia/Istanbul%Africa/Djibouti%Europe/Kirov%Africa/Asmara%Africa/Asmera%Europe/Simferopol%" +
            "Indian/Antananarivo%Africa/Kampala%Indian/Mayotte%W-SU%Turkey%Europe/Istanbul%EAT%Etc/GMT-3%Indian/Comoro%Europe/Minsk&" +
            "Antarctica/McMurdo%NZ%Antarctica/South_Pole%Pacific/Auckland%NST&Africa/El_Aaiun%Africa/Casablanca&" +
            "America/Asuncion&America/Scoresbysund%Atlantic/Azores&Asia/Aqtobe%Asia/Samarkand%Indian/Kerguelen%Asia/Oral%Asia/Ashgabat%" +
            "Asia/Dushanbe%Asia/Aqtau%Asia/Ashkhabad%Asia/Tashkent%Antarctica/Mawson%Asia/Karachi%Etc/GMT-5%Asia/Yekaterinburg%" +
            "Asia/Atyrau%PLT%Indian/Maldives%Asia/Qyzylorda&America/Argentina/San_Juan%America/Cordoba%America/Sao_Paulo%" +
            "America/Argentina/Ushuaia%America/Mendoza%America/Santarem%America/Belem%America/Montevideo%America/Argentina/ComodRivadavia%" +
            "America/Jujuy%America/Fortaleza%Brazil/East%America/Argentina/La_Rioja%America/Recife%America/Buenos_Aires%Antarctica/Palmer%" +
            "America/Bahia%America/Argentina/Jujuy%America/Maceio%America/Argentina/Tucuman%America/Argentina/Cordoba%America/Paramaribo%" +
            "America/Argentina/Mendoza%AGT%America/Punta_Arenas%BET%America/Argentina/Rio_Gallegos%America/Cayenne%America/Araguaina%" +
            "Antarctica/Rothera%America/Argentina/Buenos_Aires%America/Catamarca%America/Argentina/Salta%Etc/GMT+3%Atlantic/Stanley%" +
            "America/Argentina/San_Luis%America/Rosario%America/Argentina/Catamarca&US/Pacific-New%America/Tijuana%America/Santa_Isabel%" +
            "Canada/Yukon%Canada/Pacific%PST%America/Los_Angeles%America/Whitehorse%America/Ensenada%America/Dawson%PST8PDT%" +
            "America/Vancouver%US/Pacific%Mexico/BajaNorte&Atlantic/South_Georgia%Brazil/DeNoronha%Etc/GMT+2%America/Noronha&Asia/Katmandu%" +
            "Asia/Kathmandu&AET%Australia/Sydney%Australia/Melbourne%Australia/Hobart%Australia/Victoria%Australia/Canberra%Australia/NSW%" +
            "Australia/ACT%Australia/Tasmania%Australia/Currie&Africa/Lagos%Africa/Brazzaville%Africa/Libreville%Africa/Porto-Novo%" +
            "Africa/Luanda%Africa/Douala%Africa/Niamey%Africa/Algiers%Etc/GMT-1%Africa/Malabo%Africa/Ndjamena%Africa/Tunis%Africa/Bangui%" +
            "Africa/Kinshasa&Etc/GMT+8%Pacific/Pitcairn%SystemV/PST8&Asia/Jerusalem%Asia/Tel_Aviv%Israel&America/Monterrey%America/Merida%" +
            "America/Mexico_City%America/Bahia_Banderas%Mexico/General&America/Indiana/Tell_City%America/Menominee%CST%America/Matamoros%" +
            "America/Resolute%US/Central%America/North_Dakota/New_Salem%US/Indiana-Starke%America/Chicago%America/North_Dakota/Center%" +
            "America/Winnipeg%Canada/Central%America/Rankin_Inlet%America/Indiana/Knox%America/Rainy_River%America/North_Dakota/Beulah%" +
            "CST6CDT%America/Knox_IN&Asia/Amman&Europe/Tiraspol%Europe/Chisinau&SystemV/AST4ADT&BST%Asia/Dacca%Asia/Thimbu%Asia/Omsk%Asia/Qostanay%" +
            "Asia/Almaty%Asia/Dhaka%Indian/Chagos%Asia/Kashgar%Asia/Urumqi%Antarctica/Vostok%Asia/Bishkek%Asia/Thimphu%Etc/GMT-6&Pacific/Chatham%" +
            "NZ-CHAT&Asia/Tokyo%Asia/Jayapura%Japan%JST%Pacific/Palau%ROK%Asia/Pyongyang%Asia/Yakutsk%Asia/Dili%Asia/Khandyga%Etc/GMT-9%" +
            "Asia/Chita%Asia/Seoul&Pacific/Kiritimati%Etc/GMT-14&America/Anchorage%America/Yakutat%AST%America/Sitka%" +
            "America/Metlakatla%America/Juneau%US/Alaska%America/Nome&Asia/Yangon%Indian/Cocos%Asia/Rangoon&America/Dawson_Creek%" +
            "US/Arizona%PNT%America/Hermosillo%SystemV/MST7%Etc/GMT+7%America/Fort_Nelson%America/Phoenix%MST%America/Creston&" +
            "SystemV/EST5EDT&Pacific/Port_Moresby%Asia/Vladivostok%Pacific/Saipan%Asia/Ust-Nera%Antarctica/DumontDUrville%Etc/GMT-10%" +
            "Pacific/Truk%Australia/Lindeman%Pacific/Chuuk%Australia/Brisbane%Pacific/Guam%Pacific/Yap%Australia/Queensland&" +
            "Atlantic/Cape_Verde%Etc/GMT+1&Antarctica/Troll&America/Lima%America/Bogota%EST%America/Porto_Acre%America/Guayaquil%" +
            "Brazil/Acre%America/Coral_Harbour%SystemV/EST5%America/Jamaica%America/Eirunepe%America/Cayman%America/Cancun%" +
            "America/Panama%America/Atikokan%America/Rio_Branco%Jamaica%Etc/GMT+5";

    /**
     * Filled once in the static block and only read afterwards; each entry is one '&'-separated
     * group turned into a set for constant-time contains checks.
     */
    private static final List<Set<String>> timeZoneGroupSet = new ArrayList<>(100);

    static {
        // 时区合并
        String[] groupStrArray = timeZoneGroupSetStr.split("&");
        // Each '&' piece becomes one group. An ID is added to the set once even if it is repeated
        // inside its piece.
        for (String groupStr : groupStrArray) {
            String[] ids = groupStr.split("%");
            Set<String> equalSet = new HashSet<>(16);
            for (String id : ids) {
                equalSet.add(id);
            }
            timeZoneGroupSet.add(equalSet);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The framework's binding runs first, so the view is ready before the client is asked for
        // its time zone.
        super.afterBindData(e);
        ((IMobileView) this.getView()).timeZoneLocate();
    }

    /**
     * Handles a TimeZoneLocationEvent that carries the device's zone number, such as
     * "Asia/Shanghai". It skips non-mobile clients, maps the number to an enabled zone or an
     * equivalent one, and warns when neither exists. If the user's saved mobile zone has a
     * different current offset, it shows an OK/Cancel prompt.
     */
    public void timeZoneLocate(TimeZoneLocationEvent e) {
        String num = e.getTimeZoneNum();
        // The user id is parsed before the client check, so a non-numeric id throws
        // NumberFormatException even for PC requests.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String clientType = RequestContext.get().getClient();
        if(!"mobile".equals(clientType)){
            // 判断是否不是mobile
            return;
        }
        //获取后台时区
        long nowTimestamp = System.currentTimeMillis();
        // One timestamp is shared by every offset comparison in this call, so daylight saving is
        // judged at a single instant.
        String equalNum = getOneselfOrEqualTimeZoneNum(num, nowTimestamp);
        // A blank result means no enabled zone matches the number and none has the same offset at
        // this instant. Only an informational box is shown and nothing is saved.
        if(StringUtils.isBlank(equalNum)){
            // 系统不存在该时区
            this.getView().showConfirm(ResManager.loadKDString("时区在系统中不存在，请联系管理员添加:", "MobilMultipleTimeZonePlugin_0", "bos-portal-plugin", new Object[0]) + num,
                    MessageBoxOptions.None);
            return;
        }
        // This may write to the database: a user with no record or no mobile zone gets equalNum
        // saved and is reported as same, so no prompt appears.
        boolean isSame = this.isSameMobileTimeZone(equalNum, userId, nowTimestamp);
        logger.info(String.format("MobilMultipleTimeZonePlugin timeZoneLocate method: userId: %s , num: %s,, equalNum: %s, clientType:%s, isSame:%s", userId, num, equalNum, clientType, isSame));
        //当前时区和后台时区不一致时
        StringBuilder sb = new StringBuilder("clickOk|");
        // The callback id has the form "clickOk|<zone>|<userId>", for example
        // "clickOk|Asia/Shanghai|1001". confirmCallBack splits it on '|' and reads the zone from
        // index 1 and the user id from index 2. The zone stored is equalNum, not the raw device
        // number.
        sb.append(equalNum).append('|').append(userId);
        if (!isSame) {//不一致弹出确认框
            // The prompt shows the device zone's standard offset from getGMTInfoFromNum(num),
            // while OK saves equalNum. The two can differ in name but share the current offset.
            this.getView().showConfirm(ResManager.loadKDString("检测到当前时区为", "MobilMultipleTimeZonePlugin_1", "bos-portal-plugin", new Object[0]) + getGMTInfoFromNum(num) + ResManager.loadKDString("，是否切换为该时区？", "MobilMultipleTimeZonePlugin_2", "bos-portal-plugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(sb.toString(), this));
        }
    }

    /**
     * Reads back the id built in timeZoneLocate. Any result other than "Cancel" with a well-formed
     * id saves the zone for the user embedded in the id.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String key = e.getCallBackId();
        String resultKey = e.getResultValue();
        if (key != null) {
            if ("Cancel"
                    .equals(resultKey)) {
                return;
            }
            String callBackId = e.getCallBackId();
            if (StringUtils.isBlank(callBackId)){
                return;
            }
            String[] param = callBackId.split("\\|");
            // Ids with fewer than three '|' parts are ignored rather than indexed, so a shorter
            // callback id cannot cause an ArrayIndexOutOfBoundsException.
            if (param.length < 3){
                return;
            }
            String num = param[1];
            String userIdStr = param[2];
            // A non-numeric user part throws NumberFormatException here before anything is saved.
            Long userId = Long.parseLong(userIdStr);
            //保存时区
            this.saveMobileTimeZone(num, userId);
        }
    }

    /**
     * Returns true when no comparison is possible (blank zone or null user), when the user had no
     * mobile zone and one was just saved, or when the saved zone has the same offset as equalNum
     * at nowTimestamp. For example, a saved "Asia/Hong_Kong" and a detected "Asia/Shanghai" both
     * sit at +8 hours and count as the same.
     */
    public boolean isSameMobileTimeZone(String equalNum, Long userId, long nowTimestamp){
        if (StringUtils.isBlank(equalNum)){
            return true;
        }
        if (Objects.isNull(userId)){
            // 用户ID为空,返回true
            return true;
        }
        boolean isSameMobileTimeZone = false;
        logger.info(String.format("isSameMobileTimeZone userId:%s , equalNum:%s", userId, equalNum));
        //查找userTimeZone中移动端时间
        String selectFields = "id, user, timezone, mobiletimezone";
        //构造过滤条件
        QFilter userIdFilter = new QFilter("user", "=", userId);
        QFilter[] filters = {userIdFilter};
        // The user record is read through the cache, while the zone number behind its mobile zone
        // is read uncached by getTimeZoneNum.
        DynamicObject userTimeZoneObject = BusinessDataServiceHelper.loadSingleFromCache("inte_usertimezone", selectFields, filters);
        if (Objects.isNull(userTimeZoneObject)){
            // First contact for this user: the detected zone is stored directly instead of
            // prompting.
            saveMobileTimeZone(equalNum,userId);
            return true;
        }
        DynamicObject mobileTimeZone = userTimeZoneObject.getDynamicObject("mobiletimezone");
        if (Objects.isNull(mobileTimeZone)){
            saveMobileTimeZone(equalNum,userId);
            return true;
        }
        String userMobileTimeZoneId = mobileTimeZone.getString("id");
        //根据id查找inteTimeZone中的number
        String userNum = this.getTimeZoneNum(userMobileTimeZoneId);

        // Offsets are compared rather than zone IDs, so differently named zones that agree now do
        // not trigger the prompt.
        if (judeTimeZoneIsEquals(equalNum,userNum,nowTimestamp)) {
            return true;
        }
        return isSameMobileTimeZone;
    }



    /**
     * Formats the zone's standard offset as "GMT±HH:MM", ignoring daylight saving. For example,
     * Asia/Kolkata has a raw offset of 19,800,000 ms, giving 5 hours and 30 minutes and
     * "GMT+05:30". America/St_Johns has -12,600,000 ms, giving "GMT-03:30". An unknown ID resolves
     * to GMT and yields "GMT+00:00".
     */
    public static String getGMTInfoFromNum(String num) {
        StringBuilder sb = new StringBuilder("GMT");
        TimeZone timeZone = TimeZone.getTimeZone(num);
        int rawOffset = timeZone.getRawOffset();
        int absOffset = Math.abs(rawOffset);
        // Integer division by the milliseconds in an hour leaves the whole hours; the remainder
        // divided by the milliseconds in a minute gives the minutes.
        int hour = absOffset / (1000 * 60 * 60);
        int minute = (absOffset % (1000 * 60 * 60)) / (1000 * 60);
        if (rawOffset >= 0) {
            sb.append('+');
        } else {
            sb.append('-');
        }
        sb.append(clipTime(hour)).append(':').append(clipTime(minute));
        return sb.toString();
    }

    /**
     * Left-pads a single digit to two characters and keeps only the last two digits of longer
     * values: 7 gives "07" and 123 gives "23". Callers here pass non-negative hours below 24 and
     * minutes below 60.
     */
    public static String clipTime(int val) {
        String strVal = String.valueOf(val);
        if (strVal.length() == 0) {
            return "00";
        } else if (strVal.length() == 1) {
            return "0" + strVal;
        } else if (strVal.length() >= 2) {
            return strVal.substring(strVal.length() - 2, strVal.length());
        } else {
            return strVal;
        }
    }

    /**
     * Returns num unchanged when an enabled record has that number. Otherwise it returns an
     * enabled substitute with the same offset now, or "" when none exists.
     */
    private String getOneselfOrEqualTimeZoneNum(String num, long nowTimestamp) {
        String timeZoneId = this.getTimeZone(num);
        if (StringUtils.isBlank(timeZoneId)){
            // 系统中不存在该时区，找其它时区先代替
            String targetNum = this.getEqualTimeZoneNum(num, nowTimestamp);
            if (StringUtils.isBlank(targetNum)){
                return "";
            }
            return targetNum;
        }
        return num;
    }

    /**
     * 获取相等时区
     */
    private String getEqualTimeZoneNum(String sourceNum, long nowTimestamp) {

        // TimeZone.getTimeZone falls back to GMT for IDs it does not recognise. The check below
        // uses that to spot an unknown source.
        TimeZone sourceTz = TimeZone.getTimeZone(sourceNum);

        // An unrecognised source resolves to "GMT". Unless the caller literally asked for "GMT",
        // there is nothing meaningful to match, so "" is returned.
        if (sourceTz.getID().equals("GMT") && !"GMT".equals(sourceNum)){
            return "";
        }

        int sourceTzRawOffset = sourceTz.getRawOffset();

        // The current offset includes daylight saving, while the raw offset above excludes it.
        // Candidates are sorted by raw offset but accepted only on current offset.
        int sourceTzOffset = sourceTz.getOffset(nowTimestamp);

        QFilter enableTimezone = new QFilter("enable", "=", '1');
        QFilter[] filterIntTimeZone = {enableTimezone};
        // Only enabled zones are loaded, so every candidate returned below is an enabled zone
        // number.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(INTE_TIMEZONE, filterIntTimeZone);

        // 定义两个集合，一个是与sourceNum时区校准值相等的时区集合，一个是不相等的时区集合
        Set<String> rawOffsetEqualIdSet = new HashSet<>(16);
        Set<String> rawOffsetNotEqualIdSet = new HashSet<>(128);
        Set<String> enableTimeZoneNumSet = new HashSet<>(128);
        // Each enabled number lands in exactly one of the two raw-offset sets and also in the
        // enabled set used to filter the precomputed group.
        map.forEach((key, val) -> {
            String id = val.getString(NUMBER);
            TimeZone timeZone = TimeZone.getTimeZone(id);
            if (sourceTzRawOffset == timeZone.getRawOffset()) {
                // 校准值相等
                rawOffsetEqualIdSet.add(id);
            } else {
                rawOffsetNotEqualIdSet.add(id);
            }
            enableTimeZoneNumSet.add(id);
        });

        Set<String> equalGroup = null;
        // The loop does not stop at the first hit, so if an ID were listed in several groups the
        // last such group would be searched.
        for (Set<String> set : timeZoneGroupSet) {
            if (set.contains(sourceNum)) {
                equalGroup = set;
            }
        }

        //先找组内的
        if (equalGroup != null) {
            // Group members are tried first because they share the source's offset at every
            // sampled minute. For example, a device reporting "Asia/Chongqing" with only
            // "Asia/Shanghai" enabled gets "Asia/Shanghai". Members that are not enabled are
            // skipped.
            for (String id : equalGroup) {
                if (!enableTimeZoneNumSet.contains(id)){
                    continue;
                }
                TimeZone targetTz = TimeZone.getTimeZone(id);
                int targetTzOffset = targetTz.getOffset(nowTimestamp);
                if (targetTzOffset == sourceTzOffset) {
                    return id;
                }
            }
        }

        // 在校准值相等的时区里面比较
        for (String id : rawOffsetEqualIdSet) {
            TimeZone targetTz = TimeZone.getTimeZone(id);
            int targetTzOffset = targetTz.getOffset(nowTimestamp);
            if (targetTzOffset == sourceTzOffset) {
                return id;
            }
        }

        // 在校准值不相等的时区里面比较
        for (String id : rawOffsetNotEqualIdSet) {
            TimeZone targetTz = TimeZone.getTimeZone(id);
            int targetTzOffset = targetTz.getOffset(nowTimestamp);
            if (targetTzOffset == sourceTzOffset) {
                return id;
            }
        }

        return "";
    }

    /**
     * True when both zones have the same offset, including daylight saving, at nowTimestamp.
     * TimeZone.getTimeZone returns GMT for unknown or blank IDs, so an empty userTimeNum is
     * compared as offset zero.
     */
    private boolean judeTimeZoneIsEquals(String frontNum, String userTimeNum, long nowTimestamp) {
        TimeZone frontTZ = TimeZone.getTimeZone(frontNum);
        TimeZone userTimeNumTZ = TimeZone.getTimeZone(userTimeNum);
        if (!Objects.isNull(frontTZ) && !Objects.isNull(userTimeNumTZ)){
            Integer frontTZOffset = frontTZ.getOffset(nowTimestamp);
            Integer userTimeNumTZOffset = userTimeNumTZ.getOffset(nowTimestamp);
            if (Objects.equals(frontTZOffset,userTimeNumTZOffset)){
                return true;
            }
        }
        return false;
    }

    /**
     * 根据时区ID查询时区数字的缩写
     */
    private String getTimeZoneNum(String timeZoneId) {

        // 根据时区ID查询时区数字的缩写
        String selectFieldIntTimeZone = ID_NUMBER;

        // timeZoneId must be a numeric string; anything else throws NumberFormatException.
        QFilter userIdFilterIntTimeZone = new QFilter("id", "=", Long.parseLong(timeZoneId));
        QFilter[] filterIntTimeZone = {userIdFilterIntTimeZone};

        // This is an uncached load, unlike the cached user lookup in isSameMobileTimeZone. A
        // missing record becomes "" and is then compared as GMT.
        DynamicObject mobileTimeZoneObject = BusinessDataServiceHelper.loadSingle(INTE_TIMEZONE, selectFieldIntTimeZone, filterIntTimeZone);
        if (Objects.isNull(mobileTimeZoneObject)){
            return "";
        }
        return mobileTimeZoneObject.getString(NUMBER);
    }

    /**
     * 根据时区数字的缩写查询时区ID
     */
    private String getTimeZone(String num) {

        // 根据时区数字的缩写查询已启用时区的ID
        String selectFieldIntTimeZone = ID_NUMBER;

        QFilter userIdFilterIntTimeZone = new QFilter(NUMBER, "=", num);
        QFilter enableFilterIntTimezone = new QFilter("enable", "=", '1');
        QFilter[] filterIntTimeZone = {userIdFilterIntTimeZone, enableFilterIntTimezone};

        DynamicObject mobileTimeZoneObject = BusinessDataServiceHelper.loadSingle(INTE_TIMEZONE, selectFieldIntTimeZone, filterIntTimeZone);
        if (Objects.isNull(mobileTimeZoneObject)){
            return "";
        }
        return mobileTimeZoneObject.getString("id");
    }

    /**
     * Looks up by number without the enable filter, so a disabled zone can still be found. Returns
     * null when no record matches.
     */
    private DynamicObject getTimeZoneDynamicObject(String num){
        // 根据时区数字的缩写查询时区对象
        String selectFieldIntTimeZone = ID_NUMBER;

        QFilter userIdFilterIntTimeZone = new QFilter(NUMBER, "=", num);
        QFilter[] filterIntTimeZone = {userIdFilterIntTimeZone};

        DynamicObject mobileTimeZoneObject = BusinessDataServiceHelper.loadSingle(INTE_TIMEZONE, selectFieldIntTimeZone, filterIntTimeZone);
        return mobileTimeZoneObject;
    }

    /**
     * 保存前端浏览器时区到用户移动端时区
     * @param num 时区名，例如"Asia/Shanghai", "GMT+8"
     * @param userId 用户ID
     */
    public void saveMobileTimeZone(String num, Long userId) {
        /**
         * 1、根据num查找inteTimezone中num对应的时区
         * 2、根据该时区和userId保存userTimezone
         */
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        DynamicObject timeZone = this.getTimeZoneDynamicObject(num);
        inteService.saveUserTimezone(userId, timeZone);
    }

    /**
     * 根据用户ID查找绑定的时区，pcOrMobile表示是pc或者mobile端
     */
    public String getTimeZone(String pcOrMobile, Long userId){
        String timeZoneId = "";
        //查找userTimeZone中绑定的时区
        String selectFields = "id, user, timezone, mobiletimezone";
        //构造过滤条件
        QFilter userIdFilter = new QFilter("user", "=", userId);
        QFilter[] filters = {userIdFilter};
        DynamicObject userTimeZoneObject = BusinessDataServiceHelper.loadSingleFromCache("inte_usertimezone", selectFields, filters);
        if (Objects.isNull(userTimeZoneObject)){
            return timeZoneId;
        }
        DynamicObject object = new DynamicObject();
        if (StringUtil.equals(pcOrMobile,"PC")){
            object = userTimeZoneObject.getDynamicObject("timezone");
        }else if (StringUtil.equals(pcOrMobile,"mobile")){
            object = userTimeZoneObject.getDynamicObject("mobiletimezone");
        }
        if (Objects.isNull(object)){
            return timeZoneId;
        }
        timeZoneId = object.getString("id");
        //根据id查找inteTimeZone中的number
        String selectFieldIntTimeZone = ID_NUMBER;
        // The bound zone's record id is turned back into its number with a second cached query.
        QFilter userIdFilterIntTimeZone = new QFilter("id", "=", Long.parseLong(timeZoneId));
        QFilter[] filterIntTimeZone = {userIdFilterIntTimeZone};
        DynamicObject mobileTimeZoneObject = BusinessDataServiceHelper.loadSingleFromCache(INTE_TIMEZONE, selectFieldIntTimeZone, filterIntTimeZone);
        String number = mobileTimeZoneObject.getString("number");
        return number;
    }


    /**
     * Computes groups of time zone IDs that can stand in for each other: every available Java zone
     * is sampled once a minute over two years, starting now. Two zones share a group only when
     * their offsets agree at every sample. Since that relation is transitive, each group is the
     * complete class of its first ID.
     */
    static class TimeZoneGroupTest {

        private static Map<String, TimeZone> timeZoneMap = new HashMap<>();

        private static final List<Date> dateList = new ArrayList<>();

        static {
            String[] ids = TimeZone.getAvailableIDs();
            for (String id : ids) {
                timeZoneMap.put(id, TimeZone.getTimeZone(id));
            }

            // 两年内按分钟取样
            int max = 2 * 365 * 24 * 60;
            long sec = System.currentTimeMillis() / 1000;
            for (int i = 0; i < max; i++) {
                dateList.add(new Date(1000L * (sec + i * 60)));
            }
        }

        /**
         * Visits each available ID once, skipping IDs already placed in a group, and builds a
         * group from the ID plus every zone that can replace it. The groups are then joined with
         * '%' inside a group and '&' between groups, after a localized prefix.
         */
        public static void getEqualSet() {
            List<Set<String>> timeZoneGroupSet = new ArrayList<>(100);
            //遍历所有时区
            String[] ids = TimeZone.getAvailableIDs();
            for (String id : ids) {
                if (id.equals("Pacific/Norfolk")) {
                    int i= 0;
                }
                // Skipping already-grouped IDs keeps each zone in exactly one group and avoids
                // repeating the costly comparison for every member.
                if (!hasAddEqualSet(id, timeZoneGroupSet)) {
                    Set<String> equalSet = getAllReplace(id);
                    equalSet.add(id);
                    timeZoneGroupSet.add(equalSet);
                }
            }

            StringBuilder sb = new StringBuilder(ResManager.loadKDString("合成字符串为(timeZoneGroupSetStr):", "MobilMultipleTimeZonePlugin_3", "bos-portal-plugin", new Object[0]));
            int i = 0;
            for (Set<String> strSet : timeZoneGroupSet) {
                for (String s : strSet) {
                    i++;
                    sb.append(s).append('%');
                }
                // Each group holds at least its own ID, so there is always a trailing '%' to
                // remove. The '&' after the last group is dropped once the loop ends.
                sb.deleteCharAt(sb.length() - 1);
                sb.append('&');
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        public static boolean hasAddEqualSet(String id, List<Set<String>> set) {
            for (Set<String> equalSet : set) {
                if (equalSet.contains(id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Collects every other zone whose offsets match id's at all samples; the caller adds id
         * itself afterwards.
         */
        public static Set<String> getAllReplace(String id) {
            Set<String> replaceSet = new HashSet<>();
            timeZoneMap.forEach((key, val)->{
                if (!key.equals(id) && isCanReplace(id, val)) {
                    replaceSet.add(key);
                }
            });
            return replaceSet;
        }

        /**
         * 判断时区1是否可以替代时区2
         */
        public static boolean isCanReplace(String id, TimeZone targetTz) {
            // Most pairs differ at an early sample and return quickly. Matching pairs check all
            // 1,051,200 samples, which makes a full run slow.
            TimeZone sourceTz = timeZoneMap.get(id);
            for (Date date : dateList) {
                int sourceOffset = sourceTz.getOffset(date.getTime());
                int targetOffset = targetTz.getOffset(date.getTime());
                if (sourceOffset != targetOffset) {
                    return false;
                }
            }
            return true;
        }

        public static void main(String[] args) {
            getEqualSet();
        }

    }
}
