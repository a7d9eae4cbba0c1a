/*
 * Parses XML text with a new SAXReader on each call, turning off external general and parameter
 * entities and external DTD loading before reading from memory.
 */
package kd.bos.portal.util;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 解析xml文本，禁止解析外部实体
 */
public class DocumentParseUtil {

	private static Log logger = LogFactory.getLog(DocumentParseUtil.class);

	public static Document parseText(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// An unsupported feature is only logged; parsing still goes ahead with the features
			// set before it.
			logger.error(e);
		}
		return reader.read(new StringReader(text));
	}
}
