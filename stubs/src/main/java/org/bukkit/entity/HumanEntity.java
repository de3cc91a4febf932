// Заглушка API Paper
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
