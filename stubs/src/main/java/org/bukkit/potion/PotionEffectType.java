// Заглушка API Paper
package org.bukkit.potion;

public abstract class PotionEffectType {
    /**
     * Only BLINDNESS is defined here, unlike Paper.
     */
    public static final PotionEffectType BLINDNESS = new PotionEffectType() {
        @Override
        public String toString() { return "BLINDNESS"; }
    };
}
