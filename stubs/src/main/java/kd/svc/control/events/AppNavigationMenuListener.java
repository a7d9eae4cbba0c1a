// Stand-in listener of the app navigation menu's events.
package kd.svc.control.events;

public interface AppNavigationMenuListener {
	default void appItemClick(AppNavigationMenuEvent evt) {
	}

	default void menuClick(AppNavigationMenuEvent evt) {
	}

	default void cloudOrderChange(AppNavigationMenuEvent evt) {
	}

	default void appOrderChange(AppNavigationMenuEvent evt) {
	}

	default void favoriteItemClick(AppNavigationMenuEvent evt) {
	}

	default void addFavorite(AppNavigationMenuEvent evt) {
	}
}
