package com.cydevik.efly.session

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.cydevik.efly.MyApp
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.utils.ContextUtils
import com.cydevik.efly.utils.GlobalPath
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.utils.ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The bundled HTML package (assets/html.zip): unpacks it into GlobalPath's HTML folder and gives
 * the addresses of its pages.
 */
class AssetHelper private constructor() {

    /**
     * true when the pages were already unpacked and usable; false when the package could not be
     * taken out of the assets. An unzip reports to its UnzipListener instead.
     */
    val resourceLiveData: MutableLiveData<Boolean> = OneShot()

    /**
     * Unpacks the package with no key, on MyApp's executors. If htmlCanUse is stored and the
     * pages are there, it reports ready at once.
     */
    fun startUnzip(listener: ZipUtils.UnzipListener) {
        val context = ContextUtils.getContext()
        val htmlPath = GlobalPath.getInstance().htmlPath
        if (SpUtils.getResourceSp(context).getBoolean("htmlCanUse", false) && File(htmlPath, "index.html").exists()) {
            resourceLiveData.postValue(true)
            return
        }
        MyApp.getInstance().executors.submit {
            try {
                val dir = context.cacheDir.absolutePath + File.separator
                context.assets.open(HTML_ZIP).use { input ->
                    FileOutputStream(File(dir, HTML_ZIP)).use { input.copyTo(it) }
                }
                ZipUtils.unzipFile(dir, HTML_ZIP, htmlPath, "", listener, MyApp.getInstance().executors)
            } catch (e: IOException) {
                CLogger.e("AssetHelper", "资源包读取失败: " + e.message)
                resourceLiveData.postValue(false)
            }
        }
    }

    /** The address of the local page dir + file, e.g. "file:///…/html/page/privacy/privacy.html". */
    fun getAssetPath(dir: String, file: String): String = "file://$dir$file"

    /** Hands each result to one observer only: a splash opened later is not given an earlier one's. */
    private class OneShot : MutableLiveData<Boolean>() {
        private val pending = AtomicBoolean(false)

        override fun observe(owner: LifecycleOwner, observer: Observer<in Boolean>) {
            super.observe(owner) { if (pending.compareAndSet(true, false)) observer.onChanged(it) }
        }

        override fun setValue(value: Boolean?) {
            pending.set(true)
            super.setValue(value)
        }
    }

    companion object {
        const val HTML_ZIP = "html.zip"
        private val INSTANCE = AssetHelper()

        @JvmStatic
        fun getInstance(): AssetHelper = INSTANCE
    }
}
