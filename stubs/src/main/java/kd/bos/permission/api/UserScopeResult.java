// Stand-in user scope of an administrator: all users, or the listed user ids.
package kd.bos.permission.api;

import java.util.List;

public class UserScopeResult {
	private final boolean allUser;
	private final List<Long> userIDs;

	public UserScopeResult(boolean allUser, List<Long> userIDs) {
		this.allUser = allUser;
		this.userIDs = userIDs;
	}

	public boolean isAllUser() {
		return allUser;
	}

	public List<Long> getUserIDs() {
		return userIDs;
	}
}
