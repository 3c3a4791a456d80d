/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit.event;

/** The stand-in server finds listeners by their @EventHandler methods, so the list holds nothing. */
public class HandlerList {
}
