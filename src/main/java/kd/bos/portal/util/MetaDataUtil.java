/*
 * Thin instance wrapper that passes form number checks to its own DesignerData, created in the
 * constructor.
 */
package kd.bos.portal.util;

import kd.bos.designer.dao.DesignerData;

public class MetaDataUtil {


	private DesignerData designerData;

	public MetaDataUtil() {
    	designerData = new DesignerData();
	}
	
	public boolean checkNumber(String number) {
		return designerData.checkNumber(number);
	}

}
