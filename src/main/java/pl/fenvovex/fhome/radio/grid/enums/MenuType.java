/*
 * Lists two menu kinds, ALL and ONE, with no extra data or behaviour.
 */
package pl.fenvovex.fhome.radio.grid.enums;

public enum MenuType {
    ALL, ONE
}
