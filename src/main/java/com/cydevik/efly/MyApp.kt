package com.cydevik.efly

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.cydevik.efly.utils.ContextUtils
import com.cydevik.efly.utils.GlobalPath
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The application: sets up the shared context and the app's folders, and holds what every request
 * and background task shares.
 */
class MyApp : Application() {

    /** Parameters sent with every request to the server. */
    val httpParams: MutableMap<String, String> = HashMap()

    /** Headers sent with every request to the server. */
    val httpHeaders: MutableMap<String, String> = HashMap()

    /** Background work: the audio progress reports and the unzip run here. */
    val executors: ExecutorService = Executors.newCachedThreadPool()

    override fun onCreate() {
        super.onCreate()
        instance = this
        // GlobalPath reads the context when it is first touched, so this comes first.
        ContextUtils.init(this)
        GlobalPath.getInstance().initFolders()
        httpParams["platform"] = "android"
        httpParams["app_version"] = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }

    companion object {
        private lateinit var instance: MyApp

        /** true once the user has agreed to the privacy policy in this run. */
        val privacyStatusLiveData = MutableLiveData<Boolean>()

        @JvmStatic
        fun getInstance(): MyApp = instance
    }
}
