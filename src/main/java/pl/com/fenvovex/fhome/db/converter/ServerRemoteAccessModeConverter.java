/*
 * Stores a ServerRemoteAccessMode as its integer code in an Integer column, so DISABLED, CLOUD and
 * WAN become 0, 1 and 2. On reading, forValue maps any unknown code to DISABLED.
 */
package pl.com.fenvovex.fhome.db.converter;

import org.greenrobot.greendao.converter.PropertyConverter;

import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;

public class ServerRemoteAccessModeConverter implements PropertyConverter<ServerRemoteAccessMode, Integer> {
    @Override
    public ServerRemoteAccessMode convertToEntityProperty(Integer databaseValue) {
        return ServerRemoteAccessMode.forValue(databaseValue);
    }

    @Override
    public Integer convertToDatabaseValue(ServerRemoteAccessMode entityProperty) {
        return entityProperty.getValue();
    }
}
