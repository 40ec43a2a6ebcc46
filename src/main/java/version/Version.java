/*
 * Holds a major.minor pair and orders versions by major number first, then minor; isOlderThan and
 * isAtLeast are built on that order. parse never throws on bad text and falls back to 0 for any
 * part it cannot read.
 */
package version;

/**
 * A major.minor version, such as the backend's API version.
 */
public class Version implements Comparable<Version> {
    private final int major;
    private final int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /** "1.12" gives 1.12; missing or unreadable parts are 0. */
    public static Version parse(String text) {
        int major = 0;
        int minor = 0;
        if (text != null) {
            String[] parts = text.trim().split("\\.");
            try {
                // Major is stored before minor is parsed, so "3.beta" still gives 3.0, while "",
                // null or "x" give 0.0 and a third part, as in "1.2.3", is ignored.
                major = Integer.parseInt(parts[0]);
                minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException ignored) {
                // keeps what was read
            }
        }
        return new Version(major, minor);
    }

    public boolean isOlderThan(Version other) {
        return compareTo(other) < 0;
    }

    public boolean isAtLeast(Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public int compareTo(Version other) {
        // Parts compare as whole numbers, so 1.12 is newer than 1.9.
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
