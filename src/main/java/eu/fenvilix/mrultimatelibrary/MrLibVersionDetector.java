package eu.fenvilix.mrultimatelibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

public class MrLibVersionDetector {

    /**
     * Takes the first "(MC: a.b)" or "(MC: a.b.c)" in Bukkit.getVersion(). For example, "(MC:
     * 1.20.1)" gives [1, 20, 1] and "(MC: 26.1)" gives [26, 1].
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\(MC: (\\d+)\\.(\\d+)(?:\\.(\\d+))?\\)");

    /**
     * Once set, including to "Unknown", this value is returned until clearCache runs, even if a
     * later parse would succeed.
     */
    private static String cachedVersion = null;

    /**
     * Holds two or three parts; null means no successful match yet.
     */
    private static int[] cachedVersionParts = null;

    /**
     * Gets the full server version string.
     *
     * @return the full version string (e.g. "git-Paper-39 (MC: 26.1)")
     */
    public static String getFullVersion() {
        return Bukkit.getVersion();
    }

    /**
     * Gets the extracted Minecraft version number.
     *
     * @return version string (e.g. "1.21.11", "1.20.1", "26.1")
     */
    public static String getVersion() {
        if (cachedVersion != null)
            return cachedVersion;

        parseVersion();

        if (cachedVersionParts == null) {
            cachedVersion = "Unknown";
            return cachedVersion;
        }

        int[] parts = cachedVersionParts;

        // For example, [1, 20, 1] gives "1.20.1" and [26, 1] gives "26.1".
        cachedVersion = parts[0] + "." + parts[1] + (parts.length > 2 ? "." + parts[2] : "");

        return cachedVersion;
    }

    /**
     * Gets the major version number (20 for 1.20.x, 26 for 26.x).
     *
     * @return major version
     */
    public static int getMajorVersion() {
        // Depends on the scheme: 1.20.1 gives 20, 26.1 gives 26, and an unknown version gives 0.
        parseVersion();
        if (cachedVersionParts == null)
            return 0;
        // Extract major from new format (26.1) or old format (1.20.1)
        return isNewVersionScheme() ? cachedVersionParts[0] : cachedVersionParts[1];
    }

    /**
     * Gets the minor version number (e.g. 1 from 1.20.1 or from 26.1).
     *
     * @return minor version
     */
    public static int getMinorVersion() {
        // 1.20.1 gives 1 (third part) and 26.1 gives 1 (second part); a missing part gives 0.
        parseVersion();
        if (cachedVersionParts == null)
            return 0;
        // For new format 26.1 -> minor 1
        // For old format 1.20.1 -> minor 1
        if (isNewVersionScheme()) {
            return cachedVersionParts.length > 1 ? cachedVersionParts[1] : 0;
        }
        return cachedVersionParts.length > 2 ? cachedVersionParts[2] : 0;
    }

    /**
     * Gets the patch version number.
     *
     * @return patch version
     */
    public static int getPatchVersion() {
        parseVersion();
        if (cachedVersionParts == null)
            return 0;
        // Always reads the third part: 1.20.1 gives 1 and 26.1 gives 0.
        return cachedVersionParts.length > 2 ? cachedVersionParts[2] : 0;
    }

    /**
     * Checks if the server uses the new version scheme (26.x+).
     *
     * @return true if the first version part is not 1 (new scheme)
     */
    public static boolean isNewVersionScheme() {
        // An unknown version counts as the old scheme, so the is1_* checks then compare a major of
        // 0 and fail.
        parseVersion();
        if (cachedVersionParts == null)
            return false;
        // New scheme: first part is anything other than 1
        return cachedVersionParts[0] != 1;
    }

    /**
     * Checks if version is 1.19.x.
     *
     * @return true if version is 1.19.x
     */
    public static boolean is1_19() {
        return !isNewVersionScheme() && getMajorVersion() == 19;
    }

    /**
     * Checks if version is 1.20.x.
     *
     * @return true if version is 1.20.x
     */
    public static boolean is1_20() {
        return !isNewVersionScheme() && getMajorVersion() == 20;
    }

    /**
     * Checks if version is 1.21.x.
     *
     * @return true if version is 1.21.x
     */
    public static boolean is1_21() {
        return !isNewVersionScheme() && getMajorVersion() == 21;
    }

    /**
     * Checks if version is 26.x (new format).
     *
     * @return true if version is 26.x
     */
    public static boolean is26() {
        return isNewVersionScheme() && getMajorVersion() == 26;
    }

