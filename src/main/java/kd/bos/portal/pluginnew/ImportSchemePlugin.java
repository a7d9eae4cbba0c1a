/*
 * Imports home-page scheme installation packages. Upload events record each uploaded file's name
 * and temp-cache URL in the page cache under "urlarr", and the confirm button replays that list.
 * For each package, confirm opens the zip twice: first to check that it has an entry, then to
 * route every file entry, including those inside nested dm*.zip archives, through
 * getMetadataContent, which files contents by suffix into per-package maps and lists. Once a
 * package is fully scanned, each app listed in its datamodel.xml drives exeSql over every stored
 * XML script list, and exePageScheme inserts the card-config entries. Results accumulate across
 * packages and go back to the parent view, while an industry mismatch or an exception returns an
 * "ERROR" message and closes the view at once.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.MainPageSchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Form plugin that listens both to clicks on the confirm button and to upload and remove events of
 * the attachment panel, so upload must fill the page cache before confirm has anything to import.
 */
public class ImportSchemePlugin extends AbstractFormPlugin implements UploadListener {
  /**
   * Same text as the literal "urlarr" key the methods use for the page cache entry, which holds a
   * JSON array of one-key objects mapping a file name to its URL.
   */
  public static final String URLARR = "urlarr";
  /**
   * Marks schema SQL entries by substring in getMetadataContent, and in exeSql its length plus one
   * is cut from the front of a script name.
   */
  public static final String DBSCHEMA = "dbschema";
  /**
   * Marks preinstalled-data SQL entries, matched and stripped the same way as DBSCHEMA.
   */
  public static final String PREINSDATA = "preinsdata";
  private Log logger = LogFactory.getLog(ImportSchemePlugin.class);
  /**
   * Per-entry byte cap enforced by getMetadataBytes: 20971520 is 20 × 1024 × 1024, so each
   * decompressed entry may hold at most 20 MiB.
   */
  private final long LIMITSIZ = 20971520L;
  public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

  /**
   * Shown by confirm when no package produced any success, error or repeat entry; the text
   * describes the expected package layout.
   */
  private String getEmptyMsg() {
    return ResManager.loadKDString("请确认安装包格式！安装包解压后格式为：dm/应用编码.zip", "ImportSchemePlugin_0",
        BOS_PORTAL_PLUGIN, new Object[0]);
  }

  /**
   * Localized success text stored per scheme name; exeSql may append the deploy check info to it.
   */
  private String getSuccessMsg() {
    return ResManager.loadKDString("执行成功！", "ImportSchemePlugin_1", BOS_PORTAL_PLUGIN, new Object[0]);
  }

  // 解析安装包中的xml时不加载外部实体和外部DTD
  private static void disableExternalEntities(SAXReader reader) throws SAXException {
    // Every SAXReader this class creates passes through here before read; setFeature throws
    // SAXException for an unknown feature, and inside confirm that surfaces as an "ERROR" message
    // to the parent.
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  }

  @Override
  public void registerListener(EventObject e) {
    // click lowercases the control key before comparing it, so this key must stay lowercase.
    addClickListeners(new String[] {"confirm"});
    // The cast requires attachmentpanelap to be an AttachmentPanel; registering here is what makes
    // the panel call upload and remove.
    AttachmentPanel dbspanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
    dbspanel.addUploadListener(this);
  }

  /**
   * A null event or null URL array means the file service gave nothing back, so an error is shown
   * and the cache is left unchanged.
   */
  public void upload(UploadEvent event) {
    if (event == null) {
      getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确！",
          "ImportSchemePlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
      return;
    }
    Object[] urls = event.getUrls();
    if (urls == null) {
      getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确！",
          "ImportSchemePlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
      return;
    }
    // Each URL entry is expected to be a map with "name" and "url" keys; a missing key yields a
    // null name or URL in the stored object.
    for (int n = 0; n < urls.length; n++) {
      Map<?, ?> urlMsg = (Map<?, ?>) urls[n];
      String urlName = (String) urlMsg.get("name");
      String url = (String) urlMsg.get("url");
      JSONArray jsonArr = new JSONArray();
      JSONObject jsonObj = new JSONObject();
      jsonObj.put(urlName, url);
      jsonArr.add(jsonObj);
      // The cache is re-read for every URL, so several files in one event accumulate instead of
      // overwriting each other.
      JSONArray urlArr = JSONArray.parseArray(getPageCache().get("urlarr"));
      // Objects keyed by the same file name are dropped before the new one is appended, so
      // re-uploading a name replaces its URL. Example: cache [{"a.zip":"u1"}] plus upload of a.zip
      // at u2 gives [{"a.zip":"u2"}].
      if (urlArr != null && urlArr.size() > 0) {
        for (int i = 0; i < urlArr.size(); i++) {
          JSONObject urlObjCatch = (JSONObject) urlArr.get(i);
          if (urlObjCatch.containsKey(urlName)) {
            urlArr.remove(urlObjCatch);
          }
        }
        urlArr.addAll(jsonArr);
        this.getPageCache().put("urlarr", urlArr.toJSONString());
      } else {
        // No cache yet, or an empty array: the new one-element array becomes the whole list.
        this.getPageCache().put("urlarr", jsonArr.toJSONString());
      }
    }
  }

