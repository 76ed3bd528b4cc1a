/*
 * Pairs a created or rotated invite with the shareable URL built for it.
 */
package dev.gather.android.session

import dev.gather.android.model.GroupInviteDto

data class CreatedInvite(val invite: GroupInviteDto, val url: String)
