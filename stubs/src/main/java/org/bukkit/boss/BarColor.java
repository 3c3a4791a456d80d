/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
