/*
 * Shows a labeled pair of chips for an epoch-millisecond instant, one with its local date and one
 * with its local time, and opens a date or time dialog when either chip is tapped. The field keeps
 * no value of its own: it renders the value it is given and reports edits through onValueChange,
 * so the chips change only after the caller stores the new value and passes it back. Each dialog
 * merges its pick into the current value, replacing only the date fields or only the hour and
 * minute. Each dialog then closes itself by clearing its own flag.
 */
package dev.gather.android.features.activities

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * value is read as epoch milliseconds in the device's default time zone, and label falls back to a
 * fixed caption when none is passed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeField(
    value: Long,
    onValueChange: (Long) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "开始时间",
) {
    val colors = GatherTheme.colors
    // Each flag is set by a tap on its chip and cleared by confirm, cancel or a dismissal outside
    // the dialog; only confirm reaches onValueChange.
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }
    // Keyed on value, so it is rebuilt whenever value changes. It uses the default time zone and
    // only supplies the pickers' starting values and the zone offset below.
    val calendar = remember(value) { Calendar.getInstance().also { it.timeInMillis = value } }
    // The picker states read their initial values only when first created, so a later change to
    // value does not move the pickers. The date picker reads millis as UTC, so the local date is
    // handed in as that date's UTC time.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = value + calendar.timeZone.getOffset(value))
    // Hour and minute come from the local calendar, and 24-hour mode matches the HH:mm chip.
    val timeState = rememberTimePickerState(
        initialHour = calendar.get(Calendar.HOUR_OF_DAY),
        initialMinute = calendar.get(Calendar.MINUTE),
        is24Hour = true,
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = GatherDimens.S4, vertical = GatherDimens.S3),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.S1),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = colors.textSecondary,
                style = GatherTheme.typography.sub,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(GatherDimens.S2),
                verticalAlignment = Alignment.Top,
            ) {
                // With no zone set, SimpleDateFormat uses the default zone, as the calendar above
                // does. The chips therefore show the local date, with month and day not
                // zero-padded, and the local time.
                DateTimeChip(
                    text = SimpleDateFormat("yyyy/M/d", Locale.CHINA).format(Date(value)),
                    onClick = { showDate = true },
                )
                DateTimeChip(
                    text = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(value)),
                    onClick = { showTime = true },
                )
            }
        }
        // A hairline divider spans the full width under the label and chips.
        HorizontalDivider(
            thickness = GatherDimens.Hairline,
            color = colors.borderDefault,
        )
    }
    if (showDate) {
        // Unlike the time dialog, this confirm keeps the seconds and milliseconds of value,
        // because it copies only year, month and day into it.
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val date = dateState.selectedDateMillis ?: value
                        // The picker reports dates in UTC; keep the local time of day from the current value.
                        val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                        picked.timeInMillis = date
                        val merged = Calendar.getInstance()
                        merged.timeInMillis = value
                        merged.set(Calendar.YEAR, picked.get(Calendar.YEAR))
                        merged.set(Calendar.MONTH, picked.get(Calendar.MONTH))
                        merged.set(Calendar.DAY_OF_MONTH, picked.get(Calendar.DAY_OF_MONTH))
                        onValueChange(merged.timeInMillis)
                        showDate = false
                    },
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDate = false }) {
                    Text("取消")
                }
            },
            content = { DatePicker(state = dateState) },
        )
    }
    if (showTime) {
        // Confirm sets the picked hour and minute on the local calendar and zeroes the seconds and
        // milliseconds. For example, a value of 09:30:45.500 with 14:05 picked becomes
        // 14:05:00.000 on the same local day.
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val merged = Calendar.getInstance()
                        merged.timeInMillis = value
                        merged.set(Calendar.HOUR_OF_DAY, timeState.hour)
                        merged.set(Calendar.MINUTE, timeState.minute)
                        merged.set(Calendar.SECOND, 0)
                        merged.set(Calendar.MILLISECOND, 0)
                        onValueChange(merged.timeInMillis)
                        showTime = false
                    },
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showTime = false }) {
                    Text("取消")
                }
            },
            title = { Text("选择时间") },
            text = { TimePicker(state = timeState) },
        )
    }
}

/**
 * The background is drawn first, then clickable, then padding. Because the padding comes after
 * clickable, the whole padded area responds to taps, not just the text.
 */
@Composable
private fun DateTimeChip(
    text: String,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .background(GatherTheme.colors.surfaceMuted, GatherTheme.shapes.sm)
            .clickable(onClick = onClick)
            .padding(horizontal = GatherDimens.S3, vertical = GatherDimens.S2),
        color = GatherTheme.colors.textPrimary,
        style = GatherTheme.typography.body,
    )
}
