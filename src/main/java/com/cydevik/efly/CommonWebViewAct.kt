package com.cydevik.efly

// SKELETON (issue 6 replaces it)
class CommonWebViewAct : BaseWebViewAct() {
    companion object {
        @JvmStatic
        fun broadcastAction(): String = "com.cydevik.efly.WEB_EVENT"
    }
}
