package dev.gather.core

/**
 * What the inviter gets back from inviting someone.
 */
data class InviteOutput (
    var `commits`: List<ByteArray>, 
    var `welcome`: ByteArray
) {
    /**
     * An empty companion gives the type a receiver for companion extension functions declared
     * elsewhere. Removing it breaks any such extension.
     */
    companion object
}
