/*
 * Builds the navigation actions that leave the main menu, each pairing an action id with a Bundle
 * of its arguments. The outer class cannot be instantiated and the argument classes are private,
 * so callers obtain NavDirections only through the companion's factory methods. The three
 * argument-carrying actions write "URL" as a string and "orientation" as a Parcelable or
 * Serializable, each with its own default orientation.
 */
package prirotec.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import prirotec.common.utils.OrientationAttribute
import prirotec.nativecore.R
import java.io.Serializable

class MainMenuFragmentDirections private constructor() {
    /**
     * The default orientation here is ORIENTATION_USER, so actionMainmenuToFrameworkgame(url)
     * sends USER. As a data class, two instances with equal URL and orientation compare equal.
     */
    private data class ActionMainmenuToFrameworkgame(val URL: String, val orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_USER) : NavDirections {
        override fun getActionId(): Int = R.id.action_mainmenu_to_frameworkgame

        override fun getArguments(): Bundle {
            return Bundle().apply {
                this.putString("URL", this@ActionMainmenuToFrameworkgame.URL)
                // If OrientationAttribute is neither Parcelable nor Serializable, only "URL" ends
                // up in the bundle.
                if (Parcelable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
                    this.putParcelable("orientation", this@ActionMainmenuToFrameworkgame.orientation as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
                    this.putSerializable("orientation", this@ActionMainmenuToFrameworkgame.orientation as Serializable)
                }
            }
        }
    }

    /**
     * Has the same shape as the framework-game action but a portrait default. The put order
     * differs, which does not matter because bundle values are read by key.
     */
    private data class ActionMainmenuToLegacy(val orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_PORTRAIT, val URL: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_mainmenu_to_legacy

        override fun getArguments(): Bundle {
            return Bundle().apply {
                if (Parcelable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
                    this.putParcelable("orientation", this@ActionMainmenuToLegacy.orientation as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
                    this.putSerializable("orientation", this@ActionMainmenuToLegacy.orientation as Serializable)
                }
                this.putString("URL", this@ActionMainmenuToLegacy.URL)
            }
        }
    }

    /**
     * Differs from the legacy action only in its action id and its landscape default.
     */
    private data class ActionMainmenuToLegacyLandscape(val orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_LANDSCAPE, val URL: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_mainmenu_to_legacyLandscape

        override fun getArguments(): Bundle {
            return Bundle().apply {
                if (Parcelable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
                    this.putParcelable("orientation", this@ActionMainmenuToLegacyLandscape.orientation as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
                    this.putSerializable("orientation", this@ActionMainmenuToLegacyLandscape.orientation as Serializable)
                }
                this.putString("URL", this@ActionMainmenuToLegacyLandscape.URL)
            }
        }
    }

    companion object {
        fun actionMainmenuToFrameworkgame(URL: String, orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_USER): NavDirections {
            return ActionMainmenuToFrameworkgame(URL, orientation)
        }

        /**
         * Carries an empty argument bundle, since ActionOnlyNavDirections holds just the action
         * id.
         */
        fun actionMainmenuToVideoIDActivity(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_mainmenu_to_videoIDActivity)
        }

        /**
         * Because the defaulted orientation comes first, keeping the default requires a named
         * argument, e.g. actionMainmenuToLegacy(URL = url), which sends ORIENTATION_PORTRAIT.
         */
        fun actionMainmenuToLegacy(orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_PORTRAIT, URL: String): NavDirections {
            return ActionMainmenuToLegacy(orientation, URL)
        }

        fun actionMainmenuToLegacyLandscape(orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_LANDSCAPE, URL: String): NavDirections {
            return ActionMainmenuToLegacyLandscape(orientation, URL)
        }
    }
}
