/*
 * Draws the bundled brand logo drawable as a Compose Image, scaled with Fit so it keeps its aspect
 * ratio inside the bounds the caller's modifier sets.
 */
package com.melsazo.app

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
internal fun ForgeBrandLogo(
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource(R.drawable.forge_brand_logo),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
