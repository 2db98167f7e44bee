/*
 * Lists address kinds; AddressTypeConverter stores each one by its constant name.
 */
package pl.com.fenvovex.fhome.db.customtype;

public enum AddressType {
    DEFAULT,
    UNKNOWN,
    LAN,
    WAN,
    PROXY;
}
