package pl.com.fenvovex.fhome.rest.event;

/**
 * This is bus event. Send on change app version.
 */
public class AppVersionChangedEvent {}
