/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
