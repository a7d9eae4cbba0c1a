/*
 * Carries an output file name, an SQL text and named StringWriter buffers for XML, as a plain
 * holder with no logic.
 */
package kd.bos.portal.model;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class PortalSchemeFile {

	private String fileName;
	private String sql;
	/**
	 * Starts as an empty map; setXmlMap replaces the reference, so the caller's map is shared from
	 * then on.
	 */
	private Map<String,StringWriter> xmlMap=new HashMap<String,StringWriter>();
	 
	public  void setFileName(String fileName){
		this.fileName=fileName; 
	}
	
	public  void setSql(String sql){
		this.sql=sql;
	}
	
	public  void setXmlMap(Map<String,StringWriter> xmlMap){
		this.xmlMap=xmlMap; 
	}
	
	public String getFileName(){
		return this.fileName;
	}
	
	public String getSql(){
		return this.sql;
	}
	
	public Map<String,StringWriter> getXmlMap(){
		return this.xmlMap; 
	}
	
	
}