    /**
     * Checks if version is at least the specified major version.
     * Works with both old (1.x) and new (26+) version schemes.
     *
     * @param major major version to compare (e.g. 20 for 1.20, 21 for 1.21, 26 for 26.x)
     * @return true if current version is at least specified version
     */
    public static boolean isAtLeast(int major) {
        // On the new scheme, any requested major below 24 counts as reached, so isAtLeast(21) is
        // true on 26.1. On the old scheme, 1.21 fails isAtLeast(26), and an unknown version fails
        // for any major above 0.
        if (isNewVersionScheme()) {
            // New scheme (26.x+) is newer than any 1.x version
            // Check if requested version is also new scheme
            if (major < 24)
                return true; // New scheme is always >= old scheme
            return getMajorVersion() >= major;
        }
        return getMajorVersion() >= major;
    }

    /**
     * Checks if version is at least the specified major and minor.
     *
     * @param major major version
     * @param minor minor version
     * @return true if current version is at least specified
     */
    public static boolean isAtLeast(int major, int minor) {
        if (!isAtLeast(major))
            return false;
        // A higher major settles the result regardless of minor: 1.21.0 passes isAtLeast(20, 5).
        if (getMajorVersion() > major)
            return true;
        return getMinorVersion() >= minor;
    }

    /**
     * Checks if version is at least the specified major, minor, and patch.
     *
     * @param major major version
     * @param minor minor version
     * @param patch patch version
     * @return true if current version is at least specified
     */
    public static boolean isAtLeast(int major, int minor, int patch) {
        if (!isAtLeast(major, minor))
            return false;
        // Components are compared from major downwards; a higher component settles the result
        // before smaller ones are looked at.
        if (getMajorVersion() > major)
            return true;
        if (getMinorVersion() > minor)
            return true;
        return getPatchVersion() >= patch;
    }

    /**
     * Checks if version is in a range.
     *
     * @param minMajor minimum major version (inclusive)
     * @param maxMajor maximum major version (inclusive)
     * @return true if current version is in range
     */
    public static boolean isInRange(int minMajor, int maxMajor) {
        // Uses the scheme-dependent major, so isInRange(19, 21) is false on 26.x. An unknown
        // version (0) falls in any range starting at 0 or below.
        int major = getMajorVersion();
        return major >= minMajor && major <= maxMajor;
    }

    /**
     * Checks if this is a version the plugin fully supports.
     *
     * @return true if version is 1.19.x - 1.21.9 or 26.1+
     */
    public static boolean isSupported() {
        parseVersion();
        if (cachedVersionParts == null)
            return false;

        // New version scheme (26.x+)
        if (isNewVersionScheme()) {
            // The new scheme needs 26.1 or later.
            return isAtLeast(26, 1); // 26.1 minimum
        }

        // Old version scheme (1.x)
        int major = getMajorVersion();
        // Accepts 1.19.0 to 1.21.9 inclusive. 1.21.10 and later fail because the third part is
        // compared as the minor.
        if (major < 19 || major > 21)
            return false;

        // Anything past 1.21.9 is not supported
        if (major == 21 && getMinorVersion() > 9)
            return false;

        return true;
    }

    /**
     * Gets a simple numeric representation of version for easy comparison.
     * For new format 26.1, returns 26001000
     * For old format 1.20.1, returns 1020001
     *
     * @return numeric version (first * 1000000 + second * 1000 + third)
     */
    public static int getVersionNumber() {
        parseVersion();
        if (cachedVersionParts == null)
            return 0;
        // For example, 1.20.1 gives 1020001 and 26.1 gives 26001000. So while parts stay below
        // 1000, every new-scheme value exceeds every 1.x value.
        return cachedVersionParts[0] * 1_000_000 + cachedVersionParts[1] * 1_000
                + (cachedVersionParts.length > 2 ? cachedVersionParts[2] : 0);
    }

    private static void parseVersion() {
        // A failed match leaves the cache null, so every later call runs the regex again.
        if (cachedVersionParts != null)
            return;

        String fullVersion = Bukkit.getVersion();
        Matcher matcher = VERSION_PATTERN.matcher(fullVersion);

        if (matcher.find()) {
            int first = Integer.parseInt(matcher.group(1));
            int second = Integer.parseInt(matcher.group(2));
            String thirdStr = matcher.group(3);

            if (thirdStr != null) {
                cachedVersionParts = new int[] { first, second, Integer.parseInt(thirdStr) };
            } else {
                cachedVersionParts = new int[] { first, second };
            }
        }
    }

    /** Clears the cached version data. */
    static void clearCache() {
        // Package-private. The next call parses Bukkit.getVersion() again.
        cachedVersion = null;
        cachedVersionParts = null;
    }
}
