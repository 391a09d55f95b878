/*
 * Lets ObjectBox store a RecordType property as its type string and rebuild it on load through
 * RecordType.from.
 */
package com.renrilio.momentopearl.data.model.gem

import com.renrilio.momentopearl.data.model.RecordType

import io.objectbox.converter.PropertyConverter

internal class Converter : PropertyConverter<RecordType, String> {

    override fun convertToDatabaseValue(entityProperty: RecordType?): String? {
        // A null property is stored as null.
        return entityProperty?.type
    }

    override fun convertToEntityProperty(databaseValue: String?): RecordType? {
        return RecordType.from(databaseValue)
    }

}
