/*
 * Stores an Orientation as its constant name, PORTRAIT or LANDSCAPE, in a String column and
 * restores it with valueOf, which throws IllegalArgumentException for unknown text.
 */
package pl.com.fenvovex.fhome.db.converter;

import org.greenrobot.greendao.converter.PropertyConverter;

import pl.com.fenvovex.fhome.db.customtype.Orientation;

public class OrientationConverter implements PropertyConverter<Orientation, String> {

    @Override
    public Orientation convertToEntityProperty(String databaseValue) {
        return Orientation.valueOf(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(Orientation entityProperty) {
        return entityProperty.name();
    }
}
