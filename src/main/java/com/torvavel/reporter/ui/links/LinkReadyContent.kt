/*
 * Shows the success body for a created payment link: a banner, the amount, an optional
 * description, the pay URL, its QR image, and then Copy, Share and Done buttons. The class is a
 * composable function object, so its children go into whatever layout invokes it. Copy and Share
 * pass fields of the result to callbacks supplied by the caller. Done calls the view model's
 * dismissResult.
 */
package com.torvavel.reporter.ui.links

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlAmount
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.theme.MlPalette
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/** The success body once a link is created: banner + summary + QR + copy/share + done. */
internal class LinkReadyContent(
    private val result: LinkResult,
    private val palette: MlPalette,
    private val model: LinksViewModel,
    private val onCopy: (String) -> Unit,
    private val onShare: (Long, String?, String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        MlBanner(
            kind = BannerKind.SUCCESS,
            text = "Your link is ready. Anyone with it can pay you.",
        )
        // The amount stays in paise here, and MlAmount receives the raw value.
        MlAmount(paise = result.amountPaise)
        // Reading the description into a local value lets the null check and isNotBlank act on a
        // single read.
        val description = result.description
        // A null or whitespace-only description, such as "  ", shows no text at all.
        if (description != null && description.isNotBlank()) {
            androidx.compose.material3.Text(
                text = description,
                color = palette.muted,
                fontSize = MlType.t0,
            )
        }
        androidx.compose.material3.Text(
            text = result.payUrl,
            color = palette.fg,
            fontSize = MlType.t1,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(top = MlSpace.s2),
        )
        // The QR image encodes the same payUrl that is shown as text above it.
        QrImage(url = result.payUrl)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = MlSpace.s3),
            horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // Both boxes have weight 1f, so the two buttons split the row's width equally, with
            // MlSpace.s2 between them.
            Box(modifier = Modifier.weight(1f)) {
                MlButton(
                    text = "Copy",
                    onClick = { onCopy(result.payUrl) },
                    kind = MlButtonKind.SECONDARY,
                )
            }
            Box(modifier = Modifier.weight(1f)) {
                // Share sends the amount, the description (which may be null or blank) and the
                // URL, in the order onShare's (Long, String?, String) parameters expect.
                MlButton(
                    text = "Share",
                    onClick = { onShare(result.amountPaise, result.description, result.payUrl) },
                )
            }
        }
        MlButton(
            text = "Done",
            onClick = model::dismissResult,
            kind = MlButtonKind.GHOST,
        )
    }
}
