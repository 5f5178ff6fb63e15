package com.torvavel.reporter.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.torvavel.reporter.CredentialWrites
import com.torvavel.reporter.FeedBackfill
import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import com.torvavel.reporter.followFeedConnections
import com.torvavel.reporter.session.SessionHolder
import kotlinx.coroutines.flow.Flow

/** Refreshes the holder every time credentials are written. */
internal suspend fun SessionHolder.followCredentialWrites(
    writes: Flow<Long> = CredentialWrites.writes,
) = writes.collect { refresh() }

/** Slides the holder's session expiry to every value seen. */
internal suspend fun SessionHolder.followSessionExpiry(
    seen: Flow<Long> = SessionExpiry.seen,
) = seen.collect { slideTo(it) }

/** Signs the holder out whenever the session is refused. */
internal suspend fun SessionHolder.followSessionRefusals(
    refusals: Flow<Unit> = SessionRefused.refusals,
) = refusals.collect { signOut() }

/**
 * Keeps [session] in step with credential writes, session expiry and refusals.
 * Keyed on the holder so a re-keyed composition starts collecting against the new one.
 */
@Composable
internal fun CredentialSync(session: SessionHolder) {
    // Each flow gets its own effect because collect suspends until its flow completes, so
    // collecting them one after another in a single block would hold back the later ones. Keying
    // on session cancels and restarts all three when the holder changes.
    LaunchedEffect(session) { session.followCredentialWrites() }
    // Leaving composition cancels this collector along with the other two.
    LaunchedEffect(session) { session.followSessionExpiry() }
    LaunchedEffect(session) { session.followSessionRefusals() }
}

/** Runs a feed scan and delivery for each feed connection, keyed on the context. */
@Composable
internal fun FeedBackfillSync(context: Context) =
    LaunchedEffect(context) { followFeedConnections({ FeedBackfill.scanAndDeliver(context) }) }
