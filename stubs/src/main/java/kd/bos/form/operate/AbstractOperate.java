// Stand-in operation of a view: its operation key.
package kd.bos.form.operate;

public class AbstractOperate {
	private String operateKey;

	/** Host side: the operation's key. */
	public void init(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
