/*
 * Converts Date values for Gson. Writing formats the date with a millisecond pattern and a numeric
 * zone offset in the device locale, and reading passes the JSON string to
 * UniversalDateFormat.parseDate. Both methods are synchronized on the adapter instance.
 */
package no.brareren.tv.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GsonDateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    @Synchronized
    override fun serialize(
            date: Date,
            type: Type,
            jsonSerializationContext: JsonSerializationContext
    ): JsonElement {
        // A new formatter is built on each call. Z writes the offset in the form +0100.
        val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                Locale.getDefault()
        )
        return JsonPrimitive(dateFormat.format(date))
    }

    @Synchronized
    override fun deserialize(
            jsonElement: JsonElement,
            type: Type,
            jsonDeserializationContext: JsonDeserializationContext
    ): Date? {
        // asString expects a JSON primitive, so any other kind of element fails here.
        return UniversalDateFormat.parseDate(jsonElement.asString)
    }
}
