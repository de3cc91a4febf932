// Заглушка API Paper
package org.bukkit.scheduler;

public interface BukkitTask {
}
