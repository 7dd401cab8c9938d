/*
 * Holds two values as an immutable, serializable pair with value-based equality, a hash built from
 * both components and a "(first, second)" text form.
 */
package app.stdlib;

import intrinsics.Preconditions;

import java.io.Serializable;

public final class Pair implements Serializable {
   private final Object first;
   private final Object second;

   /**
    * Either component may be null, but serializing the pair needs both components to be
    * serializable.
    */
   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   public final Object getFirst() {
      return this.first;
   }

   public final Object getSecond() {
      return this.second;
   }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        } else {
            Pair pair = (Pair)other;
            // The second component is only compared once the first one matches.
            if (!Preconditions.areEqual(this.first, pair.first)) {
                return false;
            } else {
                return Preconditions.areEqual(this.second, pair.second);
            }
        }
    }

    @Override
    public int hashCode() {
        // Null components hash to 0, then the result is first*31+second. For example, hashes 1 and
        // 2 give 1*31+2 = 33, while swapping them gives 2*31+1 = 63, so order matters.
        Object value = this.first;
        int secondHash = 0;
        int firstHash;
        if (value == null) {
            firstHash = 0;
        } else {
            firstHash = value.hashCode();
        }

        value = this.second;
        if (value != null) {
            secondHash = value.hashCode();
        }

        return firstHash * 31 + secondHash;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
