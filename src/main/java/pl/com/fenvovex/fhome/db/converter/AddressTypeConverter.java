/*
 * greenDAO converter that stores an AddressType as its constant name in a String column and reads
 * it back with valueOf, so renaming a constant breaks rows already stored.
 */
package pl.com.fenvovex.fhome.db.converter;

import org.greenrobot.greendao.converter.PropertyConverter;

import pl.com.fenvovex.fhome.db.customtype.AddressType;

public class AddressTypeConverter implements PropertyConverter<AddressType, String> {

    @Override
    public AddressType convertToEntityProperty(String databaseValue) {
        return AddressType.valueOf(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(AddressType entityProperty) {
        return entityProperty.name();
    }
}
