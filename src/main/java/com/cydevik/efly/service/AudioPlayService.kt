/*
 * Plays audio files for bound clients through one MediaPlayer that the service creates in onCreate
 * and releases on unbind or destroy. Clients bind, get a PlayerBinder, register a PlayCallback,
 * then call play and pause. Those calls share the player, the current file, the callback and one
 * background progress reporter. Register the callback before playing, since errors, progress and
 * completion reach only the callback set at that moment. Once the player is released, play and
 * pause do nothing.
 */
package com.cydevik.efly.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder

import com.cydevik.efly.MyApp
import com.cydevik.efly.utils.CLogger
import java.util.concurrent.Future

class AudioPlayService : Service() {

    interface PlayCallback {
        fun onCompletion()
        fun onError(code: Int, msg: String)
        fun onProgress(fileName: String, duration: Int, currentPosition: Int)
        fun onPaused(duration: Int, currentPosition: Int)
    }

    interface PlayerController {
        fun play(fileName: String, singleLoop: Boolean, initialTime: Int)
        fun setCallback(callback: PlayCallback)
        fun getPlayer(): MediaPlayer?
        fun pause()
    }


    private var duration = 0
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The file the player is prepared with; an empty value makes the next play load its file
     * again.
     */
    private var currentUrl = ""
    private var callback: PlayCallback? = null
    private var reporter: Future<*>? = null

    inner class PlayerBinder : Binder(), PlayerController {
        override fun play(fileName: String, singleLoop: Boolean, initialTime: Int) {
            try {
                mediaPlayer?.apply {
                    // A repeat of the same file skips reset and prepare, so play("a", false, 0),
                    // pause(), play("a", true, 5000) resumes at 5000 ms without reloading, and the
                    // looping flag stays false.
                    if (currentUrl != fileName) {
                        currentUrl = fileName
                        reset()
                        setDataSource(fileName)
                        prepare()
                        isLooping = singleLoop
                    }
                    seekTo(initialTime)
                    start()
                    this@AudioPlayService.duration = this.duration
                    // Reports once per second on an executor thread, not the main thread, and ends
                    // as soon as the player stops playing. A new play replaces the running one.
                    reporter?.cancel(true)
                    reporter = MyApp.getInstance().executors.submit(
                        ProgressReporter(this, fileName, singleLoop, initialTime)
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Cleared so the next play resets and prepares its file again.
                currentUrl = ""
                callback?.onError(mediaPlayer?.currentPosition ?: -1, e.message ?: "未知错误")
            }
        }

        override fun setCallback(callback: PlayCallback) {
            this@AudioPlayService.callback = callback
        }

        override fun getPlayer(): MediaPlayer? {
            return mediaPlayer
        }

        override fun pause() {
            mediaPlayer?.apply {
                pause()
                callback?.onPaused(duration, currentPosition)
            }
        }

        /**
         * Polls the given player on the executor thread and reports through whatever callback the
         * service holds at each tick.
         */
        inner class ProgressReporter(
            private val player: MediaPlayer,
            private val url: String, singleLoop: Boolean, initialTime: Int
        ) : Runnable {
            override fun run() {
                while (player.isPlaying) {
                    // Progress is sent only when the position does not pass the length.
                    if (player.currentPosition <= player.duration) {
                        callback?.onProgress(url, player.duration, player.currentPosition)
                    }
                    Thread.sleep(1000)
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        CLogger.e(AudioPlayService::class.java.simpleName, "AudioPlayerService播放服务绑定成功")
        // Each bind makes a new binder, but every binder works on this service's single player and
        // callback.
        return PlayerBinder()
    }

    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnCompletionListener {
            // 添加回调
            callback?.onCompletion()
            // 如果是单个文件循环，则在循环播放时，不释放播放器
            if (it.isLooping) {
                it.reset()
                it.start()
            }
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.apply {
            // It stops only while playing, then releases. The field becomes null, so later binder
            // calls skip their work.
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        CLogger.e(AudioPlayService::class.java.simpleName, "AudioPlayerService播放服务解绑成功")
        // Unbinding releases the player here, not only in onDestroy.
        releasePlayer()
        return super.onUnbind(intent)
    }
}
