/*
 * Stores a CellPermission by its constant name, for example "ReadOnly". valueOf accepts only
 * constant names, so the short alias "RO" that CellPermission.get accepts is rejected here.
 */
package pl.com.fenvovex.fhome.db.converter;

import org.greenrobot.greendao.converter.PropertyConverter;

import pl.com.fenvovex.fhome.db.customtype.CellPermission;

public class CellPermissionConverter implements PropertyConverter<CellPermission, String> {

    @Override
    public CellPermission convertToEntityProperty(String databaseValue) {
        return CellPermission.valueOf(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(CellPermission entityProperty) {
        return entityProperty.name();
    }
}
