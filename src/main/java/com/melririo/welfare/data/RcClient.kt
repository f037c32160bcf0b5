package com.melririo.welfare.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin Rocket.Chat REST client. Responses are treated leniently (unknown
 * fields ignored, missing nulls allowed).
 */
class RcClient(val baseUrl: String) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    private val mediaType = "application/json; charset=utf-8".toMediaType()

    private inline fun <reified T> decode(body: String): T =
        json.decodeFromString(json.serializersModule.serializer(), body)

    private inline fun <reified T> encode(value: T): String =
        json.encodeToString(json.serializersModule.serializer(), value)

    private fun Request.Builder.auth(token: String?, uid: String?) = apply {
        if (token != null && uid != null) {
            header("X-Auth-Token", token)
            header("X-User-Id", uid)
        }
    }.header("Accept", "application/json")

    private fun url(path: String) = baseUrl.trimEnd('/') + path

    private suspend fun get(path: String, token: String?, uid: String?): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url(path)).auth(token, uid).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) failContext(resp, path)
                resp.body?.string() ?: ""
            }
        }

    private suspend fun post(path: String, token: String?, uid: String?, body: String): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(url(path))
                .auth(token, uid)
                .post(body.toRequestBody(mediaType))
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) failContext(resp, path)
                resp.body?.string() ?: ""
            }
        }

    /** Surface the most specific error the server returned. */
    private fun failContext(resp: Response, path: String): Nothing {
        val text = runCatching { resp.body?.string() }.getOrNull().orEmpty()
        val serverMessage = runCatching {
            val obj = json.parseToJsonElement(text) as? JsonObject
            val e = obj?.get("error") ?: obj?.get("message")
            (e as? JsonPrimitive)?.contentOrNull
        }.getOrNull()
        throw RcException(resp.code, serverMessage ?: "Server returned ${resp.code} for $path")
    }

    // ---- auth ------------------------------------------------------------

    suspend fun login(user: String, password: String): LoginData {
        val raw = post("/api/v1/login", null, null,
            json.encodeToString(LoginPayload.serializer(), LoginPayload(user, password)))
        val parsed = json.decodeFromString(LoginResponse.serializer(), raw)
        return parsed.data ?: throw RcException(401, parsed.status.ifBlank { "Sign in failed" })
    }

    suspend fun me(token: String?, uid: String?): RcUser =
        json.decodeFromString(RcUser.serializer(), get("/api/v1/me", token, uid))

    // ---- data ------------------------------------------------------------

    /** Subscriptions, optionally only those updated since [since]. */
    suspend fun subscriptions(token: String?, uid: String?, since: Long?): List<Subscription> {
        val q = since?.let { "?updatedSince=${it.toIso()}" }.orEmpty()
        val raw = get("/api/v1/subscriptions.get$q", token, uid)
        return json.decodeFromString(ListResponse.serializer(), raw).update
    }

    suspend fun rooms(token: String?, uid: String?, since: Long?): List<RoomInfo> {
        val q = since?.let { "?updatedSince=${it.toIso()}" }.orEmpty()
        val raw = get("/api/v1/rooms.get$q", token, uid)
        return json.decodeFromString(RoomsResponse.serializer(), raw).update
    }

    /** Public, private and DM rooms combined; a list that fails to load counts as empty. */
    suspend fun knownRooms(token: String?, uid: String?): List<RoomInfo> {
        val channels = runCatching {
            json.decodeFromString(ChannelsResponse.serializer(),
                get("/api/v1/channels.list?count=200", token, uid)).channels
        }.getOrDefault(emptyList())
        val groups = runCatching {
            json.decodeFromString(GroupsResponse.serializer(),
                get("/api/v1/groups.list?count=200", token, uid)).groups
        }.getOrDefault(emptyList())
        val ims = runCatching {
            json.decodeFromString(ImsResponse.serializer(),
                get("/api/v1/im.list?count=200", token, uid)).ims
        }.getOrDefault(emptyList())
        return channels + groups + ims
    }

    /**
     * Room history. With [since] null the newest [count] messages are fetched,
     * otherwise only messages newer than [since].
     */
    suspend fun history(
        token: String?,
        uid: String?,
        rid: String,
        kind: String?,
        since: Long?,
        count: Int = 60,
    ): List<Message> {
        val iso = since?.toIso()
        // messages.* supports a `query` for a cursor; history does not.
        val cursor = if (iso != null) {
            "&query=" + java.net.URLEncoder.encode("""{"ts":{"${'$'}gt":{"${'$'}date":"$iso"}}}""", "UTF-8")
        } else ""
        val histCursor = if (iso != null) "&oldest=" + java.net.URLEncoder.encode(iso, "UTF-8") else ""
        val (messagesCall, historyCall) = when (kind) {
            "d" -> "im.messages" to "im.history"
            "p" -> "groups.messages" to "groups.history"
            else -> "channels.messages" to "channels.history"
        }
        val r = java.net.URLEncoder.encode(rid, "UTF-8")
        return try {
            val path = "/api/v1/$messagesCall?roomId=$r&count=$count$cursor"
            json.decodeFromString(MessagesResponse.serializer(), get(path, token, uid)).messages
        } catch (e: RcException) {
            // Fall back to the legacy history endpoint.
            val path = "/api/v1/$historyCall?roomId=$r&count=$count$histCursor"
            json.decodeFromString(MessagesResponse.serializer(), get(path, token, uid)).messages
        }
    }

    /** Send a text message; returns the server's resolved message. */
    suspend fun send(token: String?, uid: String?, rid: String, text: String): Message {
        val raw = post(
            "/api/v1/chat.sendMessage", token, uid,
            json.encodeToString(SendRequest.serializer(), SendRequest(rid, text)),
        )
        return json.decodeFromString(SendResponse.serializer(), raw).message
            ?: throw RcException(200, "Message was not accepted")
    }

    /** Mark a room read. Best-effort: returns false on any failure. */
    suspend fun markRead(token: String?, uid: String?, rid: String): Boolean = runCatching {
        post(
            "/api/v1/subscriptions.read", token, uid,
            json.encodeToString(ReadRequest.serializer(), ReadRequest(rid)),
        )
        true
    }.getOrDefault(false)

    // ---- admin (users.*) ---------------------------------------------------

    suspend fun users(token: String?, uid: String?, count: Int = 200): UsersListResponse =
        json.decodeFromString(
            UsersListResponse.serializer(),
            get("/api/v1/users.list?count=$count", token, uid),
        )

    suspend fun createUser(token: String?, uid: String?, request: NewUserRequest): RcUserRow {
        val raw = post(
            "/api/v1/users.create", token, uid,
            json.encodeToString(NewUserRequest.serializer(), request),
        )
        return json.decodeFromString(NewUserResponse.serializer(), raw).user
            ?: throw RcException(200, "The server did not return the new user")
    }

    fun avatarUrl(username: String, size: Int = 128): String =
        "${baseUrl.trimEnd('/')}/avatar/$username?size=$size"
}
