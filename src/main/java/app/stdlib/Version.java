/*
 * Models a major.minor.patch version whose components are each limited to 0..255 and packed into
 * one integer code at construction. Comparison, equality and hashing all use that code, so two
 * versions are equal exactly when their three components match.
 */
package app.stdlib;

import intrinsics.ConstructorMarker;
import intrinsics.Preconditions;
import ranges.IntInterval;

public final class Version implements Comparable {
   public static final Version.Companion Companion = new Version.Companion((ConstructorMarker)null);
   public static final Version current = CurrentVersion.get();
   private final int major;
   private final int minor;
   private final int patch;
   private final int code;

   public Version(int major, int minor, int patch) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
      this.code = this.validate(major, minor, patch);
   }

   // Packs the three components, each 0..255, into one comparable number.
   private final int validate(int major, int minor, int patch) {
      if (new IntInterval(0, 255).contains(major) && new IntInterval(0, 255).contains(minor) && new IntInterval(0, 255).contains(patch)) {
         // For example, 1.2.3 gives (1<<16)+(2<<8)+3 = 65536+512+3 = 66051, while a component of
         // 256 is rejected with IllegalArgumentException.
         return (major << 16) + (minor << 8) + patch;
      } else {
         throw new IllegalArgumentException(("Version components are out of range: " + major + '.' + minor + '.' + patch).toString());
      }
   }

   public int compareVersion(Version other) {
      Preconditions.checkParameterNotNull(other, "other");
      // Codes lie in 0..16777215, so the subtraction cannot overflow, and its sign orders by
      // major, then minor, then patch.
      return this.code - other.code;
   }

   @Override
    public int compareTo(Object other) {
        // The cast throws ClassCastException for a non-Version argument.
        return this.compareVersion((Version)other);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            return true;
        } else {
            Version version = other instanceof Version ? (Version)other : null;
            if (version == null) {
                return false;
            } else {
                // Comparing codes is enough because the packing maps distinct in-range components
                // to distinct codes.
                return this.code != version.code ? false : result;
            }
        }
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
