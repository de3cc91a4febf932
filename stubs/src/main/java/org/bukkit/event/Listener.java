// Заглушка API Paper
package org.bukkit.event;

public interface Listener {
}
