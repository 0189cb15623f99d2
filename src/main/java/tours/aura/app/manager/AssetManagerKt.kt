@file:JvmName("AssetManagerKt")

package tours.aura.app.manager

import java.security.MessageDigest

/**
 * Hex SHA-256 of the string's UTF-8 bytes.
 */
fun String.sha256(): String {
    return this.hashString( "SHA-256")
}

private fun String.hashString(algorithm: String): String {
    val bytes = MessageDigest
        .getInstance(algorithm)
        .digest(this.toByteArray(Charsets.UTF_8))

    // Two lowercase hex digits per byte, so 32 bytes give 64 characters.
    return bytes.fold(""){
            str, it -> str + "%02x".format(it)
    }
}
