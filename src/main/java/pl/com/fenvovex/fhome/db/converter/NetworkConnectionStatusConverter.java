/*
 * greenDAO converter that stores a NetworkConnectionStatus as its constant name, NEW or
 * CONFIGURED, in a String column and restores it with valueOf, which throws for any other text.
 */
package pl.com.fenvovex.fhome.db.converter;

import org.greenrobot.greendao.converter.PropertyConverter;

import pl.com.fenvovex.fhome.db.customtype.NetworkConnectionStatus;

public class NetworkConnectionStatusConverter implements PropertyConverter<NetworkConnectionStatus, String> {

    @Override
    public NetworkConnectionStatus convertToEntityProperty(String databaseValue) {
        return NetworkConnectionStatus.valueOf(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(NetworkConnectionStatus networkConnectionStatus) {
        return networkConnectionStatus.name();
    }
}
