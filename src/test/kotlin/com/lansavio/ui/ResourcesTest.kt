/*
 * Checks the hand-kept R class against the resources the app actually loads. Every field's id must
 * resolve to a resource of the same type and name. A sample string, plurals, font and drawable
 * must also resolve through the context.
 */
package com.lansavio.ui

import android.app.Application
import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Every field of the hand-kept R names the resource that aapt put at its id. */
    @Test
    fun everyRFieldNamesTheResourceAtItsId() {
        val res = context.resources
        var checked = 0
        // Each nested class of R is one resource type, such as string or plurals; its simple name
        // must equal the type name its ids resolve to.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // R fields are static, so the receiver is null.
                val id = field.getInt(null)
                val what = "${type.simpleName}.${field.name}"
                assertEquals("type of $what", type.simpleName, res.getResourceTypeName(id))
                // Dots in resource names become underscores in R field names, so the entry name is
                // mapped the same way before comparing.
                assertEquals("name of $what", field.name, res.getResourceEntryName(id).replace('.', '_'))
                checked++
            }
        }
        // The test fails whenever the number of fields checked differs from this count, so adding
        // or removing a field means updating it.
        assertEquals(875, checked)
    }

    /** A string, a plurals with its count, a font and a drawable resolve through the app's context. */
    @Test
    fun resourcesResolveThroughTheAppContext() {
        assertEquals("Lansavio", context.getString(R.string.app_name))
        assertEquals("Recording as Meeting", context.getString(R.string.g_rec_recording_as, "Meeting"))
        val res = context.resources
        // Quantity 1 selects the singular form and 3 the plural, each with the count formatted in.
        assertEquals("1 match", res.getQuantityString(R.plurals.g_search_matches, 1, 1))
        assertEquals("3 matches", res.getQuantityString(R.plurals.g_search_matches, 3, 3))
        assertNotNull(ResourcesCompat.getFont(context, R.font.space_grotesk))
        assertNotNull(context.getDrawable(R.drawable.ic_reminder))
    }
}