  /**
   * Only the first URL of the event is used; objects keyed by its name are dropped, and if the
   * cache holds nothing, nothing is written back.
   */
  public void remove(UploadEvent event) {
    Map<?, ?> urlMsg = (Map<?, ?>) event.getUrls()[0];
    String urlName = (String) urlMsg.get("name");
    JSONArray urlArr = JSONArray.parseArray(getPageCache().get("urlarr"));
    if (urlArr != null && urlArr.size() > 0) {
      for (int i = 0; i < urlArr.size(); i++) {
        JSONObject urlCatch = (JSONObject) urlArr.get(i);
        if (urlCatch.containsKey(urlName)) {
          urlArr.remove(urlCatch);
        }
      }
      getPageCache().put("urlarr", urlArr.toJSONString());
    }
  }

  @Override
  public void click(EventObject evt) {
    // Only "confirm" has a case; any other key falls through the switch and does nothing.
    String key = ((Control) evt.getSource()).getKey().toLowerCase();
    switch (key) {
      case "confirm":
        confirm();
        break;
    }
  }

  /**
   * Runs the import for every cached package in upload order, sharing the error, success and
   * repeat lists across packages; any early return skips the summary for all packages, including
   * ones already processed.
   */
  private void confirm() {
    // When isIgnoreSql reports true, the click does nothing and shows no message.
    if (MainPageSchemeUtil.isIgnoreSql()) {
      return;
    }
    // Passed to getMetadataContent through appSource so that the app's industry can be compared
    // with this cloud's.
    String bizCloudId = (String) getView().getFormShowParameter().getCustomParam("bizcloudid");
    JSONObject message = new JSONObject();
    List<Map<String, String>> errorList = new ArrayList<Map<String, String>>();
    List<Map<String, String>> successList = new ArrayList<Map<String, String>>();
    List<Map<String, String>> repeatSqlList = new ArrayList<Map<String, String>>();
    Map<String, List<Map<String, String>>> installMsg = new HashMap<String, List<Map<String, String>>>();
    JSONArray urlArr = JSONArray.parseArray(getPageCache().get("urlarr"));
    if (urlArr != null && urlArr.size() > 0) {
      // Each cached object normally has one key, but all of its keys are walked, each treated as a
      // separate package.
      for (int i = 0; i < urlArr.size(); i++) {
        JSONObject urlObj = (JSONObject) urlArr.get(i);
        Iterator<String> iterator = urlObj.keySet().iterator();
        while (iterator.hasNext()) {
          // These collections are recreated per package, so entries from one package are never
          // executed with another package's datamodel.
          Map<String, String> dbInfo = new HashMap<String, String>();
          Map<String, String> preInfo = new HashMap<String, String>();
          Map<String, String> cloudInfo = new HashMap<String, String>();
          Map<String, String> appInfo = new HashMap<String, String>();
          Map<String, String> pageInfo = new HashMap<String, String>();
          Map<String, String> scriptInfo = new HashMap<String, String>();
          Map<String, String> wfInfo = new HashMap<String, String>();
          Map<String, String> botpInfo = new HashMap<String, String>();
          List<String> dataModelList = new ArrayList<String>();
          List<Map<String, String>> appXMLList = new ArrayList<>();
          Map<String, InputStream> pageSchemeInfo = new HashMap<String, InputStream>();
          String urlName = iterator.next();
          String url = urlObj.getString(urlName);
          logger.info("url=" + url);
          // The URL recorded by upload is the key into the temp file cache.
          TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
          logger.info("cache=" + cache.toString());
          // The first pass only proves that the stream opens as a zip with at least one entry; a
          // ZipInputStream cannot rewind, so the second pass below opens the URL again.
          try (InputStream inputStream = cache.getInputStream(url);
              ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry zEntry = zipInputStream.getNextEntry();
            if (zEntry == null) {
              getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败！",
                  "ImportSchemePlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
              return;
            }
          } catch (NullPointerException nullPoint) {
            getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败！",
                "ImportSchemePlugin_3", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
          } catch (IOException redisExcetion) {
            getView().showErrorNotification(redisExcetion.getMessage());
            return;
          } catch (Exception e) {// 不是压缩文件，获取不到输入流，会抛出 java.util.zip.ZipException数据错误。
            getView().showErrorNotification(ResManager.loadKDString("不符合要求的文件。",
                "ImportSchemePlugin_11", BOS_PORTAL_PLUGIN, new Object[0]));
            return;
          }
          Set<String> sourceAppIds = new HashSet<String>();
          ZipEntry zipEntry = null;
          // appversion starts empty and is overwritten when an .app entry is parsed; bizcloudid
          // feeds the industry check.
          Map<String, String> appSource = new HashMap<String, String>();
          appSource.put("appversion", "");
          appSource.put("bizcloudid", bizCloudId);
          try (InputStream inStream = cache.getInputStream(url);
              ZipInputStream zipIn = new ZipInputStream(inStream);) {
            while ((zipEntry = zipIn.getNextEntry()) != null) {
              // Directory entries carry no content and are skipped.
              if (!zipEntry.isDirectory()) {
                String metaName = zipEntry.getName();
                if ("kdpkgs.xml".equals(metaName)) {
                  continue;
                }
                // 读到的内容打印到errorlist
                if ("errorInfo.txt".equals(metaName)) {
                  String content = getMetadataContext(metaName, zipIn);
                  Map<String, String> errorLog = new HashMap<String, String>();
                  errorLog.put(
                      ResManager.loadKDString("安装包存在错误日志errorInfo.txt",
                          "ImportSchemePlugin_4", BOS_PORTAL_PLUGIN, new Object[0]),
                      ResManager.loadKDString("日志详情：", "ImportSchemePlugin_5", BOS_PORTAL_PLUGIN,
                          new Object[0]) + content);
                  errorList.add(errorLog);
                }
                // The file is parsed as XML, so a malformed appInfo.xml throws and ends in the
                // catch-all below; getMetadataContent then excludes this name from its XML branch.
                if ("appInfo.xml".equals(metaName)) {
                  String content = getMetadataContext(metaName, zipIn);
                  SAXReader appInfoReader = new SAXReader();
                  disableExternalEntities(appInfoReader);
                  Document document = appInfoReader.read(new StringReader(content));
                  document.selectNodes("/AppDataModel/AppSeq/@id");
                }

                // jar*.zip and res*.zip entries are skipped without being read, so they never
                // reach the dm check or the dispatcher.
                if ((metaName.startsWith("jar") && metaName.endsWith(".zip"))
                    || (metaName.startsWith("res") && metaName.endsWith(".zip"))) {
                  continue;
                }
                // Replaces the local platform's separator with '/'; on platforms whose separator
                // is already '/', the name is unchanged.
                metaName = metaName.replace(File.separator, "/");
                // 数据模型元数据
                if (metaName.endsWith(".zip") && metaName.startsWith("dm")) {
                  // copy stream
                  byte[] ret = getMetadataBytes(metaName, zipIn);
                  try (ZipInputStream appZipIn =
                      new ZipInputStream(new ByteArrayInputStream(ret))) {
                    ZipEntry appZipEntry = null;
                    while ((appZipEntry = appZipIn.getNextEntry()) != null) {
                      if (!appZipEntry.isDirectory()) {
                        String appMetaName = appZipEntry.getName();
                        boolean flag =
                            getMetadataContent(appMetaName, appInfo, appZipIn, appSource,
                                cloudInfo, pageInfo, sourceAppIds, scriptInfo, wfInfo, botpInfo,
                                dbInfo, preInfo, dataModelList, appXMLList, pageSchemeInfo);
                        // false means getMetadataContent has already sent the ERROR to the parent
                        // and closed the view, so no summary follows.
                        if (!flag) {// 应用与云的行业不一致时，停止导入。
                          return;
                        }
                      }
                    }
                  }
                  continue;
                }

                // Every other top-level file entry is routed by suffix; entries matching no branch
                // are left unread, and getNextEntry skips their remaining bytes.
                boolean flag = getMetadataContent(metaName, appInfo, zipIn, appSource, cloudInfo,
                    pageInfo, sourceAppIds, scriptInfo, wfInfo, botpInfo, dbInfo, preInfo,
                    dataModelList, appXMLList, pageSchemeInfo);
                if (!flag) {// 应用与云的行业不一致时，停止导入。
                  return;
                }
              }
            }
            // SQL runs only after the whole package is scanned, so dbInfo, preInfo and appXMLList
            // are complete regardless of where datamodel.xml sits in the zip.
            if (dataModelList != null && dataModelList.size() > 0) {
              for (String dataModelXmlContent : dataModelList) {
                InputStream dminputStream =
                    new ByteArrayInputStream(dataModelXmlContent.getBytes(StandardCharsets.UTF_8));
                SAXReader reader = new SAXReader();
                disableExternalEntities(reader);
                reader.setEncoding("utf-8");
                Document document = reader.read(dminputStream);
                // The root's name attribute and its ver child give the cloud name and version; a
                // missing ver element throws NullPointerException, caught below.
                String cloudName = document.getRootElement().attributeValue("name");
                String version = document.getRootElement().element("ver").getText();
                // Insertion order keeps apps in datamodel order, and a repeated key replaces the
                // earlier pkname and path.
                LinkedHashMap<String, String[]> sqlXmlMap = new LinkedHashMap<String, String[]>();
                List<Element> Elements = document.getRootElement().element("app").elements();
                for (Element element : Elements) {
                  String name = element.attributeValue("name");
                  String appname = cloudName + '-' + name;
                  // Example: cloud "cosmic" and app "portal" give "cosmic-portal", 13 characters,
                  // so the key becomes just "portal".
                  if (appname.length() > 10) {
                    appname = name;// 可能会重复导致数据覆盖。
                  }
                  String pkname = element.attributeValue("pkname");
                  String subPath = element.attributeValue("path");
                  // Builds datamodel/<ver>/<path>/<name>.xml using the platform separator between
                  // parts.
                  String path = String.format("%s%s%s%s%s%s%s.xml", "datamodel",
                      File.separatorChar, version, File.separatorChar, subPath, File.separatorChar,
                      name);
                  sqlXmlMap.put(appname, new String[] {pkname, path});
                }
                // Every app runs every stored script list with its own name and pkname; exeSql
                // removes the SQL files it runs from dbInfo and preInfo, so a file is executed
                // only for the first app whose pass matches it.
                for (Map.Entry<String, String[]> entry : sqlXmlMap.entrySet()) {
                  String pkname = entry.getValue()[0];
                  if (appXMLList != null && appXMLList.size() > 0) {
                    for (Map<String, String> appXmlMap : appXMLList) {
                      for (Map.Entry<String, String> entryAppXml : appXmlMap.entrySet()) {
                        String value = appXmlMap.get(entryAppXml.getKey());
                        InputStream is = new ByteArrayInputStream(value.getBytes());
                        SAXReader xmlReader = new SAXReader();
                        disableExternalEntities(xmlReader);
                        xmlReader.setEncoding("utf-8");
                        Document xmlDoc = xmlReader.read(is);
                        // Each child of the script XML's root is one script reference whose text
                        // names a SQL file.
                        List<Element> sqlElements = xmlDoc.getRootElement().elements();
                        if (sqlElements != null && sqlElements.size() > 0) {
                          // Schema scripts run before preinstalled-data scripts for the same
                          // script list.
                          exeSql(sqlElements, dbInfo, version, entry.getKey(), pkname, successList,
                              errorList, repeatSqlList, urlName);
                          exeSql(sqlElements, preInfo, version, entry.getKey(), pkname, successList,
                              errorList, repeatSqlList, urlName);
                        }
                      }
                    }
                  }
                }
              }
            }
            // Card-config page schemes are inserted after all SQL of the package.
            if (!pageSchemeInfo.isEmpty()) {
              exePageScheme(pageSchemeInfo, successList, errorList);
            }
          } catch (NullPointerException e) {
            message.put("ERROR",
                ResManager.loadKDString("导入失败，存在值为空的对象！", "ImportSchemePlugin_6",
                    BOS_PORTAL_PLUGIN, new Object[0]));
            this.getView().returnDataToParent(message);
            this.getView().close();
            return;
          } catch (Exception e) {
            message.put("ERROR", e.getMessage());
            this.getView().returnDataToParent(message);
            this.getView().close();
            return;
          }
        }
      }

      // Only non-empty lists are put into installMsg, so the parent sees only the keys that
      // occurred.
      if (errorList != null && errorList.size() > 0) {
        installMsg.put("errorlist", errorList);
      }
      if (successList != null && successList.size() > 0) {
        installMsg.put("successlist", successList);
      }
      if (repeatSqlList != null && repeatSqlList.size() > 0) {
        installMsg.put("repeatsqllist", repeatSqlList);
      }
      // Nothing recorded at all: the view stays open with a tip about the expected package layout.
      if (errorList.isEmpty() && successList.isEmpty() && repeatSqlList.isEmpty()) {
        getView().showTipNotification(getEmptyMsg());
        return;
      }
      if (installMsg != null && installMsg.size() > 0) {
        message.put("installmsg", installMsg);
      }
      // The parent receives {"installmsg": {...}} holding the lists keyed errorlist, successlist
      // and repeatsqllist.
      this.getView().returnDataToParent(message);
      this.getView().close();
    } else {
      getView().showTipNotification(ResManager.loadKDString("请先上传首页方案文件。",
          "ImportSchemePlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
    }

  }



  /**
   * Each buffered card-config stream is inserted via PreInsDataScriptWriter and closed by
   * try-with-resources. Outcomes are recorded per scheme name; map equality stops an identical
   * name-and-message pair from being listed twice.
   */
  private void exePageScheme(Map<String, InputStream> pageSchemeInfo,
      List<Map<String, String>> successList, List<Map<String, String>> errorList) {
    PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
    for (Map.Entry<String, InputStream> entry : pageSchemeInfo.entrySet()) {
      String pageSchemeName = entry.getKey();
      Map<String, String> successInfo = new HashMap<String, String>();
      Map<String, String> errorInfo = new HashMap<String, String>();
      try (InputStream pageSchemeStream = entry.getValue()) {
        preInsDataScriptWriter.insertPreInsData(pageSchemeStream);
        successInfo.put(pageSchemeName, getSuccessMsg());
        if (!successList.contains(successInfo)) {
          successList.add(successInfo);
        }
      } catch (Exception e) {
        errorInfo.put(pageSchemeName, e.getMessage());
        if (!errorList.contains(errorInfo)) {
          errorList.add(errorInfo);
        }
      }
    }
  }

  /**
   * 1.选择排除文件 2.获取文件解压后的内容
   * 
   * @throws IOException
   */
  public boolean getMetadataContent(String metaName, Map<String, String> appInfo,
      ZipInputStream zipIn, Map<String, String> appSource, Map<String, String> cloudInfo,
      Map<String, String> pageInfo, Set<String> sourceAppIds, Map<String, String> scriptInfo,
      Map<String, String> wfInfo, Map<String, String> botpInfo, Map<String, String> dbInfo,
      Map<String, String> preInfo, List<String> dataModelList, List<Map<String, String>> appXMLList,
      Map<String, InputStream> pageSchemeInfo) throws IOException {
    // Used only to report an industry mismatch to the parent view.
    JSONObject message = new JSONObject();
    // Branches are tested in order and the first suffix match wins; suffixes are compared without
    // a dot, so a name is routed by its last characters alone.
    if (metaName.endsWith("app") || metaName.endsWith("appx")) {
      String content = getMetadataContext(metaName, zipIn);
      appInfo.put(metaName, content);
      if (metaName.endsWith("app")) {
        // The first design meta of a .app is taken as the app; its number gives the version stored
        // in appSource.
        DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployAppMetadata deployNew =
            (DeployAppMetadata) serializer.deserializeFromString(content, null);
        DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
        appSource.put("appversion",
            DevportalUtil.getAppVerion(((DesignAppMeta) designAppMeta).getNumber()));
        String bizCloudId = appSource.get("bizcloudid");
        // 判断行业是否一致，不一致则提示。
        if (designAppMeta.getIndustryId() != null) {
          long bizAppIndustry = designAppMeta.getIndustryId();
          // The cloud is loaded from cache by the id passed from the form parameter.
          DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
              "bos_devportal_bizcloud", "industry");
          long cloudIndustry = cloudObject.getLong("industry_id");
          if (cloudIndustry != 0 && bizAppIndustry != 0 && bizAppIndustry != cloudIndustry) {
            message.put("ERROR",
                ResManager.loadKDString("当前应用的行业与云的行业不一致！", "ImportSchemePlugin_7",
                    BOS_PORTAL_PLUGIN, new Object[0]));
            this.getView().returnDataToParent(message);
            this.getView().close();
            return false;
          }
        }
      }
    } else if (metaName.endsWith("cld") || metaName.endsWith("cldx")) {
      String content = getMetadataContext(metaName, zipIn);
      cloudInfo.put(metaName, content);
    } else if (metaName.endsWith("dym") || metaName.endsWith("dymx")) {
      String content = getMetadataContext(metaName, zipIn);
      pageInfo.put(metaName, content);
      // Only .dym, not .dymx, is deserialized to collect the owning app id.
      if (metaName.endsWith("dym")) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployMetadata deployNew =
            (DeployMetadata) serializer.deserializeFromString(content, null);
        String bizAppId = deployNew.getBizappId();
        sourceAppIds.add(bizAppId);
      }
    } else if (metaName.endsWith("ks")) {
      String content = getMetadataContext(metaName, zipIn);
      scriptInfo.put(metaName, content);
      DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
      serializer.setColloctionIgnorePKValue(true);
      DeployScript deployNew = (DeployScript) serializer.deserializeFromString(content, null);
      List<DynamicObject> designDatas = deployNew.getScripts();
      for (DynamicObject dyn : designDatas) {
        String bizAppId = dyn.getString("bizappid");
        sourceAppIds.add(bizAppId);
      }
    } else if (metaName.endsWith("process")) {// 流程元数据
      String content = getMetadataContext(metaName, zipIn);
      wfInfo.put(metaName, content);
    } else if (metaName.endsWith("cr") || metaName.endsWith("crx") || metaName.endsWith("wb")
        || metaName.endsWith("wbx")) {
      String content = getMetadataContext(metaName, zipIn);
      botpInfo.put(metaName, content);
      // All four rule kinds are deserialized, but only .cr and .wb are cast to a design rule to
      // read the app id.
      DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
      serializer.setColloctionIgnorePKValue(true);
      DeployMetadata deployNew =
          (DeployMetadata) serializer.deserializeFromString(content, null);
      if (metaName.endsWith("cr")) {
        DesignConvertRuleMeta designConvertRuleMeta =
            (DesignConvertRuleMeta) deployNew.getDesignMetas().get(0);
        String bizAppId = designConvertRuleMeta.getBizappId();
        sourceAppIds.add(bizAppId);
      } else if (metaName.endsWith("wb")) {
        DesignWriteBackRuleMeta designWriteBackRuleMeta =
            (DesignWriteBackRuleMeta) deployNew.getDesignMetas().get(0);
        String bizAppId = designWriteBackRuleMeta.getBizappId();
        sourceAppIds.add(bizAppId);
      }
    } else if (metaName.indexOf(DBSCHEMA) != -1 && metaName.endsWith("sql")) {
      String content = getMetadataContext(metaName, zipIn);
      dbInfo.put(metaName, content);
    } else if (metaName.indexOf(PREINSDATA) != -1 && metaName.endsWith("sql")) {
      String content = getMetadataContext(metaName, zipIn);
      preInfo.put(metaName, content);
    } else if (metaName.endsWith(".xml") && !metaName.contains("t_bas_cardconfig")
        && !metaName.equals("appInfo.xml")) {
      if (metaName.endsWith("datamodel.xml")) {
        String content = getMetadataContext(metaName, zipIn);
        dataModelList.add(content);
      } else {// 先存起来，后续执行sql时遍历。
        Map<String, String> appXmlMap = new HashMap<>();
        String content = getMetadataContext(metaName, zipIn);
        appXmlMap.put(metaName, content);
        appXMLList.add(appXmlMap);
      }
    } else if (metaName.contains("t_bas_cardconfig") && metaName.endsWith(".xml")) {
      // The name is the text after the first "xml" plus one character. Example:
      // "abc/xml/t_bas_cardconfig.xml" has "xml" at index 4, so the name is
      // "t_bas_cardconfig.xml".
      int xmlIndex = metaName.indexOf("xml");
      String pageSchemeName = metaName.substring(xmlIndex + 4, metaName.length());
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int readLength = 0;
      byte[] buf = new byte[8192];
      while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
        bos.write(buf, 0, readLength);
      }
      // The bytes are buffered because the zip stream moves on to the next entry; exePageScheme
      // consumes the stream later, and a repeated name replaces the earlier stream.
      byte[] ret = bos.toByteArray();
      InputStream pageSchemeStream = new ByteArrayInputStream(ret);
      pageSchemeInfo.put(pageSchemeName, pageSchemeStream);
    }
    // Reached for every entry, matched or not, except an industry mismatch.
    return true;
  }

  /**
   * 从文件中读取安装包内容
   */
  private String getMetadataContext(String metaName, ZipInputStream zipIn) throws IOException {
    // Decodes the capped bytes as UTF-8; a leading BOM stays in the string, and readerSql strips
    // it from the first line.
    return new String(getMetadataBytes(metaName, zipIn), "UTF-8");
  }

  /**
   * Reads the current entry, up to LIMITSIZ bytes; a longer entry throws.
   */
  private byte[] getMetadataBytes(String metaName, ZipInputStream zipIn) throws IOException {
    // ZipInputStream.read returns -1 at the end of the current entry, so only that entry is read.
    // The size check runs before writing; a chunk that takes the total to 20971521 throws instead
    // of being kept.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    int readLength = 0;
    long len = 0;
    byte[] buf = new byte[8192];
    while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
      len = len + readLength;
      if (len > LIMITSIZ) {
        throw new IOException("Zip entry exceeds size limit: " + metaName);
      }
      bos.write(buf, 0, readLength);
    }
    return bos.toByteArray();
  }

  /**
   * Splits a script into statements. Comment lines are skipped, and each kept line is appended
   * with a space on each side; a statement ends at a line whose trimmed text ends with the
   * separator. Example with ";": "INSERT INTO t" then "VALUES (1);" give " INSERT INTO t  VALUES
   * (1); ".
   */
  private List<String> readerSql(BufferedReader br, String separator) throws IOException {
    List<String> sqlList = new ArrayList<>();
    String line = null;
    boolean isFirstLine = true;
    StringBuilder sb = new StringBuilder();
    boolean commentLine = false;
    while ((line = br.readLine()) != null) {
      if (line.length() > 0) {
        // Only the first line can carry the BOM; isFirstLine is cleared only when one is found.
        if (isFirstLine && line.charAt(0) == 0xfeff) {
          line = line.substring(1);// 去掉UTF-8文本的BOM头
          isFirstLine = false;
        }
        String temp = line.trim();
        if (commentLine) {
          if (temp.endsWith("*/")) {
            commentLine = false;
          }
          continue;
        }
        if (temp.startsWith("/*")) {
          if (!temp.endsWith("*/")) {
            commentLine = true;
          }
          continue;
        }
        if (temp.startsWith("--")) {
          continue;
        }

        // 以 GO 作为指令结束，遇到 GO 时，执行 sql 语句
        if ((temp.endsWith(separator) && separator.equals("GO")) || StringUtils.isEmpty(temp)) {

        } else {
          sb.append(" ").append(line).append(" ");
        }

        // With "GO" as separator, the GO line itself is never appended, but it still closes the
        // statement; with ";", the separator stays in the statement text.
        if (temp.endsWith(separator)) {
          String curSql = sb.toString();
          // For qing card inserts, the JSON between the first '{ and the last }' is sent to the
          // service and replaced in place; the indices match sb because curSql is its copy.
          // Example: in "'{"a":1}'" the substring runs from { to } inclusive.
          if (curSql.contains("INSERT INTO t_bas_cardconfig")
              && curSql.contains("'bos_card_qing'")) {
            int startIndex = curSql.indexOf("'{");
            int endIndex = curSql.lastIndexOf("}'");
            String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
           String resultStr = invokeBOSService(configJsonStr);
           sb.replace(startIndex + 1, endIndex + 1, resultStr);
          }
          sqlList.add(sb.toString());
          sb = new StringBuilder();
        }
      }
    }

    return sqlList;
  }


  /**
   * Remote call to the qing QingService method switchHomepageCardPathToId; its result is cast to
   * String and spliced into the statement.
   */
  private String invokeBOSService(String configJsonStr) {
    return (String)DispatchServiceHelper.invokeBOSService("qing", "QingService",
        "switchHomepageCardPathToId", new Object[] {configJsonStr});
  }

  private void exeSql(List<Element> sqlElements, Map<String, String> sqlInfo, String version,
      String appName, String pkname, List<Map<String, String>> successList,
      List<Map<String, String>> errorList, List<Map<String, String>> repeatSqlList,
      String schemeName) throws IOException {
    // Collects matched SQL entry names so they can be removed from sqlInfo once the element loop
    // ends.
    List<String> executedSqlList = new ArrayList<String>();
    for (Element element : sqlElements) {
      String type = element.attributeValue("Type");
      String separator = element.attributeValue("Separator");
      // Separator defaults to ";" and ErrorLevel to "", and both go into the deploy parameters.
      if (separator == null) {
        separator = ";";
      }
      String errorLevel = element.attributeValue("ErrorLevel");
      if (errorLevel == null) {
        errorLevel = "";
      }
      String dbKey = element.attributeValue("dbkey");
      String plugin = element.attributeValue("Plugin");
      String sql = element.getText();// tablename/dbschema.首页方案-自定义动态表.sql。
      for (Map.Entry<String, String> entry : sqlInfo.entrySet()) {
        // An entry matches when its full path contains the element text, so one script name can
        // match several stored files.
        if (entry.getKey().contains(sql)) {
          executedSqlList.add(entry.getKey());
          Map<String, String> successData = new HashMap<String, String>();
          Map<String, String> errorData = new HashMap<String, String>();
          Map<String, String> repeatData = new HashMap<String, String>();
          String sqlContext = sqlInfo.get(entry.getKey());

          Map<String, Object> params = new HashMap<String, Object>();
          params.put("type", type);
          params.put("dbkey", dbKey);
          params.put("el", errorLevel);
          // 名称为dbschema.首页方案-自定义动态表.sql取第二个值
          sql = element.getText();
          // Example: "dbschema.x.sql" drops 8 + 1 characters, giving "x.sql"; the preinsdata case
          // tests the entry key, not the text, and drops 10 + 1.
          if (sql.contains(DBSCHEMA)) {
            sql = sql.substring(DBSCHEMA.length() + 1);
          } else if (entry.getKey().contains(PREINSDATA)) {
            sql = sql.substring(PREINSDATA.length() + 1);
          }

          params.put("ksqlname", sql);
          params.put("version", version);
          params.put("appname", appName);
          params.put("pkname", pkname);
          if (StringUtils.isNotBlank(plugin)) {
            params.put("plugin", plugin);
          }
          // Starts empty so the variable is defined even if splitting fails.
          List<String> sqlList = Collections.emptyList();
          Map<String, Object> exexMap = new HashMap<String, Object>();
          try (BufferedReader br = new BufferedReader(
              new InputStreamReader(
                  new ByteArrayInputStream(sqlContext.getBytes(StandardCharsets.UTF_8)), "UTF-8"));) {
            // sqlList存放每一条执行语句
            sqlList = readerSql(br, separator);
            // DeployService gets the parameters and the statement list and answers with a map
            // holding success, errorinfo and checkinfo.
            exexMap = ServiceFactory.getService(DeployService.class).deploySql(params, sqlList);
            // 执行成功
            if ((Boolean) exexMap.get("success")) {
              String errorInfo = (String) exexMap.get("errorinfo");
              String checkInfo = (String) exexMap.get("checkinfo");
              // 执行成功,error和check info都为空。
              if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
                successData.put(schemeName, getSuccessMsg());
                if (!successList.contains(successData)) {
                  successList.add(successData);
                }
              } else {
                if (StringUtils.isNotBlank(checkInfo)) {
                  // 重复执行
                  if(checkInfo.contains(ResManager.loadKDString("已被执行过", "ImportSchemePlugin_8", BOS_PORTAL_PLUGIN, new Object[0]))) {
                    repeatData.put(schemeName,
                        ResManager.loadKDString("重复执行！", "ImportSchemePlugin_9", BOS_PORTAL_PLUGIN, new Object[0])
                        + checkInfo);
                    if (!repeatSqlList.contains(repeatData)) {
                      repeatSqlList.add(repeatData);
                    }
                  } else {
                    successData.put(schemeName, getSuccessMsg() + checkInfo);
                    if (!successList.contains(successData)) {
                      successList.add(successData);
                    }
                  }
                  
                }
              }
            } else {
              // On failure, the whole result map, serialized as JSON, follows the failure text.
              String resString = JSON.toJSONString(exexMap);
              errorData.put(schemeName,
                  ResManager.loadKDString("执行失败！", "ImportSchemePlugin_10", BOS_PORTAL_PLUGIN, new Object[0])
                      + resString);
              if (!errorList.contains(errorData)) {
                errorList.add(errorData);
              }
            }
          } catch (Exception ex) {
            // Here the error is keyed by the SQL entry path, not the scheme name, and carries the
            // result map if the deploy returned one, otherwise the exception message.
            logger.error(ex.getMessage());
            String errorInfo = "";
            if (exexMap == null || exexMap.isEmpty()) {
              errorInfo = ex.getMessage();
            } else {
              errorInfo = JSON.toJSONString(exexMap);
            }
            errorData.put(entry.getKey(),
                ResManager.loadKDString("执行失败！", "ImportSchemePlugin_10", BOS_PORTAL_PLUGIN,
                    new Object[0]) + errorInfo);// 需要拼前缀。
            if (!errorList.contains(errorData)) {
              errorList.add(errorData);
            }
          }
        }
      }
    }
    // Removes the matched files from the caller's map after the loop, never while iterating it, so
    // later calls with the same dbInfo or preInfo skip them.
    if (sqlInfo != null && sqlInfo.size() > 0) {
      Iterator<String> executedSqlIter = executedSqlList.iterator();
      while (executedSqlIter.hasNext()) {
        String executedSql = executedSqlIter.next();
        sqlInfo.remove(executedSql);
      }
    }
  }
}
