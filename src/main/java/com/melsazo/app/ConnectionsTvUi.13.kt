package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.presentation.connection.ConnectionTestState

/**
 * Only whether the field has an error matters; the stored string is ignored and the text comes
 * from the field's own resource. Returns null when the field has no error.
 */
@Composable
private fun localizedError(errors: Map<ConnectionField, String>, field: ConnectionField): String? =
    errors[field]?.let { stringResource(validationMessageRes(field)) }

@Composable
private fun ConnectionTestMessage(state: ConnectionTestState?, compact: Boolean) {
    // A null state draws nothing, just like Idle.
    when (state) {
        null, ConnectionTestState.Idle -> Unit
        ConnectionTestState.Testing -> Text(
            stringResource(if (compact) R.string.conn_testing_short else R.string.conn_testing),
            color = ForgeTvColors.warning,
            fontSize = if (compact) 11.sp else 12.sp,
        )
        is ConnectionTestState.Success -> Text(
            state.accountStatus?.let { sharedLiteralMessages[it] }?.let { stringResource(it) }
                ?: stringResource(R.string.conn_test_verified),
            color = ForgeTvColors.watched,
            fontSize = if (compact) 11.sp else 12.sp,
        )
        is ConnectionTestState.Failure -> Text(
            if (compact) {
                // The compact form drops the detailed message so it fits on one line.
                stringResource(R.string.conn_test_failed)
            } else {
                localizedSharedMessage(state.message)
            },
            color = ForgeTvColors.danger,
            fontSize = if (compact) 11.sp else 12.sp,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ForgeConnectionTypeIcon(type: ConnectionType, tint: Color, modifier: Modifier = Modifier) {
    // Shapes are placed by fractions of the 26dp box so they scale with it. The Xtream screen
    // spans 0.14 to 0.86 of the width, so it is centred.
    Canvas(modifier.size(26.dp)) {
        val stroke = Stroke(width = 1.8.dp.toPx())
        when (type) {
            ConnectionType.Xtream -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(size.width * 0.14f, size.height * 0.16f),
                    size = Size(size.width * 0.72f, size.height * 0.60f),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = stroke,
                )
                drawLine(tint, Offset(size.width * 0.40f, size.height * 0.88f), Offset(size.width * 0.60f, size.height * 0.88f), strokeWidth = stroke.width)
                // The neck runs from the screen's bottom edge (0.16 + 0.60 = 0.76) down to the
                // base at 0.88.
                drawLine(tint, Offset(size.width * 0.50f, size.height * 0.76f), Offset(size.width * 0.50f, size.height * 0.88f), strokeWidth = stroke.width)
            }
            ConnectionType.M3u -> {
                // The rows fall at 25%, 50% and 75% of the height.
                repeat(3) { index ->
                    val y = size.height * (0.25f + index * 0.25f)
                    drawCircle(tint, radius = 1.6.dp.toPx(), center = Offset(size.width * 0.18f, y))
                    drawLine(tint, Offset(size.width * 0.32f, y), Offset(size.width * 0.84f, y), strokeWidth = stroke.width)
                }
            }
        }
    }
}
