/*
 * Provides themed form controls: a button in five styles, a labelled single-line text field with
 * optional hint and error lines, and a checkbox row. Each one takes colors from Ml.colors, sizes
 * from MlControlHeight and MlSpace, and text sizes from MlType. None of them holds state. The
 * caller owns the text or checked value, gets changes through the callback and passes the new
 * value back on the next recomposition.
 */
package com.torvavel.reporter.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlShapes
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import com.torvavel.reporter.ui.theme.MlControlHeight

/**
 * Picks one Material container per kind. PRIMARY and DANGER use a filled Button, SECONDARY and
 * DESTRUCTIVE use an OutlinedButton, and GHOST uses a TextButton. All of them share the shape, the
 * modifier chain and Label, so the kinds differ only in colors, border and elevation.
 */
@Composable
fun MlButton(
    text: String,
    onClick: () -> Unit,
    kind: MlButtonKind = MlButtonKind.PRIMARY,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val shape = MlShapes.control
    // The caller's modifier comes first, then every kind stretches to full width. defaultMinSize
    // sets a floor of MlControlHeight, so larger text can still make the button taller.
    val fill = modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = MlControlHeight)
    when (kind) {
        // The five zero values are the default, pressed, focused, hovered and disabled elevations,
        // so the filled button casts no shadow in any state. When disabled, it falls back to the
        // surface2 background with muted text.
        MlButtonKind.PRIMARY -> Button(
            onClick = onClick,
            modifier = fill,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Ml.colors.primary,
                contentColor = Ml.colors.onPrimary,
                disabledContainerColor = Ml.colors.surface2,
                disabledContentColor = Ml.colors.muted,
            ),
            elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
        ) { Label(text) }

        MlButtonKind.SECONDARY -> OutlinedButton(
            onClick = onClick,
            modifier = fill,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Ml.colors.fg,
                disabledContentColor = Ml.colors.muted,
            ),
            border = BorderStroke(1.dp, Ml.colors.line),
        ) { Label(text) }

        // DESTRUCTIVE keeps the outlined look but paints both text and border in the danger color.
        // DANGER, just below, fills the background with danger instead.
        MlButtonKind.DESTRUCTIVE -> OutlinedButton(
            onClick = onClick,
            modifier = fill,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Ml.colors.danger,
                disabledContentColor = Ml.colors.muted,
            ),
            border = BorderStroke(1.dp, Ml.colors.danger),
        ) { Label(text) }

        MlButtonKind.DANGER -> Button(
            onClick = onClick,
            modifier = fill,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Ml.colors.danger,
                contentColor = androidx.compose.ui.graphics.Color.White,
                disabledContainerColor = Ml.colors.surface2,
                disabledContentColor = Ml.colors.muted,
            ),
            elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
        ) { Label(text) }

        // No container or border is set, so only the primary-colored text shows.
        MlButtonKind.GHOST -> TextButton(
            onClick = onClick,
            modifier = fill,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.textButtonColors(
                contentColor = Ml.colors.primary,
                disabledContentColor = Ml.colors.muted,
            ),
        ) { Label(text) }
    }
}

/**
 * Sets no color, so the text takes the contentColor that the enclosing button provides. That is
 * how each kind's enabled and disabled colors reach the label.
 */
@Composable
private fun Label(text: String) {
    Text(
        text = text,
        fontSize = MlType.t1,
        fontWeight = FontWeight.W600,
    )
}

/**
 * Stacks the label, the optional supporting text, the input and the optional error text in one
 * column. errorText does two jobs. Any non-null value, even "", turns on isError and the danger
 * border, and it also adds a line below the field.
 */
@Composable
fun MlTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    supportingText: String? = null,
    errorText: String? = null,
    required: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier,
) {
    val colors = Ml.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = MlSpace.s2),
    ) {
        Text(
            text = if (required) "$label *" else label,
            color = colors.fg,
            fontSize = MlType.t0,
            fontWeight = FontWeight.W600,
        )
        if (supportingText != null) {
            Text(
                text = supportingText,
                color = colors.muted,
                fontSize = MlType.t_1,
                modifier = Modifier.padding(top = MlSpace.s1),
            )
        }
        // The caller's modifier applies to the outer Column, so the field itself always starts
        // from a fresh Modifier and fills that column's width.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = MlSpace.s2)
                .defaultMinSize(minHeight = MlControlHeight),
            singleLine = true,
            isError = errorText != null,
            keyboardOptions = keyboardOptions,
            shape = MlShapes.control,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.fg,
                unfocusedTextColor = colors.fg,
                errorTextColor = colors.fg,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                errorContainerColor = colors.surface,
                cursorColor = colors.primary,
                focusedBorderColor = colors.primary,
                unfocusedBorderColor = colors.line,
                errorBorderColor = colors.danger,
            ),
        )
        if (errorText != null) {
            Text(
                text = errorText,
                color = colors.danger,
                fontSize = MlType.t_1,
                modifier = Modifier.padding(top = MlSpace.s1),
            )
        }
    }
}

/**
 * Only the Checkbox receives onCheckedChange. The label Text next to it has no click handling of
 * its own.
 */
@Composable
fun MlCheckbox(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = Ml.colors
    // This row uses a fixed height, not a minimum, so it is always exactly MlControlHeight tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MlControlHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The only disabled color set is disabledCheckedColor, and this function has no enabled
        // parameter, so the Checkbox stays enabled.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = colors.primary,
                uncheckedColor = colors.line,
                checkmarkColor = colors.onPrimary,
                disabledCheckedColor = colors.surface2,
            ),
        )
        Text(
            text = label,
            color = colors.fg,
            fontSize = MlType.t0,
            modifier = Modifier.padding(start = MlSpace.s2),
        )
    }
}
