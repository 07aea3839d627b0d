/*
 * Fetches the sound engine configuration from a server and keeps the latest copy in one shared
 * instance. getEngineConfigFromServer sends a GET request. On a reply with code 0 and data
 * present, it stores the setting, passes it to SSoundEngine through updateEngineSetting and hands
 * it to the listener; every other outcome calls onConfigFailure. The mRequesting flag is set when
 * the request starts and cleared on each outcome, so calls made while a request is in flight
 * return at once.
 */
package com.cydevik.efly.record.engine

import com.syvinix.http.okgoclient.exception.ResultException
import com.syvinix.http.okgoclient.rx.RxHttp
import com.syvinix.http.okgoclient.rx.convert.JsonConvert
import com.syvinix.http.okgoclient.utils.RxUtils
import com.cydevik.efly.entity.EngineConfigBean
import com.cydevik.efly.entity.ErrorEntityNew
import com.cydevik.efly.entity.HttpResultNew
import com.cydevik.efly.i.c.b as Observers
import com.cydevik.efly.utils.CLogger

class EngineConfigManager private constructor(){
    /**
     * The nested object is created on the first read of instance, so the single manager is built
     * lazily.
     */
    private object Holder{ val INSTANCE = EngineConfigManager()}
    private var mRequesting : Boolean = false
    private val engineConfigUrl: String = "https://api.appvendor.example/comm/setting/getSetting"
    /**
     * Holds a default EngineConfigBean until a successful reply or an updateEngineSetting call
     * replaces it.
     */
    var engineSetting : EngineConfigBean = EngineConfigBean()
        private set

    companion object {
        val instance: EngineConfigManager
            get() = Holder.INSTANCE
    }

    /**
     * A call made while mRequesting is true is dropped, and its listener gets no callback at all.
     */
    fun getEngineConfigFromServer(listener : EngineConfigCallback?) {
        if (mRequesting){
            return
        }
        RxHttp.getInstance().get(engineConfigUrl)
            .D("app_name", "Bingo")
            .D("app_version", "1.0")
            .f(object : JsonConvert<HttpResultNew<EngineConfigBean>>() {})
            .b(e.c.b.a.b<HttpResultNew<EngineConfigBean>>())
            .c(RxUtils.apply())
            .a(object : Observers<HttpResultNew<EngineConfigBean>>() {
                // Each failure path clears mRequesting before notifying, so a later call can try
                // again.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    mRequesting = false
                    listener?.onConfigFailure()
                }

                override fun onFailed(errorEntity: ErrorEntityNew) {
                    super.onFailed(errorEntity)
                    mRequesting = false
                    listener?.onConfigFailure()
                }

                override fun onNetError(e: ResultException) {
                    super.onNetError(e)
                    mRequesting = false
                    listener?.onConfigFailure()
                }

                override fun onStart() {
                    super.onStart()
                    mRequesting = true //开始请求网络配置

                }
                override fun onNext(t: HttpResultNew<EngineConfigBean>) {
                    super.onNext(t)
                    // Cleared before the listener runs, so a new request started from inside
                    // onConfigSuccess or onConfigFailure is sent.
                    mRequesting = false //结束请求网络配置
                    // Any nonzero code, or a code of 0 with null data, is reported as a failure.
                    if (t.code == 0 && t.data != null) {
                        engineSetting = t.data
                        updateEngineSetting(t.data)
                        CLogger.e("EngineConfig","引擎配置参数为=======》\n" + t.data.toString())
                        listener?.onConfigSuccess(t.data)
                    } else {
                        listener?.onConfigFailure()
                    }
                }
            })
    }

    /**
     * Can also be called directly, which replaces the stored setting and pushes it to SSoundEngine
     * without a network request.
     */
    fun updateEngineSetting(newSetting: EngineConfigBean){
        engineSetting = newSetting
        SSoundEngine.updateEngineSetting(newSetting)
    }
}
