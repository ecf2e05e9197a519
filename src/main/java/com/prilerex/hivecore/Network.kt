/*
 * Performs one blocking HTTP or HTTPS exchange described by a Request and returns the outcome as a
 * Response instead of throwing. The sync method opens the connection and sets the method, timeouts
 * and headers. For any method other than GET it writes the body, then reads the status, the first
 * value of each header and the whole body, unpacking gzip or deflate according to
 * Content-Encoding. A failure at any step sets a Result code and message on that same Response,
 * and the connection is disconnected in a finally block. Each log line is tagged with the
 * request's hash code.
 */
package com.prilerex.hivecore

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier

object Network {
    fun sync(request: Request) : Response {
        // The result starts as Failed, so any path that ends before a 2xx status is read still
        // reports a failure code.
        val result = Response(request = request, result = Result(Result.Code.Failed))
        var connection : HttpURLConnection? = null
        // The hash code only tags log lines so interleaved calls can be told apart; two different
        // requests can still share a value.
        val networkHashCode = request.hashCode()
        val startTime = System.nanoTime()
        Logger.coreLog("Network [$networkHashCode] Start network sync at [$startTime] $request")
        try {
            connection = (URL(request.url).openConnection() as HttpURLConnection)
            if(connection is HttpsURLConnection)
            {
                // A host passes only if the TLS session is valid and the platform's default
                // verifier also accepts the name, so this narrows the default check and never
                // widens it.
                connection.hostnameVerifier = HostnameVerifier { hostName, session ->
                    Logger.coreLog("Network [$networkHashCode] ($hostName) host verifier: ${session.isValid}")
                    session.isValid && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session)
                }
            }

            connection.run {
                requestMethod = request.method.value
                useCaches = false
                instanceFollowRedirects = true
                // Timeouts are given in seconds and converted to milliseconds, so 30 becomes
                // 30000; for HttpURLConnection a value of 0 means no timeout.
                readTimeout = request.readTimeoutSeconds * 1000
                connectTimeout = request.connectTimeoutSeconds * 1000

                // Header
                request.header.forEach {
                    // setRequestProperty replaces any earlier value for a key, but the
                    // addRequestProperty calls below append, so a caller's own Content-Type or
                    // Connection header is sent alongside these values.
                    setRequestProperty(it.key, it.value)
                }
                addRequestProperty("Content-Type", request.contentType.value)
                addRequestProperty("Connection", "close")
                addRequestProperty("HiveCore-Agent", "Hive_Core_v16.0.4")

                // Body
                when (request.method) {
                    Request.MethodType.GET -> {
                        doOutput = false
                    }
                    else -> {
                        // Fixed-length mode sends Content-Length from the body size and must be
                        // set before the output stream is opened; an empty body declares length 0.
                        setFixedLengthStreamingMode(request.body.size)
                        doOutput = true
                        // Opening outputStream already connects, and a later connect() on an open
                        // connection is ignored.
                        outputStream.use {
                            it.write(request.body) // byte[]
                            it.flush()
                        }
                    }
                }
            }

            // connect
            connection.connect()

            // result
            result.httpStatusCode = connection.responseCode
            result.result.message = connection.responseMessage
            Logger.coreLog("Network [$networkHashCode] response [HttpStatusCode] : ${result.httpStatusCode} [Message] : ${result.result.message}")

            // Any 2xx status counts as success; other codes keep the Failed code with the status
            // and message filled in.
            if(result.httpStatusCode in 200..299)
            {
                result.result.code = Result.Code.Success
            }

            // header
            val textHeader = StringBuffer()
            // headerFields holds the status line under a null key, which is logged but not stored;
            // only the first value of each header is kept, so repeated headers lose their later
            // values.
            connection.headerFields.forEach { entry ->
                val key = entry.key
                val list = entry.value

                if(key != null)
                    result.header[key] = list[0]
                textHeader.append("\n [$key] = [${list[0]}]")
            }
            Logger.coreLog("Network [$networkHashCode] response [Header Fields] : $textHeader")
            Logger.coreLog("Network [$networkHashCode] response [Content Encoding Type] : ${connection.contentEncoding}")

            val inputStream = kotlin.runCatching {
                when {
                    connection.contentEncoding.equals("gzip", true) -> GZIPInputStream(connection.inputStream)
                    // Inflater(false) expects zlib-wrapped data; GZIPInputStream reads its header
                    // when it is built, so a malformed gzip body also falls through to getOrElse.
                    connection.contentEncoding.equals("deflate", true) -> InflaterInputStream(connection.inputStream, Inflater(false))
                    else -> connection.inputStream
                }
            }.getOrElse {
                Logger.coreLog("Network [$networkHashCode] response [ErrorStream] : $it")
                // If the input stream throws (for example on an HTTP error status), the error body
                // is read instead; an error without a body reads as empty.
                connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            }

            // The stream gets an 8 KiB buffer unless it is already buffered, and the entire body
            // is read into memory; use closes the stream afterwards.
            val branchInputStream = (if(inputStream is BufferedInputStream) inputStream
            else BufferedInputStream(inputStream, 1024 * 8)).use {
                it.readBytes()
            }

            val contentType = connection.contentType
            // The decoded text is used only for the log, and other types log a placeholder, while
            // result.content always holds the raw bytes.
            val content = contentType?.run {
                when {
                    contains("text/plain", true) -> {
                        String(branchInputStream, charset = Charsets.UTF_8)
                    }
                    contains("text/html", true) -> {
                        String(branchInputStream, charset = Charsets.UTF_8)
                    }
                    contains("json", true) -> {
                        String(branchInputStream, charset = Charsets.UTF_8)
                    }
                    else -> {
                        "Can't human-readable content type: $this"
                    }
                }
            } ?: "No Content Type"

            Logger.coreLog("Network [$networkHashCode] response [Content] : \n$content")

            result.content = branchInputStream

            val endTime = System.nanoTime()
            // Integer division truncates, so 1,999,999 ns gives 1 ms; prevLatency is set only when
            // no exception is thrown.
            val prevLatency = (endTime - startTime) / 1000000 // nanoseconds -> milliseconds
            result.prevLatency = prevLatency
            Logger.coreLog("Network [$networkHashCode] network sync ended at $endTime. It took $prevLatency milliseconds.")
        }
        catch (e: IllegalArgumentException) {
            val errString = "Network [$networkHashCode] IllegalArgumentException(${request.url}) : $e"
            Logger.coreLog(errString, Logger.LogType.Error)
            result.result.code = Result.Code.InvalidParameters
            result.result.message = errString
        }
        catch (e: MalformedURLException) {
            val errString = "Network [$networkHashCode] Invalid Url(${request.url}) : $e"
            Logger.coreLog(errString, Logger.LogType.Error)
            result.result.code = Result.Code.InvalidParameters
            result.result.message = errString
        }
        catch (e: SocketTimeoutException) {
            val errString = "Network [$networkHashCode] SocketTimeoutException(${request.url}) : $e"
            Logger.coreLog(errString, Logger.LogType.Error)
            result.result.code = Result.Code.Timeout
            result.result.message = errString
        }
        catch (e: Exception) {
            val errString = "Network [$networkHashCode] Exception(${request.url}) : $e"
            Logger.coreLog(errString, Logger.LogType.Error)
            result.result.code = Result.Code.Unknown
            // Unlike the handlers above, this appends to the existing message, so a failure after
            // the status was read keeps the server's message ahead of the error text.
            result.result.message += ("\n " + errString)
        }
        catch (e: Throwable) {
            val errString = "Network [$networkHashCode] Throwable(${request.url}) : $e"
            Logger.coreLog(errString, Logger.LogType.Error)
            result.result.code = Result.Code.Unknown
            result.result.message += ("\n " + errString)
        }
        finally {
            // runCatching stops a failure during disconnect from replacing the Response that is
            // returned.
            kotlin.runCatching { connection?.disconnect() }
        }

        return result
    }
}
