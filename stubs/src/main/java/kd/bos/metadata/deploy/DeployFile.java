// Stand-in deploy file: a file name and its text.
package kd.bos.metadata.deploy;

public class DeployFile {
	private final String fileName;
	private final String content;

	public DeployFile(String fileName, String content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContent() {
		return content;
	}
}
