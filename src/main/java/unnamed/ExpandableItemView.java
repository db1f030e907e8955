/*
 * Adds setters for the expanded state and for showing only when expanded to a menu item view.
 */
package unnamed;

import androidx.appcompat.view.menu.MenuView;

public interface ExpandableItemView extends MenuView.ItemView
{
    void setExpanded(final boolean p0);
    
    void setOnlyShowWhenExpanded(final boolean p0);
}
