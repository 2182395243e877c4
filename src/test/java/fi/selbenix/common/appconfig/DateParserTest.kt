/*
 * Checks that DateParser reads a Z-suffixed timestamp as UTC while the JVM's default time zone is
 * set to Helsinki, then restores the device's zone.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonPrimitive
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class DateParserTest {
    @Test
    fun aDateEndingInZIsReadInUtcWhateverTheDevicesTimeZone() {
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"))
        try {
            val parser = DateParser()
            // Read as Helsinki summer time instead, the same text would give a value 10,800,000 ms
            // smaller than the expected milliseconds.
            assertEquals(Date(1714636800000), parser.deserialize(JsonPrimitive("2024-05-02T08:00:00Z"), null, null))
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }
}
