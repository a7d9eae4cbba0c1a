// Stand-in bill type export file: a file name and its lines.
package kd.bos.servicehelper.billtype.entity;

import java.util.List;

public class BillTypeFile {
	private String fileName;
	private List<String> fileContent;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<String> getFileContent() {
		return fileContent;
	}

	public void setFileContent(List<String> fileContent) {
		this.fileContent = fileContent;
	}
}
