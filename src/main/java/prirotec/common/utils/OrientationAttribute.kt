/*
 * Wraps the Android screen-orientation constants in an enum that maps back from the raw int.
 */
package prirotec.common.utils

import android.content.pm.ActivityInfo

enum class OrientationAttribute(val value: Int) {
    ORIENTATION_USER(ActivityInfo.SCREEN_ORIENTATION_USER),
    ORIENTATION_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    ORIENTATION_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    ORIENTATION_SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
    ORIENTATION_SENSOR_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

    companion object {
        private val types = values().associateBy(OrientationAttribute::value)
        /**
         * An int that matches none of the five entries makes !! throw NullPointerException.
         */
        fun fromInt(value: Int): OrientationAttribute = types[value]!!
    }
}
