// Заглушка API Paper
package org.bukkit.inventory;

public interface InventoryHolder {
}
