/*
 * Receives the outcome of an engine configuration request: the fetched setting, or a failure.
 */
package com.cydevik.efly.record.engine

import com.cydevik.efly.entity.EngineConfigBean

interface EngineConfigCallback {
    fun onConfigSuccess(config : EngineConfigBean)
    fun onConfigFailure()
}
