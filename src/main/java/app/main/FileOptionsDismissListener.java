package app.main;

import androidx.appcompat.widget.PopupMenu;

/**
 * Forgets a closed popup of select mode. The options popup closes after its item is handled, so a
 * bit rate menu it opened stays marked showing for dismissFileOptions.
 */
public class FileOptionsDismissListener implements PopupMenu.OnDismissListener {
    public final MainTabsFragment owner;

    public FileOptionsDismissListener(MainTabsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        if (menu == owner.fileOptionsMenu) {
            owner.fileOptionsMenu = null;
        } else if (menu == owner.tempFileOptionsMenu) {
            owner.tempFileOptionsMenu = null;
        }
        owner.fileMenuShowing = owner.fileOptionsMenu != null || owner.tempFileOptionsMenu != null;
    }
}
