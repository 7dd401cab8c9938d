/*
 * Declares an empty abstract class with no fields or methods.
 */
package hk.gov.solvalia.gas.ui.activities;

public abstract class ActivityPlaceholderE {
}
