// Заглушка API Paper
package org.bukkit.entity;

public interface Entity {
}
