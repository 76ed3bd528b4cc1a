package dev.gather.android.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.Tokens

/**
 * Gather の角丸トークン(1 語幹=1 半径)。
 *
 * - [sm]   = 6
 * - [md]   = 10
 * - [lg]   = 14
 * - [xl]   = 16
 * - [pill] = 999
 */
@Immutable
data class GatherShapes(
    val sm: RoundedCornerShape,
    val md: RoundedCornerShape,
    val lg: RoundedCornerShape,
    val xl: RoundedCornerShape,
    val pill: RoundedCornerShape,
)

fun gatherShapes() = GatherShapes(
    sm = RoundedCornerShape(6.dp),
    md = RoundedCornerShape(10.dp),
    lg = RoundedCornerShape(14.dp),
    xl = RoundedCornerShape(16.dp),
    pill = RoundedCornerShape(999.dp),
)

/** Gather の角丸を Material3 の `Shapes` に割り当てる(extraSmall と small はどちらも sm)。 */
fun GatherShapes.toMaterialShapes() = Shapes(
    extraSmall = sm,
    small = sm,
    medium = md,
    large = lg,
    extraLarge = xl,
)

/** Composable の外から使う角丸(入力面 = [GatherShapes.md] と同じ半径)。 */
object GatherShape {
    val Input = RoundedCornerShape(Tokens.Radius.md.dp)
}
