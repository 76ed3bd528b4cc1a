/*
 * Design constants grouped into nested singleton objects for spacing, radii, borders, control and
 * icon sizes, motion, type and shadows. The values are plain numbers with no units attached, and
 * the Typography and Shadow groups bundle several numbers per entry in small data classes.
 */
package dev.gather.android.designsystem

object Tokens {
    object Space {
        /**
         * The scale grows by 4 through s6 (24), then by 8 through s9 (48), then jumps by 16 to s10
         * (64).
         */
        const val s1 = 4f
        const val s2 = 8f
        const val s3 = 12f
        const val s4 = 16f
        const val s5 = 20f
        const val s6 = 24f
        const val s7 = 32f
        const val s8 = 40f
        const val s9 = 48f
        const val s10 = 64f
    }

    object Radius {
        const val sm = 6f
        const val md = 10f
        const val lg = 14f
        const val xl = 16f
        const val pill = 999f
    }

    object Border {
        const val default = 1f
        const val hairline = 0.5f
    }

    object Control {
        /**
         * touch equals Space.s9 (48), while height and navbar share the same 44.
         */
        const val touch = 48f
        const val tabbar = 58f
        const val row = 56f
        const val height = 44f
        const val navbar = 44f
    }

    object Icon {
        const val lg = 24f
        const val md = 20f
        const val sm = 16f
        const val empty = 34f
        const val tab = 23f
    }

    object Motion {
        const val easing = "easeOut"
        /**
         * Durations rise fast < base < slow in steps of 50, and all share the single easing name
         * above.
         */
        const val fast = 150
        const val base = 200
        const val slow = 250
    }

    object Typography {
        data class Style(
            val size: Float,
            val lineHeight: Float,
            val weight: Int,
            val monospacedDigits: Boolean = false,
        )

        val display = Style(size = 28f, lineHeight = 34f, weight = 700)
        val heading = Style(size = 19f, lineHeight = 24f, weight = 600)
        val title = Style(size = 17f, lineHeight = 22f, weight = 600)
        val body = Style(size = 15f, lineHeight = 22f, weight = 400)
        val sub = Style(size = 13f, lineHeight = 18f, weight = 400)
        val mini = Style(size = 11f, lineHeight = 15f, weight = 400)
        val button = Style(size = 15f, lineHeight = 22f, weight = 500)
        /**
         * Only code sets monospacedDigits; every other style keeps the default of false.
         */
        val code = Style(size = 42f, lineHeight = 50f, weight = 700, monospacedDigits = true)
    }

    object Shadow {
        data class Style(
            val blur: Float,
            val x: Float,
            val y: Float,
            val lightOpacity: Float,
            val darkOpacity: Float,
        )

        /**
         * card is the only style whose darkOpacity is zero. sheet alone has a negative y,
         * offsetting upward, while the others offset downward, and every x is 0.
         */
        val card = Style(blur = 2f, x = 0f, y = 1f, lightOpacity = 0.03f, darkOpacity = 0.0f)
        val float = Style(blur = 30f, x = 0f, y = 8f, lightOpacity = 0.08f, darkOpacity = 0.4f)
        val sheet = Style(blur = 24f, x = 0f, y = -4f, lightOpacity = 0.1f, darkOpacity = 0.4f)
        val qr = Style(blur = 12f, x = 0f, y = 2f, lightOpacity = 0.08f, darkOpacity = 0.4f)
        val device = Style(blur = 60f, x = 0f, y = 22f, lightOpacity = 0.28f, darkOpacity = 0.5f)
    }
}
