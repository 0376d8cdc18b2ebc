/*
 * Marker interface with no members.
 */
package de.is2.upad.insigncom;

public interface IStatusKeeper {
}
