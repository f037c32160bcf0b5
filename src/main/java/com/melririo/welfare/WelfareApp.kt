package com.melririo.welfare

import android.app.Application
import com.melririo.welfare.data.RcClient
import com.melririo.welfare.data.ReleaseClient
import com.melririo.welfare.data.SessionStore
import com.melririo.welfare.data.WelfareRepository

/** App-scope singletons: session store, release client, server client and repository. */
class WelfareApp : Application() {
    val sessions: SessionStore by lazy { SessionStore(this) }
    val releases: ReleaseClient by lazy {
        // The system property welfare.releases points the release host elsewhere (runs and tests).
        ReleaseClient(System.getProperty("welfare.releases") ?: "https://releases.relief-hub.example", BuildConfig.ANDROID_MANIFEST)
    }
    // Server base URL; switchable at runtime through useServer.
    private var base: String = "https://chat.relief-hub.example"
    var client: RcClient = RcClient(base)
        private set
    private var cachedRepository: WelfareRepository? = null
    val repository: WelfareRepository
        get() = cachedRepository ?: WelfareRepository(this, client, sessions).also {
            cachedRepository = it
        }

    /** Switches to another server when the URL is non-blank and differs; returns the current client. */
    fun useServer(url: String): RcClient {
        val u = url.trim()
        if (u.isNotEmpty() && u != base) {
            base = u
            client = RcClient(base)
            cachedRepository = WelfareRepository(this, client, sessions)
        }
        return client
    }

    fun currentBase(): String = base
}
