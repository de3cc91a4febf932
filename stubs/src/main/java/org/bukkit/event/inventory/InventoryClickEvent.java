// Заглушка API Paper
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper, this event holds no inventory view, click type or action, and every value is fixed
 * when it is constructed.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final ItemStack currentItem;
    private final int rawSlot;

    public InventoryClickEvent(HumanEntity whoClicked, ItemStack currentItem, int rawSlot) { this.whoClicked = whoClicked; this.currentItem = currentItem; this.rawSlot = rawSlot; }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public ItemStack getCurrentItem() { return currentItem; }
    public int getRawSlot() { return rawSlot; }
}
