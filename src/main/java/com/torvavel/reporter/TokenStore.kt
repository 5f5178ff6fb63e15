package com.torvavel.reporter

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException

/**
 * The only place a credentials SharedPreferences is opened:
 *
 *  - A failure classified as KeyStore corruption is treated as **irrecoverable**: the on-disk
 *    credentials file belongs to a key we can't restore, so it is deleted and re-created once.
 *    If that also fails, [FallbackPrefs] is returned.
 *  - Transient KeyStore failures are retried once after a short delay; if that still fails,
 *    [UnavailablePrefs] is returned so status surfaces can say "temporarily unavailable" rather
 *    than reporting false empty/not-configured state.
 *
 * [safeEncryptedCredentials] is pure (factories injected); [encryptedCredentials] wires the real
 * AndroidX EncryptedSharedPreferences.
 */
private const val FILE_CREDENTIALS = "credentials"

/**
 * Best-effort classification of a failure thrown while opening or reading from the
 * credentials EncryptedSharedPreferences file. Uses reflection and message-based fallbacks.
 */
fun isTransientKeyStoreFailure(t: Throwable): Boolean {
    val name = t.javaClass.name
    val message = t.message?.lowercase() ?: ""
    if (name == "android.security.KeyStoreException" || t is KeyStoreException) {
        // The method is looked up by reflection, so it works where it doesn't exist; a missing
        // method, a failed call or a non-Boolean result all count as not transient.
        if (runCatching { t.javaClass.getMethod("isTransientFailure").invoke(t) }.getOrDefault(false) as? Boolean == true) return true
    }
    // Message matching is on the lowercased text; a lock or busy state is treated as likely to
    // clear on retry.
    if (message.contains("temporarily unavailable") ||
        message.contains("strongbox busy") ||
        message.contains("busy") ||
        message.contains("retryable") ||
        message.contains("user locked") ||
        message.contains("device locked") ||
        message.contains("device not yet unlocked") ||
        message.contains("locked user") ||
        message.contains("not yet unlocked")
    ) return true
    // "non-transient failure" also contains "transient failure"
    if (!message.contains("non-transient") &&
        (message.contains("transient failure") || message.contains("is transient"))
    ) return true
    if (t is IllegalStateException && (message.contains("locked") || message.contains("unlock") ||
            message.contains("keystore"))
    ) return true
    if (name.contains("UserNotAuthenticatedException")) return true
    return false
}

/**
 * This is deliberately broad: any KeyStoreException or GeneralSecurityException qualifies. Callers
 * must test for transient first, or retryable lock errors would trigger a wipe.
 */
fun isCorruptedKeyStoreFailure(t: Throwable): Boolean {
    val name = t.javaClass.name
    val message = t.message?.lowercase() ?: ""
    return t is AEADBadTagException ||
        name.endsWith("AEADBadTagException") ||
        name.contains("InvalidProtocolBufferException") ||
        message.contains("protocol buffer") ||
        message.contains("tink proto") ||
        t is UnrecoverableKeyException ||
        name.endsWith("UnrecoverableKeyException") ||
        name.endsWith("UnrecoverableEntryException") ||
        name.endsWith("KeyPermanentlyInvalidatedException") ||
        t is KeyStoreException ||
        name.endsWith("KeyStoreException") ||
        t is GeneralSecurityException
}

/**
 * Walks the whole cause chain for a transient failure before any throwable in it counts as
 * corruption, so a broad outer security exception cannot hide a lock or busy cause. If nothing
 * matches, the result is TRANSIENT, so an unknown failure never wipes credentials.
 */
internal fun classifyKeyStoreFailure(t: Throwable): KeyStoreFailure {
    val chain = generateSequence(t) { it.cause }
    if (chain.any { isTransientKeyStoreFailure(it) }) return KeyStoreFailure.TRANSIENT
    chain.forEach { causeThrowable ->
        if (isCorruptedKeyStoreFailure(causeThrowable)) return KeyStoreFailure.CORRUPTION
    }
    return KeyStoreFailure.TRANSIENT
}

/**
 * The opener runs at most twice. Exceptions from classify or fallback are not caught.
 */
