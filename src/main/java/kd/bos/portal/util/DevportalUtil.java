/*
 * Static helpers for developer-portal export and UI work: reading classpath XML into JSON arrays,
 * checking app access, grafting menu nodes onto tree leaves, listing files, zipping export
 * folders, pretty-printing and writing JSON, resolving app versions and running SQL on the
 * basedata route. The patch zipFiles gathers known files and folders under an export root and
 * hands them to zipPatchFile. That method writes top-level files itself and passes folders to
 * zipFile, which cuts entry names from absolute paths at marker folder names. The logger is the
 * only shared state, and most file paths pass through checkFilePath first.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.DBVersion;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DevportalUtil {

    public final static String KDPKGS_XML = "kdpkgs.xml";
    public final static String ERROR_INFO_TXT = "errorInfo.txt";
    public final static String APP_INFO_XML = "appInfo.xml";
    public final static String RESOURCE = "resource";
    public final static String CUSTOM = "custom";
    public final static String UPLOADSOURCE = "uploadsource";
    public final static String JSON = ".json";

    private static Log logger = LogFactory.getLog(DevportalUtil.class);
    public final static String ERROR = "ERROR";
    /**
     * Unit of indentation for indent; each nesting level in formatJson adds one copy of these
     * three spaces.
     */
    private static final String SPACE = "   ";
    /**
     * 读取xml配置信息
     *
     * @param xmlFileName xml的文件名称
     */
    public static JSONArray readXML(String xmlFileName) {
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser rejects a feature, the error is only logged and the document is still
            // read.
            logger.error(e);
        }
        // 读取XML文件
        URL xmlUrl = DevportalUtil.class.getResource(xmlFileName);
        JSONArray jsonArray = new JSONArray();
        try {
            // The name was resolved by Class.getResource, so a name without a leading slash is
            // looked up in this class's package on the classpath.
            Document doc = reader.read(xmlUrl);
            /**
             * 获取根节点
             */
            Element rootElement = doc.getRootElement();
            jsonArray = getChildElements(rootElement);
            return jsonArray;
        } catch (DocumentException e) {
            // Parse errors surface as an OrmException carrying the parser message.
            throw new OrmException("Deserialize.DocumentException", e.getMessage());
        }
    }

    /**
     * 获取子节点
     */
    private static JSONArray getChildElements(Element parentElement) {

        // Builds one JSONObject for each element child of parentElement, keyed by the names of
        // that element's own child elements; text and other non-element nodes are skipped.
        // Example: <apps><app><id>1</id><name>a</name></app></apps> read from the root gives
        // [{"id":"1","name":"a"}].
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < parentElement.nodeCount(); i++) {
            JSONObject map = new JSONObject();
            if (parentElement.getXPathResult(i) instanceof Element) {
                Element element = (Element) parentElement.getXPathResult(i);
                for (int j = 0; j < element.nodeCount(); j++) {
                    if (element.getXPathResult(j) instanceof Element) {
                        Element childElement = (Element) element.getXPathResult(j);
                        // nodeCount counts text nodes too. An element holding a single node,
                        // whether text or one child element, yields its string value. An element
                        // with several nodes recurses and yields an array. A repeated child name
                        // replaces the earlier key.
                        if (childElement.nodeCount() > 1) {
                            JSONArray childElements = getChildElements(childElement);
                            map.put(childElement.getName(), childElements);
                        } else {
                            map.put(childElement.getName(), childElement.getStringValue());
                        }
                    }
                }
                jsonArray.add(map);
            }
        }
        return jsonArray;
    }

    /**
     * 校验应用权限
     *
     * @param appId 应用id
     */
    public static boolean checkAppPermission(String appId) {
        // The user id comes from the current request context and must parse as a long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Boolean isHasPermission = false;
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        String bizAppId = null;
        boolean isAllUserApp = false;
        // An unknown appId leaves isAllUserApp false and bizAppId null, so the decision goes to
        // PermissionServiceHelper with a null id.
        if (app != null) {
            isAllUserApp = app.isAllUserApp();
            bizAppId = app.getId();
        }
        // Apps open to all users skip the per-user permission check.
        if (isAllUserApp) {
            isHasPermission = true;
        } else {
            isHasPermission = PermissionServiceHelper.checkUserBizApp(userId, bizAppId);
        }
        return isHasPermission;
    }

    /**
     * 开发门户，可以在同一父节点增加多个子节点<br>
     */
    public static TreeMenuNode buildNode(TreeMenuNode pnode, List<TreeMenuNode> childNode) {
        // Leaves are collected once, before any child is added, and keyed by node id; a later
        // duplicate id overwrites an earlier one.
        Map<String, TreeMenuNode> leafNodeMap = new HashMap<String, TreeMenuNode>();
        getLeafNodes(leafNodeMap, pnode);
        for (int i = 0; i < childNode.size(); i++) {
            TreeMenuNode cnode = childNode.get(i);
            String parentID = cnode.getParentid();
            // A child whose parentid is not a leaf of pnode is dropped. Nodes in childNode cannot
            // act as parents for each other, because they were never put into the map.
            if (leafNodeMap.containsKey(parentID)) {
                TreeMenuNode parNode = leafNodeMap.get(parentID);
                // Appends at the end: the index is the current child count, or 0 while the list is
                // null, so several children of the same leaf keep their list order.
                int seq = 0;
                if (parNode.getChildren() != null) {
                    seq = parNode.getChildren().size();
                }
                parNode.addChild(seq, cnode);
            }
        }
        return pnode;
    }

    /**
     * 获取叶子节点<br>
     */
    public static void getLeafNodes(Map<String, TreeMenuNode> map, TreeMenuNode node) {
        // A node counts as a leaf only when getChildren() is null; a node with an empty child list
        // is neither recorded nor descended into.
        if (node.getChildren() != null) {
            Iterator<TreeMenuNode> it = node.getChildren().iterator();
            while (it.hasNext()) {
                TreeMenuNode childNode = it.next();
                getLeafNodes(map, childNode);
            }
        } else {
            map.put(node.getId(), node);
            return;
        }
    }

    /**
     * 递归获取所有文件路径
     *
     * @param path     文件路径
     * @param fileList 文件集合
     */
    public static List<String> recursiveFiles(String path, List<String> fileList) {
        logger.info("|recursiveFiles.path:" + path);
        String checkPath = checkFilePath(path);
        File file = new File(checkPath);
        File[] files = file.listFiles();
        // An empty folder, a missing path or a plain file returns a new empty list instead of
        // fileList. The recursive calls below ignore the return value, so found files reach the
        // caller only through fileList.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        for (File f : files) {
            if (f.isDirectory()) {
                recursiveFiles(f.getAbsolutePath(), fileList);
            } else if (f.isFile()) {
                fileList.add(f.getAbsolutePath());
            }
        }
        return fileList;
    }

    /**
     * 文件打包
     *
     * @param zipNames 应用zip包的名称（数据模型、报表、工作流）
     * @param zipPath  zip包存储路径
     */
    public static void zipFiles(List<String> zipNames, String zipPath, String defaultAppPackageName) {
        // Candidates are added only when they exist, in a fixed order: kdpkgs.xml, errorInfo.txt,
        // appInfo.xml, each dm/<name>.zip, then the jar, resource/custom and resource/uploadsource
        // folders. The raw path string is stored, and only the existence check uses the normalized
        // form.
        JSONArray files = new JSONArray();

        //新增元数据包kdpkgs.xml
        String packageXML = zipPath + File.separator + KDPKGS_XML;
        File packageXMLFile = new File(SecurityUtils.normalize(packageXML));
        if (packageXMLFile.exists()) {
            files.add(packageXML);
        }

        //日志文件
        String errorLog = zipPath + File.separator + ERROR_INFO_TXT;
        File errorLogFile = new File(SecurityUtils.normalize(errorLog));
        if (errorLogFile.exists()) {
            files.add(errorLog);
        }

        // 基础信息配置文件
        String appInfo = zipPath + File.separator + APP_INFO_XML;
        File appInfoFile = new File(SecurityUtils.normalize(appInfo));
        if (appInfoFile.exists()) {
            files.add(appInfo);
        }

        for (String zipName : zipNames) {
            //应用zip包路径

            String zipAppPath = zipPath + File.separator + "dm" + File.separator + zipName + ".zip";
            File zipAppFile = new File(SecurityUtils.normalize(zipAppPath));
            if (zipAppFile.exists()) {
                files.add(zipAppPath);
            }
        }

        // 应用的依赖jar包路径
        String libPath = zipPath + File.separator + "jar";
        File libFile = new File(SecurityUtils.normalize(libPath));
        if (libFile.exists()) {
            files.add(libPath);
        }

        //需要打包的自定义资源路径（js、css）

        String customResourcePath = zipPath + File.separator + RESOURCE + File.separator + CUSTOM;
        File customResourceFile = new File(SecurityUtils.normalize(customResourcePath ));
        if (customResourceFile.exists()) {
            files.add(customResourcePath);
        }

        // 需要打包的静态资源路径
        String staticResourcePath = zipPath + File.separator + RESOURCE + File.separator + UPLOADSOURCE;
        File staticResourceFile = new File(SecurityUtils.normalize(staticResourcePath));
        if (staticResourceFile.exists()) {
            files.add(staticResourcePath);
        }

        // 最终打包结果zip包路径
        File zipFile = new File(SecurityUtils.normalize(zipPath + File.separator + defaultAppPackageName + ".zip"));
        // The result is written inside zipPath itself as <defaultAppPackageName>.zip; an
        // IOException while opening or closing it is rethrown unchecked.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            // zipNames is passed on so that zipPatchFile can recognise the app zips and keep their
            // dm/ prefix.
            zipPatchFile(files, out, zipNames);
        } catch (IOException e) {
            //zip创建失败抛出异常
            throw new RuntimeException(e);
        }
    }

    /**
     * 文件打包<br>
     */
    public static void zipFiles(String zipName, String localPath, List<File> fileList) {
        JSONArray files = new JSONArray();

        // 基础内容文件
        String MetadataPath = localPath + File.separator + "metadata";
        logger.info("|zipFiles.MetadataPath:" + MetadataPath);
        String checkMetadataPath = checkFilePath(MetadataPath);
        File MetadataFile = new File(checkMetadataPath);
        // The metadata folder is zipped on its own with pathSign "metadata", which selects the
        // webapp- and metadata-relative entry names in zipFile; the caller's files use a blank
        // pathSign.
        JSONArray metadataFiles = new JSONArray();
        if (MetadataFile.exists()) {
            metadataFiles.add(MetadataPath);
        }

        // A null or empty fileList leaves only the metadata entries.
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                files.add(file.getAbsolutePath());
            }
        }
        logger.info("|zipFiles.localPath + File.separator + zipName.zip:" + localPath + File.separator + zipName + ".zip");
        String checkLocalPathZip = checkFilePath(localPath + File.separator + zipName + ".zip");
        File zipFile = new File(checkLocalPathZip);
        // Output goes to localPath/<zipName>.zip, with metadata entries written before the listed
        // files; IO errors are rethrown unchecked.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            zipFile(metadataFiles, out, "metadata");
            zipFile(files, out, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 文件打包<br>
     */
    public static void zipFile(JSONArray files, ZipOutputStream out, String pathSign) {
        // Folders are expanded into their children's absolute paths and zipped recursively with
        // the same pathSign. A file whose start index t stays -1 is skipped without error.
        for (int i = 0; i < files.size(); i++) {
            logger.info("|zipFile.files.get(i):" + (String) files.get(i));
            File file = new File(checkFilePath((String) files.get(i)));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    tempFiles.add(tempFile.getAbsolutePath());
                }
                zipFile(tempFiles, out, pathSign);
            } else {
                String path = file.getAbsolutePath();
                String fileName = file.getName();
                // t marks where the entry name starts inside the absolute path, and each later
                // matching rule overrides earlier ones.
                int t = -1;

                if (path.contains("datamodel")) {
                    t = path.indexOf("datamodel");
                }

                String jar = "jar";
                // Example: /exp/jar/lib.zip gives the entry jar/lib.zip. A file whose own name
                // contains "jar" is not matched by this rule.
                if (path.contains(jar) && path.endsWith(".zip") && !fileName.contains(jar)) {
                    t = path.indexOf(jar);
                }

                // With a pathSign, a non-JSON path containing it is cut from "webapp", and is
                // skipped if the path has no "webapp". A JSON path is cut at pathSign.
                if (StringUtils.isNotBlank(pathSign)) {
                    // metadata下的资源文件截取路径(不包括微服务和移动)
                    if (path.contains(pathSign) && !path.contains(JSON)) {
                        t = path.indexOf("webapp");
                    } else if (path.contains(JSON)) {
                        // json文件路径截取
                        t = path.indexOf(pathSign);
                    }
                } else {
                    // 资源文件默认打包到resource文件夹下
                    if ((path.contains(CUSTOM) || path.contains(UPLOADSOURCE)) && path.endsWith(".zip") && (!fileName.contains(CUSTOM) && !fileName.contains(UPLOADSOURCE))) {
                        // Example: /exp/resource/custom/a.zip gives resource/custom/a.zip.
                        t = path.indexOf(RESOURCE);
                    }
                }

                if (t != -1) {
                    if (path.endsWith(JSON)) {
                        // For JSON, the pathSign and the separator after it are dropped:
                        // /exp/metadata/form/a.json with pathSign "metadata" gives form/a.json.
                        path = path.substring(t + pathSign.length() + 1, path.length());
                    } else {
                        path = path.substring(t, path.length());
                    }
                    // Backslashes become '/', so entry names use forward slashes whatever the
                    // platform separator is.
                    if (path.contains("\\")) {
                        path = path.replace("\\", "/");
                    }

                    // The file is copied in 1 KB chunks into a deflated entry. Any failure,
                    // including a duplicate entry name rejected by ZipOutputStream, becomes a
                    // KDBizException with the original message.
                    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        ZipEntry entry = new ZipEntry(path);
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        int Length = 0;
                        byte[] buf = new byte[1024];
                        while ((Length = in.read(buf)) != -1) {
                            out.write(buf, 0, Length);
                        }
                        out.closeEntry();
                    } catch (Exception exception) {
                        throw new KDBizException(exception.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 文件打包<br>
     */
    private static void zipPatchFile(JSONArray files, ZipOutputStream out, List<String> zipNames) {
        // Top-level files are named from their marker name onward. Folders are handed to zipFile
        // with a blank pathSign, so only files matching its datamodel, jar or resource rules are
        // written from them.
        for (int i = 0; i < files.size(); i++) {
            logger.info("|zipPatchFile.(String) files.get(i):" + (String) files.get(i));
            File file = new File(checkFilePath((String) files.get(i)));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    tempFiles.add(tempFile.getAbsolutePath());
                }
                zipFile(tempFiles, out, "");
            } else {
                String path = file.getAbsolutePath();
                int t = -1;
                if (path.contains(KDPKGS_XML)) {
                    t = path.indexOf(KDPKGS_XML);
                }
                if (path.contains(ERROR_INFO_TXT)) {
                    t = path.indexOf(ERROR_INFO_TXT);
                }
                if (path.contains(APP_INFO_XML)) {
                    t = path.indexOf(APP_INFO_XML);
                }
                // When several zip names match the end of the path, the last one in zipNames wins.
                if (path.endsWith(".zip")) {
                    for (String zipName : zipNames) {
                        if (path.endsWith(zipName + ".zip")) {
                            t = path.indexOf(zipName + ".zip");
                        }
                    }
                }
                if (t != -1) {
                    if (path.endsWith(".zip")) {
                        // Backing up three characters keeps the "dm" folder and its separator:
                        // /exp/dm/app.zip gives dm/app.zip.
                        path = path.substring(t - 3, path.length());
                    } else {
                        // kdpkgs.xml, errorInfo.txt and appInfo.xml land at the zip root.
                        path = path.substring(t, path.length());
                    }
                    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        ZipEntry entry = new ZipEntry(path);
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        int Length = 0;
                        byte[] buf = new byte[1024];
                        while ((Length = in.read(buf)) != -1) {
                            out.write(buf, 0, Length);
                        }
                        out.closeEntry();
                    } catch (Exception exception) {
                        throw new KDBizException(exception.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 获取应用版本号<br>
     */
    public static String getAppVerion(String appNum) {
        // The result is the app's own version when DBVersion has one. Otherwise it is an empty
        // string if the number exists in bos_devportal_bizapp, or else the global database
        // version, which is also returned for a blank appNum.
        String version = DBVersion.getVer();
        if (StringUtils.isNotBlank(appNum)) {
            // 开发门户中存在的应用，版本号先置空
            QFilter filter = new QFilter("number", "=", appNum);
            if (QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{filter})) {
                version = "";
            }
            String appVer = DBVersion.getAppVer(appNum);
            if (StringUtils.isNotBlank(appVer)) {
                version = appVer;
            }
        }
        return version;
    }

    /**
     * 创建json文件<br>
     */
    public static boolean createJsonFile(String jsonString, String filePath, String fileName) {
        // 标记文件生成是否成功
        boolean flag = true;
        OutputStreamWriter write = null;
        String fullPath = filePath + File.separator + fileName + ".json";
        // Returns false on any exception without logging it; true means the formatted text was
        // written and flushed.
        try {
            logger.info("|createJsonFile.fullPath:" + fullPath);
            String checkFullPath = checkFilePath(fullPath);
            File file = new File(checkFullPath);
            // Missing parent folders are created, and an existing file is deleted and created
            // again before writing.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                boolean deleteFlag = file.delete();
                logger.info(String.format("deleteFlag:%s", deleteFlag));
            }
            boolean createNewFileFlag = file.createNewFile();
            logger.info(String.format("createNewFileFlag:%s", createNewFileFlag));
            // Text is formatted by formatJson and then written as UTF-8, whatever the platform
            // default charset.
            jsonString = formatJson(jsonString);
            write = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            write.write(jsonString);
            write.flush();
        } catch (Exception e) {
            flag = false;
        } finally {
            // The writer is closed even after a failure, and a close error is only logged.
            if (write != null) {
                try {
                    write.close();
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        }

        return flag;
    }

    /**
     * json字符串格式化
     */
    public static String formatJson(String json) {
        // Each opening bracket raises the indent level by one and each closing bracket lowers it;
        // all other characters are copied unchanged. Example: {"a":[1]} puts "[" on a new line at
        // level 1 (three spaces) and 1 at level 2, and each closing bracket goes on its own line
        // one level up.
        StringBuilder result = new StringBuilder();
        int length = json.length();
        int number = 0;
        char key;
        for (int i = 0; i < length; i++) {
            key = json.charAt(i);
            if ((key == '[') || (key == '{')) {// 如果当前字符是前方括号、前花括号做如下处理：
                if ((i - 1 > 0) && (json.charAt(i - 1) == ':')) {// 如果前面还有字符，并且字符为“：”，打印：换行和缩进字符字符串
                    result.append('\n');
                    result.append(indent(number));
                }
                result.append(key);// 前方括号、前花括号，的后面必须换行。打印：换行
                result.append('\n');

                number++;// 每出现一次前方括号、前花括号；缩进次数增加一次。打印：新行缩进
                result.append(indent(number));
                continue;
            }
            if ((key == ']') || (key == '}')) {// 如果当前字符是后方括号、后花括号做如下处理：
                result.append('\n');

                number--;// 每出现一次后方括号、后花括号；缩进次数减少一次。打印：缩进
                result.append(indent(number));

                result.append(key);
                // No line break follows a closing bracket that is directly followed by a comma, so
                // the comma stays on that line; none follows the final character either.
                if ((i + 1 < length) && (json.charAt(i + 1) != ',')) {
                    result.append('\n');
                }
                continue;
            }
            // 正常逻辑，逐个字符打印。
            result.append(key);
        }
        return result.toString();
    }

    /**
     * 获取空格<br>
     */
    private static String indent(int number) {
        // A zero or negative level gives an empty string.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < number; i++) {
            result.append(SPACE);
        }
        return result.toString();
    }

    /**
     * 执行sql<br>
     */
    public static void insertDevVersion(List<String> sqlList) {

        // Each SQL string runs on its own, with no parameters, in list order, on the basedata
        // route; an empty list runs nothing.
        List<SqlObject> list = new ArrayList<>();
        sqlList.forEach(sql -> list.add(new SqlObject(sql, null)));
        if (list.size() > 0) {
            for (SqlObject sqlObject : list)
                executeSQL(sqlObject);
        }
    }

    private static void executeSQL(SqlObject sqlObject) {
        // 执行常规sql
        DB.execute(DBRoute.basedata, sqlObject.getSql(), null);
    }

    /**
     * 查询源版本号<br>
     */
    public static String selectSourceVersion(String sql, SqlParameter[] params, String defaultVal) {
        // Returns the first column of the first row, and defaultVal only when there is no row. A
        // SQL NULL in that column comes back as null, not defaultVal.
        return DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return defaultVal;
            }
        });
    }

    /**
     * 防止路径解析问题<br>
     */
    public static String checkFilePath(String path) {
        // Every "../" becomes "#", so "a/../b" becomes "a/#b".
        return path.replace("../", "#");
    }
}
