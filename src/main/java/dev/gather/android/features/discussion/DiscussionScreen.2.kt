package dev.gather.android.features.discussion

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.MediaUploadManager
import dev.gather.android.media.PendingMediaUpload
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionNaming")
private fun readDraft(state: MutableState<String>): String = state.value

@Suppress("FunctionNaming")
private fun readNotice(state: MutableState<String?>): String? = state.value

@Suppress("FunctionNaming")
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

@Suppress("FunctionNaming")
private fun readMediaItem(state: MutableState<MediaItemUi>): MediaItemUi = state.value

@Suppress("FunctionNaming")
private fun readPendingUploads(
    state: MutableState<List<PendingMediaUpload>>,
): List<PendingMediaUpload> = state.value

@Suppress("FunctionNaming")
private fun readUploadingIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun onAttachResult(
    scope: CoroutineScope,
    pendingState: MutableState<List<PendingMediaUpload>>,
    context: Context,
    session: AppSession,
    serverContext: ServerContextDto,
    mediaManager: MediaUploadManager,
    activity: ActivityDto,
): (Uri?) -> Unit =
    { uri ->
        if (uri != null) {
            scope.launch {
                attachUpload(
                    pendingState,
                    context,
                    uri,
                    session,
                    serverContext,
                    mediaManager,
                    activity,
                )
            }
        }
    }

@Suppress("FunctionNaming")
private fun onCoordinatorAction(
    scope: CoroutineScope,
    coordinator: DiscussionCoordinator,
): () -> Unit = { scope.launch { coordinatorAction(coordinator) } }

// Fills the message list, with an empty-state item when there are no messages.
@Suppress("FunctionNaming", "LongParameterList")
private fun populateMessages(
    messages: List<DiscussionUiMessage>,
    coordinator: DiscussionCoordinator,
    canPostAsOrganizer: Boolean,
    colors: GatherColors,
    session: AppSession,
    serverContext: ServerContextDto,
    mediaLoader: MediaBitmapLoader,
    mediaGateway: MediaGateway,
    uploadingIdsState: MutableState<Set<String>>,
    listScope: LazyListScope,
) {
    // With no messages, the call to itemsIndexed below adds nothing, so the empty state is the
    // only item.
    if (messages.isEmpty()) {
        listScope.item {
            EmptyState(coordinator, canPostAsOrganizer, colors)
        }
    }
    listScope.itemsIndexed(
        items = messages,
        key = { _, message -> message.id },
    ) { index, message ->
        val nextMessage = messages.getOrNull(index + 1)
        // Metadata is shown only on the last message of a run by one author, or before a system
        // message. For authors A, A, B, the first A hides it, the second A shows it, and B shows
        // it because it is last.
        val showMetadata =
            nextMessage == null ||
                nextMessage.id == "SYSTEM" ||
                nextMessage.authorId != message.authorId

        // Entries whose id is "SYSTEM" are drawn as system messages, not author cards.
        if (message.id == "SYSTEM") {
            SystemMessage(message.text, colors)
        } else {
            MessageCard(
                message = message,
                currentUserId = session.user?.id,
                showMetadata = showMetadata,
                serverContext = serverContext,
                mediaLoader = mediaLoader,
                mediaGateway = mediaGateway,
                uploadingIds = uploadingIdsState.value,
                colors = colors,
            )
        }
    }
}

private fun onSendClicked(
    scope: CoroutineScope,
    draftState: MutableState<String>,
    noticeState: MutableState<String?>,
    coordinator: DiscussionCoordinator,
): () -> Unit =
    {
        val message = readDraft(draftState).trim()
        if (message.isNotEmpty()) {
            // The draft is cleared before the send is launched, so a quick second tap reads an
            // empty draft and sends nothing.
            setDraft(draftState, "")
            setNotice(noticeState, null)
            scope.launch {
                sendDraft(coordinator, message)
            }
        }
    }
