/*
 * A sealed interface closes the set of scan states, so an exhaustive when must handle each one;
 * Scanning and PermissionDenied carry no data, while the other states carry what each case needs.
 */
package dev.gather.android.features.scan

import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.AdminLoginDto
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.ServerContextDto

sealed interface ScanPhase {
    data object Scanning : ScanPhase
    data object PermissionDenied : ScanPhase
    data class Invalid(val message: String) : ScanPhase
    data class Join(
        val link: InviteLinkDto,
        val serverName: String,
        val raw: String,
        val requiresApproval: Boolean = false,
    ) : ScanPhase
    /**
     * Generated equals and hashCode compare publicKey by array reference, so two User values with
     * equal key bytes are still unequal.
     */
    data class User(
        val userId: String,
        val name: String,
        val username: String,
        val publicKey: ByteArray,
        val status: ConnectionStatus = ConnectionStatus.None,
    ) : ScanPhase
    data class AdminLogin(val payload: AdminLoginDto) : ScanPhase
    data class Checkin(
        val context: ServerContextDto,
        val activity: ActivityDto,
        val code: String,
        val bucket: ULong,
    ) : ScanPhase
}
