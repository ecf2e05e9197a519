/*
 * Sends one blocking HTTP or HTTPS request built from a Request and always returns a Response,
 * whose result starts as Failed and becomes Success only on status 200. Caught exceptions become
 * InvalidParameters, Timeout or Unknown instead of escaping to the caller. Settings, headers and
 * any body are sent before the status is read. Then the reply headers are copied and the body is
 * read whole into content, decompressed for gzip or deflate encodings, and the connection is
 * disconnected on every path.
 */
package com.galvivo.ui.cache

import com.prilerex.hivecore.Result
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object Network {
    fun sync(request: Request): Response {
        val response = Response(request = request, result = Result(Result.Code.Failed))

        val invokeTimeNano = System.nanoTime()
        val log = StringBuffer()

        var conn: HttpURLConnection? = null

        try {
            val url = URL(request.url)

            conn = url.openConnection() as HttpURLConnection

            if (conn is HttpsURLConnection) {
                // Delegates to the platform default verifier but also rejects a session that is no
                // longer valid.
                conn.hostnameVerifier = HostnameVerifier { hostname, session ->
                    session.isValid && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }
            }
            conn.requestMethod = request.method.value
            conn.useCaches = false
            conn.instanceFollowRedirects = true
            // Request holds seconds, so the default 30 becomes 30000 milliseconds.
            conn.readTimeout = request.readTimeoutSeconds * 1000
            conn.connectTimeout = request.connectTimeoutSeconds * 1000

            for ((key, value) in request.header) {
                conn.setRequestProperty(key, value)
            }

            // addRequestProperty appends rather than replaces, so a Content-Type already given in
            // the header map is sent together with this one.
            conn.addRequestProperty("Content-Type", request.contentType.value)
            conn.addRequestProperty("Connection", "close")
            conn.addRequestProperty("HiveCore-Agent", "HIVE_Ui_v15.2.2")

            // Only GET skips the body; every other method streams the whole body, even when it is
            // empty, before the status is read.
            when(request.method){
                Request.MethodType.GET -> {
                    conn.doOutput = false
                }
                else -> {
                    // Fixed-length mode must be set before outputStream is opened, and the byte
                    // count must match the body written.
                    conn.setFixedLengthStreamingMode(request.body.size)
                    conn.doOutput = true
                    conn.outputStream.use {
                        it.write(request.body)
                        it.flush()
                    }
                }
            }

            conn.connect()

            response.httpStatusCode = conn.responseCode
            response.result.message = conn.responseMessage
            // Only exactly 200 counts; a 204 reply keeps Failed, while a 404 fails later when the
            // body is read.
            if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                response.result.code = Result.Code.Success
            }

            // The status line arrives under a null key, so it is logged but kept out of the header
            // map; only the first value of each header is kept.
            for ((key, value) in conn.headerFields) {
                if (key != null) {
                    response.header[key] = value[0]
                }
                log.append("\n [$key] = [${value[0]}]")
            }

            var externalByteArray: ByteArray
            // A null contentEncoding matches neither branch, so the raw stream is read; deflate
            // uses a zlib-wrapped Inflater.
            val inputStm = when{
                conn.contentEncoding.equals("gzip", true) -> GZIPInputStream(conn.inputStream)
                conn.contentEncoding.equals("deflate", true) -> InflaterInputStream(conn.inputStream, Inflater(false))
                else -> conn.inputStream
            }.let {
                if(it is BufferedInputStream) it
                else BufferedInputStream(it, 8192)
            }
            // For a status of 400 or above, inputStream throws, so the Exception branch below sets
            // Unknown.
            externalByteArray = inputStm.use { it.readBytes() }

            if (conn.contentType != null){
                val type = conn.contentType
                if(type.contains("text/plain", true) ||
                    type.contains("text/html", true) ||
                    type.contains("json", true)) {
                    log.append("\n[Response (Text)] = ${String(externalByteArray)}")
                } else {
                    log.append("\nCan't human-readable content type: ${conn.contentType}")
                }
            }
            response.content = externalByteArray
            val rawSize = (System.nanoTime() - invokeTimeNano) / 1_000_000
        } catch (e: IllegalArgumentException){
            val message = "IllegalArgumentException : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
        }  catch (e: MalformedURLException){
            val message = "Invalid Url : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
        } catch (e: SocketTimeoutException){
            val message = "SocketTimeoutException : $e"
            response.result.code = Result.Code.Timeout
            response.result.message = message
        } catch (e: Exception){
            val message = "Exception : $e"
            response.result.code = Result.Code.Unknown
            // Appends instead of replacing, so a status message already read, such as the one for
            // a 404, stays ahead of the exception text.
            response.result.message = "${response.result.message}\n $message"
        } catch (ignore: Throwable){
        } finally {
            if (conn != null){
                try { conn.disconnect() } catch (ignore: Exception){ }
            }
        }
        return response
    }
}