fun safeEncryptedCredentials(
    opener: () -> SharedPreferences,
    recover: (Throwable) -> Unit,
    classify: (Throwable) -> KeyStoreFailure = ::classifyKeyStoreFailure,
    delayMs: Long = 100,
    sleeper: (Long) -> Unit = { Thread.sleep(it) },
    fallback: () -> SharedPreferences = { FallbackPrefs() },
): SharedPreferences {
    return try {
        opener()
    } catch (t: Throwable) {
        when (classify(t)) {
            KeyStoreFailure.CORRUPTION -> {
                try {
                    // The wipe must come before the reopen, so that the reopen creates a new file
                    // and key.
                    recover(t)
                    opener()
                } catch (e: Throwable) {
                    fallback()
                }
            }
            KeyStoreFailure.TRANSIENT -> {
                // A delayMs of zero or less retries immediately.
                if (delayMs > 0) sleeper(delayMs)
                try {
                    opener()
                } catch (e: Throwable) {
                    // This carries the retry's exception, not the first one.
                    UnavailablePrefs(e)
                }
            }
        }
    }
}

/**
 * Wipe a corrupted credentials store: record the wipe, delete the encrypted prefs file and remove
 * the app's Keystore master key so the next open generates a fresh one. Best-effort and fully
 * guarded — a wipe failure must never crash the caller.
 */
fun deleteCorruptedCredentials(context: Context, cause: Throwable? = null) {
    // Only the simple class name is recorded, never the message.
    val redactedCause = cause?.javaClass?.simpleName ?: "KeyStoreCorruption"
    // Each step is guarded separately, so one failure doesn't skip the rest. The log entry is
    // written before anything is deleted.
    try {
        EventLog(context).record("Stored credentials wiped due to KeyStore corruption ($redactedCause)")
    } catch (_: Throwable) {
    }
    try {
        KeyStoreWipeNotice.record(context, redactedCause)
    } catch (_: Throwable) {
    }
    try { context.deleteSharedPreferences(FILE_CREDENTIALS) } catch (_: Throwable) {}
    try {
        // AndroidKeyStore must be loaded before entries can be removed.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // This must match the default alias used by MasterKey.Builder, or the old key survives.
        ks.deleteEntry("_androidx_security_master_key_")
    } catch (_: Throwable) {}
}

/** Production credentials store, opened through [safeEncryptedCredentials]. */
fun Context.encryptedCredentials(): SharedPreferences {
    // The application context keeps the opener lambdas from holding a short-lived context.
    val ctx = applicationContext
    return safeEncryptedCredentials(
        opener = {
            val key = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                ctx,
                FILE_CREDENTIALS,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        },
        recover = { deleteCorruptedCredentials(ctx, it) },
    )
}

/**
 * The stored pairing and merchant session, in the credentials file [encryptedCredentials] opens.
 * Every write or clear is announced through [CredentialWrites]; a store that cannot be opened
 * reads as [isUnavailable], and each read or write of it throws [CredentialsUnavailableException].
 */
class TokenStore(
    context: Context,
    opener: (Context) -> SharedPreferences = { it.encryptedCredentials() },
) : AppSessionStore, Credentials {
    private val prefs by lazy { opener(context.applicationContext) }

    val isUnavailable: Boolean get() = prefs is UnavailablePrefs

    override fun deviceToken(): String? = prefs.getString(KEY_DEVICE_TOKEN, null)
    override fun tenantName(): String? = prefs.getString(KEY_TENANT_NAME, null)

    override fun save(deviceToken: String, tenantName: String) =
        write { putString(KEY_DEVICE_TOKEN, deviceToken).putString(KEY_TENANT_NAME, tenantName) }

    override fun clear() = write { remove(KEY_DEVICE_TOKEN).remove(KEY_TENANT_NAME) }

    override fun sessionToken(): String? = prefs.getString(KEY_SESSION_TOKEN, null)
    override fun sessionExpiresAt(): Long = prefs.getLong(KEY_SESSION_EXPIRES_AT, 0L)
    override fun signedInEmail(): String? = prefs.getString(KEY_EMAIL, null)

    override fun saveSession(token: String, email: String, expiresAt: Long) = write {
        putString(KEY_SESSION_TOKEN, token).putString(KEY_EMAIL, email).putLong(KEY_SESSION_EXPIRES_AT, expiresAt)
    }

    override fun slideSession(expiresAt: Long) = write { putLong(KEY_SESSION_EXPIRES_AT, expiresAt) }

    override fun clearSession() = write { remove(KEY_SESSION_TOKEN).remove(KEY_EMAIL).remove(KEY_SESSION_EXPIRES_AT) }

    // Committed before the announcement, so an observer that re-reads sees the new value.
    private fun write(edit: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        prefs.edit().edit().commit()
        CredentialWrites.wrote()
    }

    private companion object {
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_TENANT_NAME = "tenant_name"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_SESSION_EXPIRES_AT = "session_expires_at"
        const val KEY_EMAIL = "email"
    }
}

/** Currently does nothing. */
internal fun Credentials.dropInheritedFeed(feedConsented: Boolean) {
}
