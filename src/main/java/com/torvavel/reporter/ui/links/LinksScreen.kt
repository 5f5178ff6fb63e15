/*
 * Renders the pay-link catalogue screen and connects it to the system clipboard and share sheet.
 * LinksRoute builds or reuses the keyed LinksViewModel and passes callbacks for copying and
 * sharing a link. LinksScreen resets the model, then loads it, collects its state, and hosts the
 * content in a pull-to-refresh box. When the loaded content marks a product as being archived, it
 * also shows a confirm dialog. QrImage draws a cached QR bitmap, and ProductRow lays out one
 * product, offering its actions only while that product is active.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.torvavel.reporter.ui.links

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torvavel.reporter.ShareText
import com.torvavel.reporter.net.JsonProduct
import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.components.MlAmount
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlConfirmDialog
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

private const val EXPIRY_HINT = "Optional. Whole hours. Leave blank for a day."

@Composable
fun LinksRoute(deps: AppDeps) {
    // The "links" key lets later compositions in the same owner get the existing instance back.
    // The factory only runs when no model is stored under that key yet.
    val model: LinksViewModel = viewModel(
        key = "links",
        factory = viewModelFactory { initializer { LinksViewModel(deps.api) } },
    )
    val context = LocalContext.current
    // Copy puts the raw URL on the clipboard as a plain-text clip. Share wraps an ACTION_SEND
    // intent in a chooser. NEW_TASK is added because LocalContext is not guaranteed to be an
    // Activity, and starting an activity from a non-Activity context needs that flag.
    LinksScreen(
        vm = model,
        onCopy = { url ->
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("torvavel", url))
        },
        onShare = { paise, description, url ->
            val send = Intent(Intent.ACTION_SEND).apply {
                // A text/plain type limits the chooser to apps that accept plain text.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, ShareText.of(paise, description, url))
            }
            context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
    )
}

@Composable
fun LinksScreen(
    vm: LinksViewModel,
    onCopy: (String) -> Unit,
    onShare: (Long, String?, String) -> Unit,
) {
    val colors = Ml.colors

    // Resets the model once per instance, before the first load.
    remember(vm) {
        vm.reset()
        true
    }
    // The remember block above runs during the first composition, and effects launch only after it
    // commits, so reset always happens before load. The Unit key stops load from running again on
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    val loaded by vm.state.collectAsState()
    // The tab index starts at 0 and survives recomposition. Because it uses remember rather than
    // rememberSaveable, it is lost when the screen is recreated.
    val tab = remember { mutableIntStateOf(0) }
    // Any state other than Content, such as loading or an error, gives false here. So the box only
    // shows its spinner during a refresh of already-loaded content.
    val isRefreshing = (loaded as? Loaded.Content)?.refreshing == true

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize().testTag("screen-links"),
    ) {
        // The content gets null whenever the state is not Content. The dialog that follows appears
        // only while the content's archiving value is non-null; confirming archives by id and
        // dismissing calls dismissArchive.
        LinksScreenContent(loaded as? Loaded.Content, vm, colors, vm.oneOff.collectAsState(), vm.product.collectAsState(), onCopy, onShare, vm.state.collectAsState(), tab)
    }

    (loaded as? Loaded.Content)?.value?.archiving?.let { product ->
        MlConfirmDialog(
            title = "Archive ${product.name}?",
            body = "The link stops working for anyone who still has it. Orders already paid are not affected.",
            confirmLabel = "Archive the link",
            onConfirm = { vm.archive(product.id) },
            onDismiss = vm::dismissArchive,
        )
    }
}

@Composable
internal fun QrImage(url: String) {
    // Dark modules in the accent's on-colour over a white background.
    val dark = Ml.colors.onAccent.toArgb()
    // The bitmap is regenerated only when the URL or the dark colour changes. It is requested at
    // 512 pixels and shown at 220dp.
    val bitmap = remember(url, dark) { qrBitmapFor(url, 512, dark, android.graphics.Color.WHITE) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "QR code for this pay link",
        modifier = Modifier.padding(top = MlSpace.s3).size(220.dp).testTag("link-qr"),
    )
}

/** One catalogue row: name, visit count or archived state, amount, and its actions. */
@Composable
internal fun ProductRow(
    product: JsonProduct,
    onCopy: (String) -> Unit,
    onShare: (Long, String?, String) -> Unit,
    onArchive: () -> Unit,
) {
    val colors = Ml.colors
    MlCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(product.name, fontSize = MlType.t1, fontWeight = FontWeight.W600, color = colors.fg)
                // Only an active value of exactly 1 counts as live. Any other value shows
                // "Archived" in the danger colour instead of the visit count.
                Text(
                    if (product.active == 1) "${product.visits} visits" else "Archived",
                    fontSize = MlType.t_1,
                    color = if (product.active == 1) colors.muted else colors.danger,
                )
            }
            MlAmount(product.listPaise, MlType.t1)
        }
        // Archived rows get no actions at all, so a dead link cannot be copied, shared or archived
        // again.
        if (product.active == 1) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = MlSpace.s2),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
            ) {
                // Equal weights give Copy and Share half the row width each.
                Box(modifier = Modifier.weight(1f)) {
                    MlButton("Copy", { onCopy(product.url) }, MlButtonKind.SECONDARY)
                }
                Box(modifier = Modifier.weight(1f)) {
                    MlButton(
                        "Share",
                        { onShare(product.listPaise, product.description, product.url) },
                        MlButtonKind.SECONDARY,
                    )
                }
            }
            // Archive sits on its own below the Copy/Share row and only forwards to onArchive.
            MlButton("Archive", onArchive, MlButtonKind.DESTRUCTIVE)
        }
    }
}
