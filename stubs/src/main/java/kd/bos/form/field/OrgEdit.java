// Stand-in organisation field: a basedata field of bos_org.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
	public void setIsOrgBaseAdmin(boolean isOrgBaseAdmin) {
		state.put("isOrgBaseAdmin", isOrgBaseAdmin);
	}
}
