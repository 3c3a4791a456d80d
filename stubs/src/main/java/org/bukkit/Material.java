/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit;

public enum Material {
    AIR(0),
    STONE(64),
    DIRT(64),
    DIAMOND(64),
    GOLD_INGOT(64),
    DIAMOND_SWORD(1),
    NETHERITE_SWORD(1),
    ENCHANTED_BOOK(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isItem() {
        return this != AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
