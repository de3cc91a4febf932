// Заглушка API Paper
package org.bukkit.plugin;

public interface Plugin {
}
