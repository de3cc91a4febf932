// Заглушка API Paper
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Component displayName;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /**
     * Unlike Paper, this never returns null, even for air, and the meta carries only a display
     * name.
     */
    public ItemMeta getItemMeta() {
        Component[] name = { displayName };
        return new ItemMeta() {
            public Component displayName() { return name[0]; }
            public void displayName(Component displayName) { name[0] = displayName; }
        };
    }

    public boolean setItemMeta(ItemMeta meta) {
        displayName = meta.displayName();
        return true;
    }
}
