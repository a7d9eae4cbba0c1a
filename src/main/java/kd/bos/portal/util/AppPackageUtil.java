/*
 * Builds the on-disk layout of an application deployment package: SQL scripts, copied jar and
 * static files, unpacked custom control resources, page-scheme scripts with their XML data, and
 * the XML descriptors (per-app script list, datamodel.xml, kdpkgs.xml), and it zips each
 * data-model folder into a dm subfolder. Form plugins pass in rows read from an IDataModel, which
 * getJarAndStaticResource and putSqlIntoApp sort into JSON arrays. Those arrays, together with the
 * script names and XML flag that exportPageScheme returns, drive createAppXML. createKdpkgsXML
 * takes the MD5 values of the zipped pieces, so it comes after zipping, and it also records
 * product and app versions in the basedata database. The XML writers share getTransformerHandler
 * and the two element helpers, which emit SAX events with hand-built newline-and-space
 * indentation.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.DBVersion;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.portal.model.PortalSchemeFile;
import kd.bos.servicehelper.ControlSchemaServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Every member is static. The class keeps no per-call state, only the shared logger and string
 * constants, so its methods talk to each other only through the paths, lists, maps and JSON arrays
 * that callers pass between them.
 */
public class AppPackageUtil {

    public static final String UTF_8 = "UTF-8";
    public static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Format for logging the boolean returned by File.createNewFile; for example, true becomes
     * createNewFileFlag:true.
     */
    public static final String CREATE_NEW_FILE_FLAG_S = "createNewFileFlag:%s";
    /**
     * A newline followed by four spaces, used as indentation text between SAX elements. The
     * writers also build eight- and twelve-space variants for deeper levels. Passing length 1 to
     * characters emits only the leading newline.
     */
    public static final String FOUR = "\n    ";
    public static final String STRING = "string";
    public static final String SEPARATOR = "Separator";
    public static final String DBKEY = "dbkey";
    /**
     * Element name of each script entry that createAppXML writes; the element's text is the
     * script's path relative to the app folder.
     */
    public static final String SQL_SCRIPT = "SqlScript";
    /**
     * Prefix of the product number. With ISV id abc the number is cosmic_cus_abc, and that value
     * goes both into T_META_PKPRODUCTVERSION and into the product element of kdpkgs.xml.
     */
    public static final String COSMIC_CUS = "cosmic_cus_";
    /**
     * Element name of each downloadable piece (dm zip, jar, static or custom resource) listed in
     * kdpkgs.xml.
     */
    public static final String KDPKG = "kdpkg";
    public static final String SOURCE_PATH = "sourcePath";
    public static final String STATIC_RESOURCE = "staticResource";
    public static final String STR = ";\t\n";
    /**
     * Message format used when a preinstall-script builder call fails in exportAppPageScheme; the
     * %s receives the underlying exception message.
     */
    public static final String KSQLEXP_PLUGIN_ERROR_S = "KSQLExpPlugin error:%s.";
    private static Log logger = LogFactory.getLog(AppPackageUtil.class);

    private static final String SOURCE_NAME = "name";
    private static final String SOURCE_ID = "id";
    private static final String SOURCE_NUMBER = "number";
    /**
     * Ids of the eight fixed top-level tree nodes that getFirNodes builds. Each id is paired with
     * a number key such as appnum.
     */
    private static final String APP_ID = "appmeta#firmenu";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String APP_NUM = "appnum";
    private static final String PAGE_ID = "pagemeta#firmenu";
    private static final String PAGE_NUM = "pagenum";
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    private static final String SCRIPT_NUM = "scriptnum";
    private static final String BILLTYPE_ID = "billtypemeta#firmenu";
    private static final String BILLTYPE_NUM = "billtypenum";
    private static final String CODERULE_ID = "coderulemeta#firmenu";
    private static final String CODERULE_NUM = "coderulenum";
    private static final String CLOUD_ID = "cloudmeta#firmenu";
    private static final String CLOUD_NUM = "cloudnum";
    private static final String SCHEMA_ID = "schemameta#firmenu";
    private static final String SCHEMA_NUM = "schemanum";
    private static final String WORKBENCH_ID = "workbench#firmenu";
    private static final String WORKBENCH_NUM = "workbenchnum";

    /**
     * JSON keys of a resource or script entry: urlname holds the file name and url holds the
     * temp-cache or attachment location that is later read from.
     */
    private static final String URL_NAME = "urlname";
    private static final String URL = "url";

    /**
     * databasetype carries the script's database type into the Type attribute of createAppXML;
     * bizappid is the form parameter that createKdpkgsXML reads the app id from.
     */
    private static final String DATABASE = "databasetype";
    private static final String BIZAPPID = "bizappid";

    private static final String DATAMODEL = "datamodel";

    private static final String PREINSDATA = "preinsdata";

