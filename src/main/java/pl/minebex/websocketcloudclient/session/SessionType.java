/*
 * Kind of session; stringValue lower-cases the name, so CLIENT_TO_RESOURCE gives
 * "client_to_resource".
 */
package pl.minebex.websocketcloudclient.session;

enum SessionType {
    ANONYMOUS,
    CLIENT,
    CLIENT_TO_RESOURCE,
    RESOURCE,
    RESOURCE_TO_CLIENT,
    ENGINEER;

    public String stringValue() {
        return name().toLowerCase();
    }
}
