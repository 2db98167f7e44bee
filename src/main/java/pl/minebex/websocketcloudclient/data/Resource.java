/*
 * Serializable holder for a resource's friendly name, unique id, avatar id, type and cloud flag;
 * only the cloud flag has a setter. The flag is a Boolean and can be null, and toString returns
 * just the friendly name.
 */
package pl.minebex.websocketcloudclient.data;

import java.io.Serializable;

/**
 * Contains informations about system resources 
 */
public class Resource implements Serializable {

    String friendlyName, uniqueId, avatarId, resourceType;
    Boolean isActiveCloud;

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public Boolean isActiveCloud() {
        return isActiveCloud;
    }

    public void setActiveCloud(Boolean activeCloud) {
        isActiveCloud = activeCloud;
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