    /**
     * Each of these getters loads a localized label from the bos-portal-plugin resources under
     * keys AppPackageUtil_0 to AppPackageUtil_8. They are called on every use, so the label
     * follows the current language; the label comparisons in getJarAndStaticResource and
     * putSqlIntoApp rely on the same lookup.
     */
    private static String getAppName() {
        return ResManager.loadKDString("应用信息(包括菜单、功能分组)", "AppPackageUtil_0", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getPageName() {
        return ResManager.loadKDString("页面", "AppPackageUtil_1", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getScriptName() {
        return ResManager.loadKDString("脚本", "AppPackageUtil_2", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getBilltypeName() {
        return ResManager.loadKDString("单据类型", "AppPackageUtil_3", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getCoderuleName() {
        return ResManager.loadKDString("编码规则", "AppPackageUtil_4", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getCloudName() {
        return ResManager.loadKDString("业务云", "AppPackageUtil_5", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getSchemaName() {
        return ResManager.loadKDString("自定义控件方案", "AppPackageUtil_6", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getWorkbenchName() {
        return ResManager.loadKDString("应用工作台", "AppPackageUtil_7", BOS_PORTAL_PLUGIN, new Object[0]);
    }

    private static String getProductName() {
        return ResManager.loadKDString("金蝶云苍穹(二开)", "AppPackageUtil_8", BOS_PORTAL_PLUGIN, new Object[0]);
    }

	public static void zipDMFile(String zipPath, String appPackageName) {
		JSONArray files = new JSONArray();
		// The source folder is added to the list only if it already exists, so a missing folder
		// contributes nothing to the zip.
		File file = new File(SecurityUtils.normalize(zipPath));
		if (file.exists()) {
			files.add(zipPath);
		}
		String checkzipPath = DevportalUtil.checkFilePath(zipPath);
		logger.info("|zipDMFile.zipPath + File.separator:"+checkzipPath + File.separator + "dm");
		// The dm subfolder sits under the checked package path and is created on demand, so
		// zipping works on a fresh folder.
		File dmFile = new File(SecurityUtils.normalize(checkzipPath + File.separator + "dm"));
		if (!dmFile.exists()) {
			dmFile.mkdirs();
		}
		logger.info("|zipPath + File.separator + dm + File.separator + appPackageName + .zip"+zipPath + File.separator + "dm" + File.separator
				+ appPackageName + ".zip");
		// The zip is named <appPackageName>.zip inside dm; createKdpkgsXML describes these zips
		// with name pkgName + ".zip" and sourcePath dm/, so the two names must keep matching.
		File zipFile = new File(SecurityUtils.normalize(checkzipPath + File.separator + "dm" + File.separator + appPackageName + ".zip"));
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))){
			DevportalUtil.zipFile(files, out, "");
		} catch (IOException e) {
			// IO failures are rethrown unchecked, so the caller's export stops instead of going on
			// with a broken zip.
			throw new RuntimeException(e);
		}
	}

    /**
     * Writes the insert script that ControlSchemaServiceHelper builds for one custom control
     * schema to <appPath>/preinsdata/<schemaId>.sql, creating the preinsdata folder if needed.
     */
    public static void exportCustomSchemaSql(String schemaId, String appPath) {
        String insertSql = ControlSchemaServiceHelper.getInsertSql(schemaId);
        String prePath = appPath + File.separator + "preinsdata";
        String schemaFilePath = prePath + File.separator + schemaId + ".sql";
        String checkPrePath = DevportalUtil.checkFilePath(prePath);
        String checschemaFilePath = DevportalUtil.checkFilePath(schemaFilePath);
        logger.info("|exportCustomSchemaSql.prePath:" + prePath);
        File preFile = new File(SecurityUtils.normalize(checkPrePath));
        if (!preFile.exists()) {
            preFile.mkdirs();
        }
        logger.info("|exportCustomSchemaSql.schemaFilePath:" + schemaFilePath);
        File schemaFile = new File(SecurityUtils.normalize(checschemaFilePath));
        // An existing file is left untouched, so the script is written only the first time a
        // schema is exported into this folder.
        if (!schemaFile.exists()) {
            OutputStreamWriter outputSteramWriter = null;
            FileOutputStream fileOutputStream = null;
            try {
                boolean createNewFileFlag = schemaFile.createNewFile();
                logger.info(String.format(CREATE_NEW_FILE_FLAG_S + " ", createNewFileFlag));
                fileOutputStream = new FileOutputStream(schemaFile);
                outputSteramWriter = new OutputStreamWriter(fileOutputStream, UTF_8);
                outputSteramWriter.write(insertSql);
            } catch (IOException e) {
                // A write failure becomes a KDBizException carrying only the message. The finally
                // block closes the writer and then the stream, and it logs close failures without
                // throwing, so they cannot hide the first error.
                throw new KDBizException(e.getMessage());
            } finally {
                if (outputSteramWriter != null) {
                    try {
                        outputSteramWriter.close();
                    } catch (Exception exception) {
                        logger.error(exception.getMessage());
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception exception) {
                        logger.error(exception.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Writes a code rule or bill type script, one content line per file line. Any other object
     * leaves the name empty and the list empty, so the result is an empty file named .sql under
     * preinsdata.
     */
    public static void exportSource(String appPath, Object objectFile) {
        String fileName = "";
        List<String> dataList = Collections.emptyList();
        if (objectFile instanceof CoderuleFile) {
            fileName = ((CoderuleFile) objectFile).getFileName();
            dataList = ((CoderuleFile) objectFile).getFileContent();
        } else if (objectFile instanceof BillTypeFile) {
            fileName = ((BillTypeFile) objectFile).getFileName();
            dataList = ((BillTypeFile) objectFile).getFileContent();
        }
        // The path is /preinsdata/<fileName>.sql; for example, fileName coderule_x gives
        // /preinsdata/coderule_x.sql before checkFilePath and normalize.
        String filePath = File.separator + "preinsdata" + File.separator + fileName + ".sql";
        logger.info("|exportSource.filePath:" + filePath);
        String checkFilePath = DevportalUtil.checkFilePath(filePath);
        File file = new File(SecurityUtils.normalize(checkFilePath));
        File coderuleAboveFile = file.getParentFile();
        if (!coderuleAboveFile.exists()) {
            coderuleAboveFile.mkdirs();
        }
        // An existing file is kept as is, so repeated exports of the same name do not append
        // duplicates.
        if (!file.exists()) {
            OutputStreamWriter writer = null;
            FileOutputStream fileOutputStream = null;
            try {
                boolean createNewFileFlag = file.createNewFile();
                logger.info(String.format(CREATE_NEW_FILE_FLAG_S + " ", createNewFileFlag));
                fileOutputStream = new FileOutputStream(file);
                writer = new OutputStreamWriter(fileOutputStream, UTF_8);
                // Each line gets the platform line separator, so the script's line endings follow
                // the server's OS.
                for (String s : dataList) {
                    writer.write(s + System.lineSeparator());
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ioException) {
                        AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "exportCodeRuleSource", ioException.getMessage());
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception exception) {
                        logger.error(exception.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Replaces whatever is at packagePath with the error text encoded as UTF-8. Delete then
     * createNewFile guarantees a fresh file, and failures only go to the app log under
     * bos_devportal_bizapp.
     */
    public static void createLogInfo(String zipPath, String detailErrorInfo, String packagePath) {
        File packageFile = new File(SecurityUtils.normalize(packagePath));
        FileOutputStream fos = null;
        try {
            if (packageFile.exists()) {
                boolean deleteFlag = packageFile.delete();
                logger.info(String.format("deleteFlag:%s", deleteFlag));
            }
            boolean createNewFileFlag = packageFile.createNewFile();
            logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
            fos = new FileOutputStream(packageFile);
            fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                    AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
                }
            }
        }
    }

    /**
     * Writes an AppDataModel document listing the apps in install order. Each number gets an
     * AppSeq element whose seq counts up from 1 in list order; for example, [a, b] gives id=a
     * seq=1 and id=b seq=2. A repeated number gets its own element with its own seq.
     */
    public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) {
        File appInfoFile = new File(SecurityUtils.normalize(packagePath));
        OutputFormat format = OutputFormat.createPrettyPrint();
        FileOutputStream fileOutputStream = null;
        try {
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("AppDataModel");
            int i = 1;
            for (String appNumber : appNumbers) {
                root.addElement("AppSeq").addAttribute("id", appNumber).addAttribute("seq", String.valueOf(i));
                i += 1;
            }
            // FileOutputStream creates the file if absent and truncates an existing one, so
            // earlier contents are replaced.
            fileOutputStream = new FileOutputStream(appInfoFile);
            XMLWriter writer = new XMLWriter(fileOutputStream, format);
            writer.write(document);
            // Closing the dom4j writer flushes the pretty-printed XML; the finally block still
            // closes the underlying stream and logs any failure.
            writer.close();
        } catch (UnsupportedEncodingException e) {
            // Every failure is logged and swallowed, so a missing app info file shows up only in
            // the log.
            logger.error(e.getMessage());
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception exception) {
                    logger.error(exception.getMessage());
                }
            }
        }
    }

    /**
     * Writes <appPath>/<bizAppNum>.xml, a DataModel element whose SqlScript children list table
     * scripts, preinstall scripts and extra scripts in that order. The deployer reads the scripts
     * in this order.
     */
    public static void createAppXML(String bizAppId, String bizAppNum, String appPath, JSONArray dbschemaArr,
            JSONArray preinsdataArr, List<String> sqlNameList, boolean hasXmlFlag) {
        AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // Every table and preinstall script entry uses dbkey 999. Entries from sqlNameList (code
        // rules, page schemes) use dbkey basedata instead.
        String dbRoute = "999";
        String appXMLPath = appPath + File.separator + bizAppNum + ".xml";
        File appXMLFile = new File(SecurityUtils.normalize(appXMLPath));
        // The file is created if missing. An existing file is truncated by the FileOutputStream
        // below, so the XML is always rewritten whole.
        if (!appXMLFile.exists()) {
            try {
                boolean createNewFileFlag = appXMLFile.createNewFile();
                logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
            } catch (IOException exception) {
                logger.error(exception.getMessage());
            }
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(appXMLFile)) {
            TransformerHandler transformerHandle = getTransformerHandler(fileOutputStream);
            String four = FOUR;
            AttributesImpl coderuleImple = new AttributesImpl();
            AttributesImpl rootImple = new AttributesImpl();
            transformerHandle.startDocument();
            // Only the first character of the indentation string, the newline, is written before
            // the root element.
            transformerHandle.characters(four.toCharArray(), 0, 1);
            rootImple.addAttribute("", "", "dympath", STRING, "metadata");
            // The flag comes from exportPageScheme; when page schemes produced XML data, xmlpath
            // points the deployer at preinsdata/xml.
            if (hasXmlFlag) {
                rootImple.addAttribute("", "", "xmlpath", STRING, "preinsdata/xml");
            }
            transformerHandle.startElement("", "", "DataModel", rootImple);
            // 创建基础数据的SQL列表
            coderuleImple.addAttribute("", "", "Type", STRING, "KSQL");
            // One attribute set is shared by every entry from sqlNameList: Type KSQL, separator ;,
            // dbkey basedata. It is safe to share because the helper only reads it.
            coderuleImple.addAttribute("", "", SEPARATOR, STRING, ";");
            coderuleImple.addAttribute("", "", DBKEY, STRING, "basedata");
            // A null or empty array is skipped. Each entry's urlname becomes the path
            // dbschema/<name>, and its databasetype becomes the Type attribute with a fresh
            // attribute set per entry.
            if (dbschemaArr != null && dbschemaArr.size() > 0) {
                for (int i = 0; i < dbschemaArr.size(); i++) {
                    JSONObject dbschemaObj = (JSONObject) dbschemaArr.get(i);
                    String dbschema = dbschemaObj.getString(URL_NAME);
                    String dataBaseType = dbschemaObj.getString(DATABASE);
                    AttributesImpl attrImple = new AttributesImpl();
                    attrImple.addAttribute("", "", "Type", STRING, dataBaseType);
                    attrImple.addAttribute("", "", SEPARATOR, STRING, ";");
                    attrImple.addAttribute("", "", DBKEY, STRING, dbRoute);
                    createElementWithoutAttribute(transformerHandle, attrImple, four, "dbschema/" + dbschema, SQL_SCRIPT);
                }
            }
            // 创建预置数据的SQL列表
            if (preinsdataArr != null && preinsdataArr.size() > 0) {
                for (int i = 0; i < preinsdataArr.size(); i++) {
                    JSONObject preinsdataObj = (JSONObject) preinsdataArr.get(i);
                    String preinsdata = preinsdataObj.getString(URL_NAME);
                    String dataBaseType = preinsdataObj.getString(DATABASE);
                    AttributesImpl attrImple = new AttributesImpl();
                    attrImple.addAttribute("", "", "Type", STRING, dataBaseType);
                    attrImple.addAttribute("", "", SEPARATOR, STRING, ";");
                    attrImple.addAttribute("", "", DBKEY, STRING, dbRoute);
                    createElementWithoutAttribute(transformerHandle, attrImple, four, "preinsdata/" + preinsdata,
                            SQL_SCRIPT);
                }
            }
            // 编码规则元数据
            for (String sqlName : sqlNameList) {
                // Names gathered by callers, such as page scheme script names from
                // exportPageScheme, are listed as preinsdata/<name>. The files themselves must
                // already be written there.
                createElementWithoutAttribute(transformerHandle, coderuleImple, four, "preinsdata/" + sqlName, SQL_SCRIPT);
            }
            transformerHandle.endElement("", "", "DataModel");
            transformerHandle.endDocument();
        } catch (TransformerConfigurationException | SAXException | IOException e) {
            logger.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

	/**
	 * Copies one table or preinstall script from the temp file cache into /dbschema/<urlName> or
	 * /preinsdata/<urlName>, choosing the folder by sourceType.
	 */
	public static void exportSchOrPreSource(String appPath, String urlName, String url, String sourceType) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		logger.info("cache="+cache.toString());
		// The work runs inside a required transaction scope, which closes when the try block ends.
		try (TXHandle th = TX.required("mdl_BizAppDeployTreePlugin_exportSchOrPreSource")) {
			String dbOrPrePath = "";
			String dbOrPreFullPath = "";
			// Any other sourceType leaves both paths empty, so no file of its own is created.
			if (sourceType.equals("dbschema")) {
				dbOrPrePath = File.separator + "dbschema";
				dbOrPreFullPath = dbOrPrePath + File.separator + urlName;
			} else if (sourceType.equals(PREINSDATA)) {
				dbOrPrePath = File.separator + PREINSDATA;
				dbOrPreFullPath = dbOrPrePath + File.separator + urlName;
			}
			logger.info("|exportSchOrPreSource.dbOrPrePath:" + dbOrPrePath);
			String checkDbOrPrePath = DevportalUtil.checkFilePath(dbOrPrePath);
			File dbOrPreFile = new File(SecurityUtils.normalize(checkDbOrPrePath));
			if (!dbOrPreFile.exists()) {
				dbOrPreFile.mkdirs();
			}
			logger.info("|exportSchOrPreSource.dbOrPreFullPath:" + dbOrPreFullPath);
			String checkDbOrPreFullPath = DevportalUtil.checkFilePath(dbOrPreFullPath);
			File uploadFile = new File(SecurityUtils.normalize(checkDbOrPreFullPath));
			if (!uploadFile.exists()) {
				try {
					boolean createNewFileFlag = uploadFile.createNewFile();
					logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
				} catch (IOException exception) {
					logger.error(exception.getMessage());
				}
			}
			// The copy goes line by line in UTF-8. readLine drops each line ending and newLine
			// adds the platform one, so CRLF and LF sources both come out in the server's form.
			// Each line is flushed right away.
			Path customZipPath = Paths.get(dbOrPreFullPath);
			try (InputStream inputStream = cache.getInputStream(url)) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
					try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(customZipPath), StandardCharsets.UTF_8))) {
						String line = null;
						while ((line = in.readLine()) != null) {
							bw.write(line);
							bw.newLine();
							bw.flush();
						}
					}
				}
			} catch (Exception exception) {
				logger.error(exception.getMessage());
			}
		}
	}

    /**
     * Copies a jar or static file from the temp file cache byte for byte into /<urlName>, after
     * making sure the /<relativePath> folder exists.
     */
    public static void exportJarOrStaticSource(String zipPath, String urlName, String url, String relativePath) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		logger.info("cache="+cache.toString());
		try (TXHandle th = TX.required("mdl_BizAppDeployTreePlugin_exportSchOrPreSource")) {
			String libPath = File.separator + relativePath;
			logger.info("|exportJarOrStaticSource.libPath:" + libPath);
			String checkLibPath = DevportalUtil.checkFilePath(libPath);
			File libFile = new File(SecurityUtils.normalize(checkLibPath));
			if (!libFile.exists()) {
				libFile.mkdirs();
			}
			String jarPath = File.separator + urlName;
			logger.info("|exportJarOrStaticSource.jarPath:" + jarPath);
			String checkJarPath = DevportalUtil.checkFilePath(jarPath);
			File jarFile = new File(SecurityUtils.normalize(checkJarPath));
			if (!jarFile.exists()) {
				try {
					boolean createNewFileFlag = jarFile.createNewFile();
					logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
				} catch (IOException exception) {
					logger.error(exception.getMessage());
				}
			}
			try (InputStream inputStream = cache.getInputStream(url)) {
				try (OutputStream bos = new FileOutputStream(jarFile)) {
					int len = 0;
					// The copy uses a 1 MiB buffer and writes only the len bytes of each read, so
					// the last partial chunk is copied exactly.
					byte[] buf = new byte[1024 * 1024];
					while ((len = inputStream.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					bos.close();
				}
			} catch (Exception exception) {
				logger.error(exception.getMessage());
			}
		}
    }

    /**
     * Unpacks a custom control resource zip from the attachment service into schemaPath, then
     * writes a JSON manifest that lists the unpacked files under the key modify.
     */
    public static void exportCustomResource(String sourceUrl, String schemaPath, String zipPath, String schemaId)
            throws IOException {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        OutputStream outPutStream = null;
        try (InputStream inputStream = fileService.getInputStream(sourceUrl)) {
            logger.info("|exportCustomResource.schemaPath:" + schemaPath);
            String checkSchemaPath = DevportalUtil.checkFilePath(schemaPath);
            File customFile = new File(SecurityUtils.normalize(checkSchemaPath));
            // The root folder is created first so every entry has a base to write into.
            customFile.mkdirs();
            try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
                ZipEntry entry = null;
                while ((entry = zipIn.getNextEntry()) != null) {
                    // Directory entries only re-create the root folder; nested folders come from
                    // each file's parent in the branch below.
                    if (entry.isDirectory()) {
                        String name = entry.getName();
                        name = name.substring(0, name.length() - 1);
                        logger.info("|exportCustomResource.schemaPath:" + schemaPath);
                        File entryFile = new File(SecurityUtils.normalize(checkSchemaPath));
                        entryFile.mkdirs();
                        continue;
                    }
                    logger.info("|schemaPath+File.separator+entry.getName()"+schemaPath + File.separator + entry.getName());
                    String checkSchemaPathEntity = DevportalUtil.checkFilePath(schemaPath + File.separator + entry.getName());
                    File child = new File(SecurityUtils.normalize(checkSchemaPathEntity));
                    String childPath = child.getAbsolutePath();
                    // On Windows-style absolute paths, backslashes are turned into forward slashes
                    // and the path is checked again before the file is written.
                    if (childPath.contains("\\")) {
                        childPath = childPath.replace("\\", "/");
                        logger.info("|exportCustomResource.childPath"+childPath);
                        String checkChilPath = DevportalUtil.checkFilePath(childPath);
                        child = new File(SecurityUtils.normalize(checkChilPath));
                    }
                    if (!child.getParentFile().exists()) {
                        child.getParentFile().mkdirs();
                    }
                    // The stream is opened per file entry and closed after its bytes are copied.
                    // The outer finally closes the last one again, which safeClose tolerates.
                    outPutStream = new FileOutputStream(child);
                    int len = 0;
                    byte[] buf = new byte[1024];
                    while ((len = zipIn.read(buf)) != -1) {
                        outPutStream.write(buf, 0, len);
                    }
                    safeClose(outPutStream);
                }

                // The manifest goes under <zipPath>/schemasource/<schemaId>, handed to
                // createJsonFile with the name webapp.
                String jsonPath = zipPath + File.separator + "schemasource" + File.separator + schemaId;
                List<String> fileList = new ArrayList<>();
                List<String> schemaList = DevportalUtil.recursiveFiles(schemaPath, fileList);
                Map<String, Object> agencyMap = new HashMap<>();
                List<String> jsonStr = new ArrayList<>(10);
                for (String schemaFileName : schemaList) {
                    String replaceSchema = schemaFileName.replace(File.separator, "/");
                    String schemaFile = replaceSchema.substring(replaceSchema.indexOf("webapp"));
                    jsonStr.add(schemaFile);
                }
                // The manifest is {"modify": [paths]}, serialized with SerializationUtils.
                agencyMap.put("modify", jsonStr);
                String keyListValue = SerializationUtils.toJsonString(agencyMap);
                DevportalUtil.createJsonFile(keyListValue, jsonPath, "webapp");
            } catch (Exception exception) {
                logger.error(exception.getMessage());
            }
        } catch (Exception exception) {
            logger.error(exception.getMessage());
        } finally {
            safeClose(outPutStream);
        }
    }

    /**
     * Closes a stream that may be null. A close failure is logged at info level and never thrown,
     * so it can be called twice on the same stream.
     */
    public static void safeClose(OutputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                logger.info(e.getMessage());
            }
        }
    }

    /**
     * Reads every row of sourceentryentity and adds one entry per row with urlname, url and
     * sourceappid. It sorts rows by comparing the sourcetype cell with the localized labels for
     * static resource and JAR. Rows of any other type are dropped.
     */
    public static void getJarAndStaticResource(JSONArray jarMsg, JSONArray staticSourceMsg, IDataModel dataModel) {
        int sourceRowCount = dataModel.getEntryRowCount("sourceentryentity");
        for (int i = 0; i < sourceRowCount; i++) {
            JSONObject sourceObject = new JSONObject();
            String sourceType = (String) dataModel.getValue("sourcetype", i);
            String sourceName = (String) dataModel.getValue("sourcename", i);
            String sourcePath = (String) dataModel.getValue("sourceurl", i);
            String sourceAppId = (String) dataModel.getValue("sourceappid", i);
            sourceObject.put(URL_NAME, sourceName);
            sourceObject.put(URL, sourcePath);
            sourceObject.put("sourceappid", sourceAppId);
            if (ResManager.loadKDString("静态资源", "AppPackageUtil_9", BOS_PORTAL_PLUGIN, new Object[0]).equals(sourceType)) {
                staticSourceMsg.add(sourceObject);
            } else if (ResManager.loadKDString("JAR包", "AppPackageUtil_10", BOS_PORTAL_PLUGIN,new Object[0]).equals(sourceType)) {
                jarMsg.add(sourceObject);
            }
        }
    }

    /**
     * Reads the first sqlRowCount rows and keeps only those whose sqlappid equals selectAppId.
     * Each kept row goes to dbschemaMsg or preinsdataMsg by comparing sqltype with localized
     * labels. Every row read must have a non-null sqlappid, because equals is called on it.
     */
    public static void putSqlIntoApp(int sqlRowCount, String selectAppId, JSONArray dbschemaMsg, JSONArray preinsdataMsg, IDataModel dataModel) {
        for (int i = 0; i < sqlRowCount; i++) {
            JSONObject sqlObject = new JSONObject();
            String sqlAppId = (String) dataModel.getValue("sqlappid", i);
            String sqlType = (String) dataModel.getValue("sqltype", i);
            String sqlName = (String) dataModel.getValue("sqlname", i);
            String sqlPath = (String) dataModel.getValue("urlpath", i);
            String dataBaseType = (String) dataModel.getValue("databasetype", i);
            if (sqlAppId.equals(selectAppId)) {
                sqlObject.put(URL_NAME, sqlName);
                sqlObject.put(URL, sqlPath);
                sqlObject.put(DATABASE, dataBaseType);
                if (ResManager.loadKDString("建表SQL", "AppPackageUtil_11", BOS_PORTAL_PLUGIN, new Object[0]).equals(sqlType)) {
                    dbschemaMsg.add(sqlObject);
                } else if (ResManager.loadKDString("预置SQL", "AppPackageUtil_12", BOS_PORTAL_PLUGIN, new Object[0]).equals(sqlType)) {
                    preinsdataMsg.add(sqlObject);
                }
            }
        }
    }

    /**
     * Writes each workbench's page-scheme SQL under <mainPath>/preinsdata and its XML data under
     * preinsdata/xml. It adds every script name to sqlNameList for createAppXML. It returns
     * whether any scheme produced XML, which the caller passes on as hasXmlFlag.
     */
    public static boolean exportPageScheme(List<Long> wkBenchList, String mainPath, List<String> sqlNameList) {
        Map<Long, PortalSchemeFile> pageSchemeMap = exportAppPageScheme(wkBenchList);
        boolean hasXml = false;
        for (Map.Entry<Long, PortalSchemeFile> entry : pageSchemeMap.entrySet()) {
            PortalSchemeFile portalSchemeFile = entry.getValue();
            String portalSchemeSqlName = portalSchemeFile.getFileName();
            // Names are added in the HashMap's iteration order, not in wkBenchList order, and
            // before the file is written, so a name is listed even if its write fails.
            sqlNameList.add(portalSchemeSqlName);
            String portalSchemeSqlContent = portalSchemeFile.getSql();
            String checkMainPath = DevportalUtil.checkFilePath(mainPath);
            String pageSchemeFilePath = checkMainPath + File.separator + "preinsdata" + File.separator + portalSchemeSqlName;
            String pageSchemeXmlPath = checkMainPath + File.separator + "preinsdata" + File.separator + "xml";
            logger.info("|exportPageScheme.pageSchemeFilePath:" + pageSchemeFilePath);
            String checkPageSchemeFilePath = DevportalUtil.checkFilePath(pageSchemeFilePath);
            File pageSchemeFile = new File(SecurityUtils.normalize(checkPageSchemeFilePath));
            File pageSchemeParentFile = pageSchemeFile.getParentFile();
            if (!pageSchemeParentFile.exists()) {
                pageSchemeParentFile.mkdirs();
            }
            // An existing script file is kept. Since names carry a timestamp to the second, this
            // matters only within the same second.
            if (!pageSchemeFile.exists()) {
                OutputStreamWriter writer = null;
                FileOutputStream fileOutputStream = null;
                try {
                    boolean createNewFileFlag = pageSchemeFile.createNewFile();
                    logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
                    fileOutputStream = new FileOutputStream(pageSchemeFile);
                    writer = new OutputStreamWriter(fileOutputStream, UTF_8);
                    writer.write(portalSchemeSqlContent);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ioException) {
                            AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "exportCodeRuleSource", ioException.getMessage());
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception exception) {
                            logger.error(exception.getMessage());
                        }
                    }
                }
            }
            // A non-empty map sets the flag for the whole result. A null map instead ends the
            // method at once with false, and schemes later in the iteration are not written.
            Map<String, StringWriter> xmlMap = portalSchemeFile.getXmlMap();
            if (xmlMap != null && !xmlMap.isEmpty()) {
                hasXml = true;
            }
            if (Objects.isNull(xmlMap)) {
                return false;
            }
            for (Map.Entry<String, StringWriter> portalSchemeEntry : xmlMap.entrySet()) {
                String xmlName = portalSchemeEntry.getKey();
                StringWriter xmlContent = portalSchemeEntry.getValue();
                String xmlFilePath = pageSchemeXmlPath + File.separator + xmlName;
                XMLWriter writer = null;
                FileOutputStream fileOutputStream = null;
                try{
                    // The XML text is parsed and pretty-printed in UTF-8. setTrimText(false) keeps
                    // whitespace inside text nodes, so data values are written unchanged.
                    Document document = DocumentParseUtil.parseText(xmlContent.toString());
                    OutputFormat format = OutputFormat.createPrettyPrint();
                    format.setEncoding("utf-8");
                    format.setTrimText(false);
                    logger.info("|exportPageScheme.pageSchemeXmlPath:" + pageSchemeXmlPath);
                    String  checkPageSchemeXmlPath = DevportalUtil.checkFilePath(pageSchemeXmlPath);
                    File xmlPathFile = new File(SecurityUtils.normalize(checkPageSchemeXmlPath));
                    if (!xmlPathFile.exists()) {
                        xmlPathFile.mkdirs();
                    }
                    logger.info("|exportPageScheme.xmlFilePath:" + xmlFilePath);
                    String checkXmlFilePath = DevportalUtil.checkFilePath(xmlFilePath);
                    File xmlFile = new File(SecurityUtils.normalize(checkXmlFilePath));
                    if (!xmlFile.exists()) {
                        boolean createNewFileFlag = xmlFile.createNewFile();
                        logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
                    }
                    fileOutputStream = new FileOutputStream(xmlFile);
                    writer = new XMLWriter(fileOutputStream,format);
                    writer.write(document);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ioException) {
                            logger.error(ioException.getMessage());
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception exception) {
                            logger.error(exception.getMessage());
                        }
                    }
                }
            }
        }
        // The result is true when at least one processed scheme had XML data; false covers no
        // schemes, only empty maps, or a null map.
        return hasXml;
    }

    /**
     * Writes <zipPath>/datamodel/datamodel.xml, naming the package by cloud and listing one app
     * item. Only the file is created here, so the datamodel folder must already exist.
     */
    public static void createDataModelXML(String bizAppId, String selectAppNum, String bizCloudNum, String appVersion, String zipPath) {
        String dataModelPath = zipPath + File.separator + DATAMODEL + File.separator + "datamodel.xml";
        File dataModelFile = new File(SecurityUtils.normalize(dataModelPath));
        if (!dataModelFile.exists()) {
            try {
                boolean createNewFileFlag = dataModelFile.createNewFile();
                logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        try (FileOutputStream out = new FileOutputStream(dataModelFile)) {
            TransformerHandler transformerHandle = getTransformerHandler(out);
            String four = FOUR;
            String eight = "\n        ";
            AttributesImpl attrImple = new AttributesImpl();
            AttributesImpl rootImple = new AttributesImpl();
            transformerHandle.startDocument();
            transformerHandle.characters(four.toCharArray(), 0, 1);
            // The dev, sys and wfs clouds are packaged under the name bos; for example, cloud SYS
            // gives Package name="bos" and pkname bos-<app>.
            if (bizCloudNum.equalsIgnoreCase("dev") || bizCloudNum.equalsIgnoreCase("sys") || bizCloudNum.equalsIgnoreCase("wfs")) {
                bizCloudNum = "bos";
            }
            rootImple.addAttribute("", "", "name", STRING, bizCloudNum);
            transformerHandle.startElement("", "", "Package", rootImple);
            // A null attribute set is allowed because the helper replaces it with an empty one;
            // this writes <ver>appVersion</ver>.
            createElementWithoutAttribute(transformerHandle, null, four, appVersion, "ver");
            transformerHandle.characters(four.toCharArray(), 0, four.length());
            transformerHandle.startElement("", "", "app", attrImple);
            // id, name, pkname and path are added after app is started and are passed to the
            // nested item element. pkname is cloud-app, the same form createKdpkgsXML splits on -
            // to get the app number.
            attrImple.addAttribute("", "", "id", STRING, selectAppNum);
            attrImple.addAttribute("", "", SOURCE_NAME, STRING, selectAppNum);
            attrImple.addAttribute("", "", "pkname", STRING, bizCloudNum + "-" + selectAppNum);
            attrImple.addAttribute("", "", "path", STRING, "main/" + selectAppNum);
            transformerHandle.characters(eight.toCharArray(), 0, eight.length());
            transformerHandle.startElement("", "", "item", attrImple);
            transformerHandle.endElement("", "", "item");
            transformerHandle.characters(four.toCharArray(), 0, four.length());
            transformerHandle.endElement("", "", "app");
            transformerHandle.endElement("", "", "Package");
            transformerHandle.endDocument();
        } catch (IOException | SAXException | TransformerConfigurationException e) {
            logger.error(e.getMessage());
            // Failures are logged and rethrown as KDBizException, so no partial data model goes
            // unnoticed.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Writes <zipPath>/kdpkgs.xml: the ISV root, format version, time and description, one product
     * with an app element per package, and then a kdpkg entry for every dm zip, jar, static and
     * custom resource, plus a staticResource element listing their ids. Along the way it records
     * the product and per-app versions in basedata.
     */
    public static void createKdpkgsXML(List<String> appPackageNames, Map<String, String> dmMD5Vals, String zipPath, Map<String,String> jarMsg, Map<String, String> staticSourceMsg,
                                       List<String> customList, IFormView formView, IPageCache pageCache, IDataModel dataModel, Control descriptionControl, Control nameControl ) {
        String packagePath = zipPath + File.separator + "kdpkgs.xml";
        logger.info("|createKdpkgsXML.packagePath:" + packagePath);
        String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
        File packageFile = new File(SecurityUtils.normalize(checkPackagePath));
        if (!packageFile.exists()) {
            try {
                boolean createNewFileFlag = packageFile.createNewFile();
                logger.info(String.format(CREATE_NEW_FILE_FLAG_S, createNewFileFlag));
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(packageFile)){
            TransformerHandler transformerHandle = getTransformerHandler(fileOutputStream);
            String four = FOUR;
            String eight = "\n        ";
            String twelve = "\n            ";
            AttributesImpl rootImple = new AttributesImpl();
            AttributesImpl productImple = new AttributesImpl();
            AttributesImpl staticResImple = new AttributesImpl();
            transformerHandle.startDocument();
            // The current ISV id goes on the root and into the product version rows. The product
            // element's name uses the app's own ISV, read further down.
            String isvString = ISVService.getISVInfo().getId();
            transformerHandle.characters(four.toCharArray(), 0, 1);
            rootImple.addAttribute("", "", "isv", STRING, isvString);
            transformerHandle.startElement("", "", "kdpkgs", rootImple);
            // Writes <format ver="1.1"/>; an empty text argument means no element content.
            createElementWithAttribute(transformerHandle, four, "", "format", "ver", STRING, "1.1");
            transformerHandle.characters(four.toCharArray(), 0, four.length());
            transformerHandle.startElement("", "", "description", null);
            // The package time is local server time in yyyy-MM-dd HH:mm:ss.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dataFormat = sdf.format(new Date());
            createElementWithoutAttribute(transformerHandle, null, eight, dataFormat, "time");

            String description = "";
            // With no description control the content element is empty; otherwise the localized
            // value of pacckdescription is used.
            if (descriptionControl != null) {
                OrmLocaleValue localeValue = (OrmLocaleValue) dataModel.getValue("pacckdescription");
                description = localeValue.getLocaleValue();
            }
            createElementWithoutAttribute(transformerHandle, null, eight, description, "content");
            transformerHandle.characters(four.toCharArray(), 0, four.length());
            transformerHandle.endElement("", "", "description");
            transformerHandle.characters(four.toCharArray(), 0, four.length());
            // The same version string is written to the product, every app, the version tables and
            // the staticResource element.
            String packageVersion = (String) dataModel.getValue("pkversion");
			List<String> productSqlList = new ArrayList<>();
			// The delete statement has the ISV and the cosmic_cus_ product number put straight
			// into its text. It is handed to DevportalUtil.insertDevVersion before the
			// parameterized insert runs on basedata.
			String delProductSql = String.format("delete from T_META_PKPRODUCTVERSION where FISV = '%s' and FPRODUCTNUMBER = '%s';", isvString, COSMIC_CUS + isvString);
			List<Object[]> productSqlParameters = new ArrayList<>();
			String insertProductSql = "insert into T_META_PKPRODUCTVERSION (FID,FISV,FPRODUCTNUMBER,FPRODUCTNAME,FUPGRADETIME,FVERSION) values (?,?,?,?,?,?)";
			productSqlParameters.add(new SqlParameter[]{
					new SqlParameter(":FID", Types.BIGINT, DB.genLongId("T_META_PKPRODUCTVERSION")),
					new SqlParameter(":FISV", Types.VARCHAR, isvString),
					new SqlParameter(":FPRODUCTNUMBER", Types.VARCHAR, COSMIC_CUS + isvString),
					new SqlParameter(":FPRODUCTNAME", Types.VARCHAR, getProductName()),
					new SqlParameter(":FUPGRADETIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
					new SqlParameter(":FVERSION", Types.VARCHAR, packageVersion)});
			productSqlList.add(delProductSql);
			DevportalUtil.insertDevVersion(productSqlList);
			DB.executeBatch(DBRoute.basedata, insertProductSql, productSqlParameters);
			// The app id comes from the form's custom parameter bizappid; its metadata supplies
			// the ISV used in the product name.
			String bizAppId = (String) formView.getFormShowParameter().getCustomParam(BIZAPPID);
			AppMetadata appmeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			String appIsv = appmeta.getIsv();
			productImple.addAttribute("", "", SOURCE_NAME, "", COSMIC_CUS + appIsv);
			productImple.addAttribute("", "", "nameCN", "", getProductName());
			productImple.addAttribute("", "", "ver", "", packageVersion);
			transformerHandle.characters(four.toCharArray(), 0, four.length());
			transformerHandle.startElement("", "", "product", productImple);
			// 读取应用
			Map<String, String> appMap = new HashMap<>(20);
			for (String appPackageName : appPackageNames) {
				// The package name must be cloud-app; for example, bos-myapp gives app number
				// myapp. A name without - makes index 1 fail.
				String appNum = appPackageName.split("-")[1];
				List<String> sqlList = new ArrayList<>();
				String delSql = String.format("delete from T_META_PACKAGEAPPVERSION where FAPPID = '%s';", appNum);
				List<Object[]> appSqlParameters = new ArrayList<>();
				String insertAppSql = "insert into T_META_PACKAGEAPPVERSION (FID,FAPPID,FUPGRADETIME,FDBVERSION) values (?,?,?,?)";
				appSqlParameters.add(new SqlParameter[]{
						new SqlParameter(":FID", Types.BIGINT, getLongId()),
						new SqlParameter(":FAPPID", Types.VARCHAR, appNum),
						new SqlParameter(":FUPGRADETIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
						new SqlParameter(":FDBVERSION", Types.VARCHAR, packageVersion)});
				// The app's version row is inserted first, and its delete statement is then handed
				// to insertDevVersion, matching the product rows above in table but not in order.
				executeBatchMethod(insertAppSql, appSqlParameters);
				sqlList.add(delSql);
				DevportalUtil.insertDevVersion(sqlList);
				transformerHandle.characters(eight.toCharArray(), 0, eight.length());
				transformerHandle.startElement("", "", "app",null);
				createElementWithoutAttribute(transformerHandle, null, twelve, appNum , SOURCE_NAME);
				createElementWithoutAttribute(transformerHandle, null, twelve, packageVersion, "ver");
				createElementWithoutAttribute(transformerHandle, null, twelve, appNum , "appids");
				createElementWithoutAttribute(transformerHandle, null, twelve, "", "dependon");
				// Resource ids are the first 10 hex digits of a random UUID with dashes removed.
				String appUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
				StringBuilder dmUUID = new StringBuilder();
				dmUUID.append(appUUID);
				appMap.put(appPackageName, appUUID);
				// Each jar value starts with the app number, as app-md5. When the app matches, a
				// new id is appended (app-md5-id) and the id is added to this app's resource list,
				// comma-separated after the app's own id.
				if (!jarMsg.isEmpty()) {
					for (Map.Entry<String, String> jarEntry : jarMsg.entrySet()) {
						String jarKey = jarEntry.getKey();
						String jarVal = jarEntry.getValue();
						String jarAppNum = jarVal.split("-")[0];
						if (appNum.equals(jarAppNum)) {
							String jarUUID = UUID.randomUUID().toString().replace("-", "").substring(0,10);
							dmUUID.append(",").append(jarUUID);
							// Replacing a value under an existing key does not change the map's
							// structure, so the ongoing entry iteration is not disturbed.
							jarMsg.put(jarKey, jarVal +"-"+ jarUUID);
						}
					}
				}
				createElementWithoutAttribute(transformerHandle, null, twelve, dmUUID.toString(), "resource");
				transformerHandle.characters(eight.toCharArray(), 0, eight.length());
				transformerHandle.endElement("", "", "app");
			}// end of app
			transformerHandle.characters(four.toCharArray(), 0, four.length());
			transformerHandle.endElement("", "", "product");// end of product
			// datamodule kdpkg
			if (!appMap.isEmpty()) {
				// One kdpkg per package, in HashMap order. Its ID matches the first id in the
				// app's resource element, and its name matches the zip that zipDMFile writes.
				appMap.forEach((pkgName, uuid) -> {
					try {
					transformerHandle.characters(four.toCharArray(), 0, four.length());
					transformerHandle.startElement("", "", KDPKG, null);
					String dmName = pkgName + ".zip";
					createElementWithoutAttribute(transformerHandle, null, eight, uuid, "ID");
					// md5 is written only when the caller supplied one for this package name.
					if (dmMD5Vals.containsKey(pkgName)) {
						createElementWithoutAttribute(transformerHandle, null, eight, dmMD5Vals.get(pkgName), "md5");
					}
					createElementWithoutAttribute(transformerHandle, null, eight, dmName, SOURCE_NAME);
					createElementWithoutAttribute(transformerHandle, null, eight, "dm", "type");
					createElementWithoutAttribute(transformerHandle, null, eight, "dm/", SOURCE_PATH);
					transformerHandle.characters(four.toCharArray(), 0, four.length());
					transformerHandle.endElement("", "", KDPKG);
					}catch (Exception e) {
					    logger.error(e.getMessage());
						throw new KDBizException(e.getMessage());
					}
				});
			}
					// jar包元数据uuid
					if (jarMsg != null && jarMsg.size() > 0) {
						for (Map.Entry<String,String> jarEntry : jarMsg.entrySet()) {
							String jarKey = jarEntry.getKey();
							String jarVal = jarEntry.getValue();
							transformerHandle.characters(four.toCharArray(), 0, four.length());
							transformerHandle.startElement("", "", KDPKG, null);
							// Each value must by now have three parts, app-md5-id; for example,
							// myapp-9f3c-ab12 gives md5 9f3c and id ab12. That holds only for jars
							// whose app number matched an app above.
							String[] jarStrArr = jarVal.split("-");
							String jarMD5Value = jarStrArr[1];
							String jarUUID = jarStrArr[2];
							createElementWithoutAttribute(transformerHandle, null, eight, jarUUID, "ID");
							createElementWithoutAttribute(transformerHandle, null, eight, jarMD5Value, "md5");
							createElementWithoutAttribute(transformerHandle, null, eight, jarKey, SOURCE_NAME);
							createElementWithoutAttribute(transformerHandle, null, eight, "jar", "type");
							createElementWithoutAttribute(transformerHandle, null, eight, "jar/", SOURCE_PATH);
							createElementWithoutAttribute(transformerHandle, null, eight, "cus", "outputPath");
							transformerHandle.characters(four.toCharArray(), 0, four.length());
							transformerHandle.endElement("", "", KDPKG);
						}
					}
					// static resource uuid
					StringBuilder staticResource = new StringBuilder();
					if (staticSourceMsg != null && staticSourceMsg.size() > 0) {
						for (Map.Entry<String, String> staticSourceEntry : staticSourceMsg.entrySet()) {
							String staticSourceName = staticSourceEntry.getKey();
							String staticSourceMD5Value = staticSourceEntry.getValue();
							String staticSourceUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
							if (StringUtils.isNotBlank(staticResource)) {
								staticResource.append(",").append(staticSourceUUID);
							} else {
								staticResource.append(staticSourceUUID);
							}
							transformerHandle.characters(four.toCharArray(), 0, four.length());
							transformerHandle.startElement("", "", KDPKG, null);
							createElementWithoutAttribute(transformerHandle, null, eight, staticSourceUUID, "ID");
							createElementWithoutAttribute(transformerHandle, null, eight, staticSourceMD5Value, "md5");
							createElementWithoutAttribute(transformerHandle, null, eight, staticSourceName, SOURCE_NAME);
							createElementWithoutAttribute(transformerHandle, null, eight, STATIC_RESOURCE, "type");
							createElementWithoutAttribute(transformerHandle, null, eight, "resource/uploadsource", SOURCE_PATH);
							transformerHandle.characters(four.toCharArray(), 0, four.length());
							transformerHandle.endElement("", "", KDPKG);
						}
					}
					for (String customStatic : customList) {
						String customSourceUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
						if (StringUtils.isNotBlank(staticResource)) {
							staticResource.append(",").append(customSourceUUID);
						} else {
							staticResource.append(customSourceUUID);
						}
						transformerHandle.characters(four.toCharArray(), 0, four.length());
						transformerHandle.startElement("", "", KDPKG, null);
						createElementWithoutAttribute(transformerHandle, null, eight, customSourceUUID, "ID");
						// The custom resource's MD5 is taken from the page cache under its name
						// and then removed, so each cached value is used for one package only.
						String customSourceMD5Value = pageCache.get(customStatic);
						pageCache.remove(customStatic);
						createElementWithoutAttribute(transformerHandle, null, eight, customSourceMD5Value, "md5");
						createElementWithoutAttribute(transformerHandle, null, eight, customStatic, SOURCE_NAME);
						createElementWithoutAttribute(transformerHandle, null, eight, STATIC_RESOURCE, "type");
						createElementWithoutAttribute(transformerHandle, null, eight, "resource/custom", SOURCE_PATH);
						transformerHandle.characters(four.toCharArray(), 0, four.length());
						transformerHandle.endElement("", "", KDPKG);
					}
					// The staticResource element gets the package version and the comma-joined id
					// list. With no resources its resource element is empty.
					staticResImple.addAttribute("", "", "ver", "", packageVersion);
					transformerHandle.characters(four.toCharArray(), 0, four.length());
					transformerHandle.startElement("", "", STATIC_RESOURCE, staticResImple);
					createElementWithoutAttribute(transformerHandle, null, eight, staticResource.toString(), "resource");
					transformerHandle.characters(four.toCharArray(), 0, four.length());
					transformerHandle.endElement("", "", STATIC_RESOURCE);

			transformerHandle.endElement("", "", "kdpkgs");
			transformerHandle.endDocument();
		} catch (TransformerConfigurationException | SAXException | IOException e) {
			logger.error(e.getMessage());
			throw new KDBizException(e.getMessage());
		}
	}

    /**
     * Generates the next id for T_META_PACKAGEAPPVERSION rows.
     */
    private static Object getLongId() {
        return DB.genLongId("T_META_PACKAGEAPPVERSION");
    }

    /**
     * Runs a parameterized batch on the basedata route; each array in the list is one row of
     * parameters.
     */
    private static void executeBatchMethod(String insertAppSql, List<Object[]> appSqlParameters) {
        DB.executeBatch(DBRoute.basedata, insertAppSql, appSqlParameters);
    }

    /**
     * Builds a SAX handler that serializes events to the given stream. The caller must send
     * startDocument and endDocument and close the stream itself.
     */
    public static TransformerHandler getTransformerHandler(FileOutputStream fileOutputStream) throws TransformerConfigurationException {
        Result reultXml = new StreamResult(fileOutputStream);
        SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        // 设置防XXE攻击参数配置，规避 XML External Entity injection 漏洞
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        Transformer transformer = factory.newTransformer();
        TransformerHandler transformerHandle = factory.newTransformerHandler();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, UTF_8);
        // Binding the result here makes every later event from the caller write straight to the
        // file.
        transformerHandle.setResult(reultXml);
        return transformerHandle;
    }

    /**
     * Writes the indentation text, then the element with its attributes and optional text. For
     * example, (four, "1.0", "ver") gives a newline, four spaces and <ver>1.0</ver>. A blank
     * attribute set such as null is replaced by an empty one, and blank text gives an empty
     * element.
     */
    public static void createElementWithoutAttribute(TransformerHandler transformerHandle, AttributesImpl attributesImple, String blankLength, String endLength, String elementName) throws SAXException {
        AttributesImpl attriImple = null;
        if (StringUtils.isBlank(attributesImple)) {
            attriImple = new AttributesImpl();
        } else {
            attriImple = attributesImple;
        }
        transformerHandle.characters(blankLength.toCharArray(), 0, blankLength.length());
        transformerHandle.startElement("", "", elementName, attriImple);
        if (StringUtils.isNotBlank(endLength)) {
            transformerHandle.characters(endLength.toCharArray(), 0, endLength.length());
        }
        transformerHandle.endElement("", "", elementName);
    }
    /**
     * Like createElementWithoutAttribute, but builds a one-attribute set; for example, ("format",
     * "ver", "1.1") gives <format ver="1.1"/>.
     */
    public static void createElementWithAttribute(TransformerHandler transformerHandle, String blankLength, String endLength, String elementName, String attributeName, String attributeType, String attributeValue) throws SAXException {
        AttributesImpl attriImple = new AttributesImpl();
        transformerHandle.characters(blankLength.toCharArray(), 0, blankLength.length());
        attriImple.addAttribute("", "", attributeName, attributeType, attributeValue);
        transformerHandle.startElement("", "", elementName, attriImple);
        if (StringUtils.isNotBlank(endLength)) {
            transformerHandle.characters(endLength.toCharArray(), 0, endLength.length());
        }
        transformerHandle.endElement("", "", elementName);
    }

    /**
     * Computes the next custom product version as major.minor.iter with iter padded to three
     * digits. The base is the industry version, or the DB version when none is stored, and the
     * last packaged version defaults to that base.
     */
    public static String getDevPorductVersion() {
        String dbVersion =  DBVersion.getVer();
		String isv = ISVService.getISVInfo().getId();
        String productNum = COSMIC_CUS + isv;
		SqlParameter[] sysProductParams = new SqlParameter[2];
		sysProductParams[0] = new SqlParameter(":FISV", Types.VARCHAR, isv);
        sysProductParams[1] = new SqlParameter(":FPRODUCTNUMBER", Types.VARCHAR, productNum);
		String sysProductSql = "select FVERSION from t_bas_industry_version where FISV = ? and FPRODUCTNUMBER = ?";
		String sysProductVersion = DevportalUtil.selectSourceVersion(sysProductSql, sysProductParams,"");
		if (StringUtils.isBlank(sysProductVersion)) {
			sysProductVersion = dbVersion;
		}
		// Versions must have at least two dot parts. For 5.0.012 the prefix is 5.0, the compared
		// value is the number 50, and the iteration is 012.
		String[] sysProductInfo = sysProductVersion.split("\\.");
		String sysProductBig = sysProductInfo[0] + "." + sysProductInfo[1];
		Integer sysProductBigVal = Integer.valueOf(sysProductInfo[0] + sysProductInfo[1]);
		String sysProductIter = sysProductInfo[sysProductInfo.length-1];

		String devProductSql = "select FVERSION from t_meta_pkproductversion where FISV = ? and FPRODUCTNUMBER = ?";
		String devProductVersion = DevportalUtil.selectSourceVersion(devProductSql, sysProductParams,"");
		if (StringUtils.isBlank(devProductVersion)) {
			devProductVersion = sysProductVersion;
		}
		String[] devProductInfo = devProductVersion.split("\\.");
		Integer devProductBigVal = Integer.valueOf(devProductInfo[0] + devProductInfo[1]);
		String devProductIter = devProductInfo[devProductInfo.length-1];
		// A newer base resets the iteration to the base's plus one. Otherwise the larger of the
		// two iterations is increased; for example, base 5.0.012 and last 5.0.015 give 16.
		if (sysProductBigVal > devProductBigVal) {
			int tempSysProductionIterVal = Integer.parseInt(sysProductIter);
			tempSysProductionIterVal++;
			devProductIter = String.valueOf(tempSysProductionIterVal);
		} else {
			if (StringUtils.isNotBlank(devProductIter) && Integer.parseInt(devProductIter) >= Integer.parseInt(sysProductIter)) {
				int tempdevProductIterVal = Integer.parseInt(devProductIter);
				tempdevProductIterVal++;
				devProductIter = String.valueOf(tempdevProductIterVal);
			} else {
				int tempSysProductionIterVal = Integer.parseInt(sysProductIter);
				tempSysProductionIterVal++;
				devProductIter = String.valueOf(tempSysProductionIterVal);
			}
		}
		String newPKIterVersion = "";
		// Padding gives 016 for 16 and 007 for 7; three or more digits are kept, so 1000 stays
		// 1000.
		if (devProductIter.length() == 1) {
			newPKIterVersion = "00" + devProductIter;
		} else if (devProductIter.length() == 2) {
			newPKIterVersion = "0" + devProductIter;
		} else {
			newPKIterVersion = devProductIter;
		}
		String newPkProductionVersion = sysProductBig + "." + newPKIterVersion;
		return newPkProductionVersion;
	}

	/**
	 * Returns the eight fixed first-level nodes in a set order, cloud first and workbench last.
	 * Each has a localized name, an id such as appmeta#firmenu and a number key.
	 */
	public static JSONArray getFirNodes() {
		JSONArray jsonArray = new JSONArray();
		String[][] source = new String[][]{
				{getCloudName(), CLOUD_ID, CLOUD_NUM},
				{getAppName(), APP_ID, APP_NUM},
				{getPageName(), PAGE_ID, PAGE_NUM},
				{getScriptName(), SCRIPT_ID, SCRIPT_NUM},
				{getBilltypeName(), BILLTYPE_ID, BILLTYPE_NUM},
				{getCoderuleName(), CODERULE_ID, CODERULE_NUM},
				{getSchemaName(), SCHEMA_ID, SCHEMA_NUM},
				{getWorkbenchName(), WORKBENCH_ID, WORKBENCH_NUM}};
		for (int i = 0; i < source.length; i++) {
			String sourceName = source[i][0];
			String sourceId = source[i][1];
			String sourceNum = source[i][2];
			JSONObject sourceObject = putObjToArr(sourceName, sourceId, sourceNum);
			jsonArray.add(sourceObject);
		}

		return jsonArray;
	}

	/**
	 * Wraps the three values as name, id and number keys, the shape the tree nodes are built from.
	 */
	public static JSONObject putObjToArr(String name, String id, String num) {
		JSONObject homeObject = new JSONObject();
		homeObject.put(SOURCE_NAME, name);
		homeObject.put(SOURCE_ID, id);
		homeObject.put(SOURCE_NUMBER, num);
		return homeObject;
	}

	/**
	 * Adds the selected node and records its app id, taken as part num of bizParent split on #;
	 * for example, cloud1#app2 with num 1 gives app2. Ids already present are not added again.
	 */
	public static void pushSourceToCollection(List<Map<String, Object>> sourceList, Map<String, Object> selectNodeMap,
											  String bizParent, List<String> selectAppIdList, int num) {
		sourceList.add(selectNodeMap);
		String bizAppId = bizParent.split("#")[num];
		if (!selectAppIdList.contains(bizAppId)) {
			selectAppIdList.add(bizAppId);
		}
	}

	/**
	 * Collects node ids depth-first in pre-order, the given node first, so a parent always comes
	 * before its children. A node whose children list is null ends its branch.
	 */
	public static void getTreeNodeChildren(TreeNode treeNode, List<String> treeNodeList){
		String treeNodeId = treeNode.getId();
		treeNodeList.add(treeNodeId);
		List<TreeNode> childTreeNodeList = treeNode.getChildren();
		if (childTreeNodeList != null) {
			for (TreeNode childTreeNode : childTreeNodeList) {
				getTreeNodeChildren(childTreeNode, treeNodeList);
			}
		}
	}

    /**
     * For each main page id, builds a script that first deletes the page's card config and layout
     * rows, with language tables before their base tables, and then re-inserts them from the
     * current data. Any XML data from the builder is collected alongside. A repeated id replaces
     * the earlier entry in the result.
     */
    public static Map<Long, PortalSchemeFile> exportAppPageScheme(List<Long> mainPageIds) {
        Map<Long, PortalSchemeFile> portalSchemeFileMap = new HashMap<>(20);
        for (long mainPageId : mainPageIds) {
            StringBuilder sqlBuilder = new StringBuilder();
            // 先将页面方案先删除
            sqlBuilder.append("DELETE FROM T_BAS_CARDCONFIG_L WHERE FID IN ").append("(SELECT FID FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = ").append(String.valueOf(mainPageId)).append(");").append("\t\n");
            // The deletes come first so that running the script replaces the target's rows instead
            // of colliding with existing keys.
            sqlBuilder.append("DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = ").append(String.valueOf(mainPageId)).append(";").append("\t\n");
            sqlBuilder.append("DELETE FROM T_BAS_MAINPAGELAYOUT_L WHERE FID = ").append(String.valueOf(mainPageId)).append(";").append("\t\n");
            sqlBuilder.append("DELETE FROM T_BAS_MAINPAGELAYOUT_L WHERE FID = ").append(String.valueOf(mainPageId)).append(";").append("\t\n");
            sqlBuilder.append("DELETE FROM T_BAS_MAINPAGELAYOUT WHERE FID = ").append(String.valueOf(mainPageId)).append(";").append("\t\n");

            PortalSchemeFile portalSchemeFile = new PortalSchemeFile();
            // The file name carries the page id and a timestamp to the second, for example
            // wb_portal_scheme_100_20240101120000.sql.
            portalSchemeFile.setFileName("wb_portal_scheme_" + mainPageId + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".sql");
            //card config lang
            PreInsDataScriptBuilder cardConfigLangBuilder = new PreInsDataScriptBuilder();
            Map<String, Object> cardConfigLangResult = new HashMap<>();
            String cardConfigLangFields = "FPKID, FID, FLOCALEID, FCARDTITLE, FCUSTOMNAME  ";
            StringBuilder cardConfigLangWhere = new StringBuilder();
            cardConfigLangWhere.append("fid in (select fid from t_bas_cardconfig where fmainpageid = ").append(mainPageId).append(")");
            try {
                // Each builder returns a map with sql text and, when present, an xml map of file
                // names to content; both are merged into the scheme. Any failure is wrapped in a
                // KDBizException with the KSQLExpPlugin message.
                cardConfigLangResult.putAll(cardConfigLangBuilder.genInsertSQLScript(DBRoute.basedata, "t_bas_cardconfig_l", cardConfigLangFields, cardConfigLangWhere.toString(),null,null));
                if (StringUtils.isNotEmpty((String) cardConfigLangResult.get("sql"))) {
                    sqlBuilder.append((String) cardConfigLangResult.get("sql"));
                }
                if (cardConfigLangResult.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map<? extends String, ? extends StringWriter>) cardConfigLangResult.get("xml"));
                }
            } catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            //cardconfig
            PreInsDataScriptBuilder cardConfigBuilder = new PreInsDataScriptBuilder();
            Map<String, Object> cardConfigResult = new HashMap<>();
            String cardConfigFields = "FID, FUSERID, FTYPE, FCONFIG, FMAINPAGEID, FCARDID ";
            StringBuilder cardConfigWhere = new StringBuilder();
            cardConfigWhere.append("FMAINPAGEID = ").append(mainPageId);
            try {
                cardConfigResult.putAll(cardConfigBuilder.genInsertSQLScript(DBRoute.basedata, "t_bas_cardconfig", cardConfigFields, cardConfigWhere.toString(),null,null));
                if (StringUtils.isNotEmpty((String) cardConfigResult.get("sql"))) {
                    // Card config inserts are rewritten before they are appended, so analysis
                    // cards carry converted configuration.
                    processExportCardConfig(cardConfigResult);
                    sqlBuilder.append((String) cardConfigResult.get("sql"));
                }
                if (cardConfigResult.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map<? extends String, ? extends StringWriter>) cardConfigResult.get("xml"));
                }
            } catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            //main page lang
            PreInsDataScriptBuilder mainPageLangBuilder = new PreInsDataScriptBuilder();
            Map<String, Object> mainPageLangResult = new HashMap<>();
            String mainPageLangFields = "FPKID, FID, FLOCALEID, FNAME ";
            StringBuilder mainPageLangWhere = new StringBuilder();
            mainPageLangWhere.append("FID = ").append(mainPageId);
            try {
                mainPageLangResult.putAll(mainPageLangBuilder.genInsertSQLScript(DBRoute.basedata, "t_bas_mainpagelayout_l", mainPageLangFields, mainPageLangWhere.toString(),null,null));
                if (StringUtils.isNotEmpty((String) mainPageLangResult.get("sql"))) {
                    sqlBuilder.append((String) mainPageLangResult.get("sql"));
                }
                if (mainPageLangResult.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map<? extends String, ? extends StringWriter>) mainPageLangResult.get("xml"));
                }
            } catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            //main page
            PreInsDataScriptBuilder mainPageBuilder = new PreInsDataScriptBuilder();
            Map<String, Object> mainPageResult = new HashMap<>();
            String tableName = "t_bas_mainpagelayout";
            String selectField = "FID, FUSERID, FTYPE, FBIZAPPID, FLAYOUT, FNUMBER, FENABLE, FCUSTOMABLE, FISMULTIORG, FISPRESET, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDISABLERID, FDISABLETIME, FSCHEMETYPE,FFORMNUM ";
            StringBuilder whereField = new StringBuilder();
            whereField.append("FID = ").append(mainPageId);
            try {
                mainPageResult.putAll(mainPageBuilder.genInsertSQLScript(DBRoute.basedata, tableName, selectField, whereField.toString(),null,null));
                if (StringUtils.isNotEmpty((String) mainPageResult.get("sql"))) {
                    sqlBuilder.append((String) mainPageResult.get("sql"));
                }
                if (mainPageResult.get("xml") != null) {
                    portalSchemeFile.getXmlMap().putAll((Map<? extends String, ? extends StringWriter>) mainPageResult.get("xml"));
                }
            } catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format(KSQLEXP_PLUGIN_ERROR_S, e.getMessage())});
            }

            // Statement order in the final script is the deletes, then card config language, card
            // config, page language and page rows.
            portalSchemeFile.setSql(sqlBuilder.toString());
            portalSchemeFileMap.put(mainPageId, portalSchemeFile);
        }
        return portalSchemeFileMap;
    }


    /**
     * The single preprocessing step for exported card config SQL, applied in place to the
     * builder's result map.
     */
    private static void processExportCardConfig(Map<String, Object> exportCardConfigSqlInfo) {
        // 处理轻分析卡片配置
        processExportQingCardConfig(exportCardConfigSqlInfo);
    }

    /**
     * 将轻分析卡片插入语句中的配置json交由轻分析服务转换
     * @param exportCardConfigSqlInfo 导出页面方案信息
     */
    private static void processExportQingCardConfig(Map<String, Object> exportCardConfigSqlInfo) {
        // 1.循环各个sql
        String allSql = (String) exportCardConfigSqlInfo.get("sql");
        // A missing or blank script leaves the map unchanged.
        if (StringUtils.isBlank(allSql)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Statements are split on ; and only non-blank pieces are kept and re-ended with ;, so
        // empty fragments left by the split are dropped.
        String[] sqlArr = allSql.split(";");
        for (String curSql : sqlArr) {
            if (!StringUtils.isBlank(curSql)) {
                StringBuilder curSqlSb = new StringBuilder(curSql);
                // 2.对于CardConfig
                if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql.contains("'bos_card_qing'")) {
                    // 3.获取sql中的配置json
                    int startIndex = curSql.indexOf("'{");
                    // The JSON runs from the first '{ to the last }'; for example, in
                    // ...,'{"a":1}',... the substring between these indices is {"a":1} without
                    // quotes.
                    int endIndex = curSql.lastIndexOf("}'");
                    String configJsonStr = curSql.substring(startIndex + 1, endIndex + 1);
                    // 4.将卡片id转换为路径
                    String resultStr = invokeBOSService(configJsonStr);
                    // The same range is replaced with the service's result, so the surrounding
                    // quotes and the rest of the statement stay as they were.
                    curSqlSb.replace(startIndex + 1, endIndex + 1, resultStr);
                }
                sb.append(curSqlSb).append(";");
            }
        }
        // The rebuilt script replaces the original under the sql key, and the caller then appends
        // it.
        exportCardConfigSqlInfo.put("sql", sb.toString());
    }

	/**
	 * Sends the card configuration JSON to the qing QingService method switchHomepageCardIdToPath
	 * through the dispatch helper and returns its string result.
	 */
	private static String invokeBOSService(String configJsonStr) {
		return (String) DispatchServiceHelper.invokeBOSService("qing", "QingService",
                "switchHomepageCardIdToPath", new Object[]{configJsonStr});
	}
}
