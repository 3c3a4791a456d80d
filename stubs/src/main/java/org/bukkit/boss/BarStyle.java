/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
