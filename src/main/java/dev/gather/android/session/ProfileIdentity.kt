/*
 * A profile is accepted only when an identity exists and its hex public key exactly matches the
 * profile's.
 */
package dev.gather.android.session

internal fun shouldAdoptProfile(profilePublicKeyHex: String, identityPublicKeyHex: String?): Boolean =
  identityPublicKeyHex != null && profilePublicKeyHex == identityPublicKeyHex
