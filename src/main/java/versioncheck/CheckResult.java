/*
 * Mutable outcome of a version check: a numeric code plus optional text.
 */
package versioncheck;

public class CheckResult {
	public int resultCode = 0;
	public String data = null;
        public String toString() {
		return "resultCode = " + resultCode + " | data = " + data;
	}
}
