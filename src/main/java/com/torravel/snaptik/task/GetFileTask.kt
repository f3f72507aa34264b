/*
 * Resolves a video path into a readable File off the main thread, and checks whether a path can be
 * opened. On Android Q and later the path is parsed as a content URI and its bytes are copied into
 * the fixed file tmp.mp4 in the app's downloads directory, so each call overwrites the previous
 * copy. On older versions the path is wrapped in a File directly. The File reaches the caller's
 * callback on the main thread, and failures are only logged.
 */
package com.torravel.snaptik.task

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class GetFileTask(private val context: Context) {

    /**
     * onSuccess runs on the main thread only after the background copy has finished.
     */
    fun getFile(filePath: String, onSuccess: (File)-> Unit) {
        Single.create<File> { singleEmitter ->
            // On Q+ the path is a content URI, so its data is copied into an app-specific temp file
            val file: File? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val inputStream = context.contentResolver.openInputStream(Uri.parse(filePath))
                    File(
                        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "tmp.mp4"
                    ).apply {
                        // use closes both streams even when the copy throws, and it skips closing
                        // when the stream is null.
                        inputStream.use { outputStream().use { out ->
                            val buffer = ByteArray(4 * 1024) // buffer size
                            while (true) {
                                // A null stream throws here, which the catch emits as the
                                // error.
                                val byteCount = inputStream!!.read(buffer)
                                // read returns -1 at the end of the stream. For example, a
                                // 10,000-byte source is read as 4096, 4096 and 1808 bytes, and
                                // then -1 ends the loop.
                                if (byteCount == -1) break
                                out.write(buffer, 0, byteCount)
                            }
                            out.flush()
                        } }
                    }
                } catch (ex: Exception) {
                    singleEmitter.onError(ex)
                    null
                }
            } else {
                File(filePath)
            }
            // When the copy fails, the error was emitted above, so only the error log runs.
            file?.let {
                singleEmitter.onSuccess(it)
            }
        }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { file ->
                onSuccess(file)
            }
            .doOnError {
                Log.d("getFile", it.toString())
            }
            .subscribe({ }, { })
    }

    fun isValidVideo(filePath: String): Boolean {
        var result: Boolean
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Opening the stream makes the resolver check the URI, and any exception it throws
                // turns the result into false.
                context.contentResolver.openInputStream(Uri.parse(filePath))?.close()
            } else {
                // Building a File does not touch the disk, so this branch returns true for any
                // path.
                File(filePath)
            }
            result = true
        } catch (ex: Exception) {
            result = false
        }
        return result
    }


}
