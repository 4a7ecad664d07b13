/*
 * Suspending helper that asks the repository to restore the default EPG and reports each stage by
 * toast. The success toast shows the Result value as the programme count, and onDismiss runs only
 * on success.
 */
package com.app.lautv.ui.common

import android.content.Context
import android.widget.Toast
import com.app.lautv.data.repository.TVRepository

suspend fun resetEpgToDefault(
    context: Context,
    repository: TVRepository,
    onDismiss: () -> Unit
) {
    Toast.makeText(context, "Khôi phục về EPG mặc định...", Toast.LENGTH_SHORT).show()
    val result = repository.resetToDefaultEpg()
    if (result.isSuccess) {
        Toast.makeText(context, "Đã khôi phục thành công lịch phát sóng (EPG) (${result.getOrNull()} chương trình)!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        Toast.makeText(context, "Thất bại: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
