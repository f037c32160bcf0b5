/*
 * Reads the release manifest [manifestName] from the release host at [base] and resolves the
 * download URL of the file it names.
 */
package com.melririo.welfare.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class ReleaseClient(val base: String, val manifestName: String) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun url(name: String) = base.trimEnd('/') + "/" + name.trimStart('/')

    /** Fetches and decodes the manifest; a failed request throws RcException with its status. */
    suspend fun latest(): Release = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url(manifestName)).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw RcException(resp.code, "Release host returned ${resp.code}")
            json.decodeFromString(Release.serializer(), resp.body?.string().orEmpty())
        }
    }

    /** The file as an absolute URL, or relative to the release host. */
    fun downloadUrl(release: Release): String =
        if (release.file.startsWith("http://") || release.file.startsWith("https://")) release.file
        else url(release.file)
}
