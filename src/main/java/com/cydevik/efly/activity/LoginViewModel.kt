package com.cydevik.efly.activity

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.http.common.HttpProxy
import com.syvinix.http.common.imp.BaseCallBack
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.MyApp
import com.cydevik.efly.entity.UserBean
import com.cydevik.efly.entity.UserDetailInfo
import com.cydevik.efly.metadata.MetaDataUtils
import com.cydevik.efly.session.UserInfoManager
import com.cydevik.efly.utils.CLogger
import com.cydevik.efly.utils.SpUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Login and account recovery against the server named by the manifest's meta-data "EflyServer".
 * Every answer is {code, msg, data}: code 0 hands data on, any other code comes back as a toast.
 * Lists go out as JSON strings; the screens parse them into beans.
 */
class LoginViewModel : ViewModel() {
    private val toast = MutableLiveData<String>()
    private val loginResult = MutableLiveData<Boolean>()
    private val areaList = MutableLiveData<String>()
    private val areaListLoaded = MutableLiveData<Boolean>()
    private val schoolList = MutableLiveData<String>()
    private val noSchool = MutableLiveData<Boolean>()
    private val studentList = MutableLiveData<String>()
    private val noAccount = MutableLiveData<Boolean>()
    private val codeSent = MutableLiveData<Boolean>()
    private val resetSuccess = MutableLiveData<Boolean>()

    /**
     * type 1: account + password, extra {school_id, county_id, region, school}; 2: one-click,
     * account is the app id, password the operator's access token, extra {auth_code, channel};
     * 3: account is the phone, password the code. Every extra goes with the request.
     */
    fun login(account: String, password: String, type: Int, context: Context, extra: HashMap<String?, String?>?) {
        if (account.isEmpty() || password.isEmpty()) {
            toast.value = if (type == 3) "请输入手机号和验证码" else "请输入账号和密码"
            return
        }
        val params = HashMap<String, String>()
        params["type"] = type.toString()
        when (type) {
            1 -> { params["account"] = account; params["password"] = password }
            2 -> { params["app_id"] = account; params["access_token"] = password }
            else -> { params["phone"] = account; params["code"] = password }
        }
        extra?.forEach { (k, v) -> if (k != null && v != null) params[k] = v }
        call("api/login", params, context, true, {
            toast.value = it
            loginResult.value = false
        }) { json ->
            val data = json.optJSONObject("data")?.toString()
            UserInfoManager.getInstance().saveUser(CommonJsonBuilder.toObject(data, UserBean::class.java) ?: UserBean())
            UserInfoManager.getInstance().saveUserData(CommonJsonBuilder.toObject(data, UserDetailInfo::class.java) ?: UserDetailInfo())
            if (type == 1) {
                // What the student-number form shows next time.
                SpUtils.setAccount(context, account)
                SpUtils.setRegion(context, extra?.get("region") ?: "")
                SpUtils.setSchool(context, extra?.get("school") ?: "")
                SpUtils.setSchoolID(context, extra?.get("school_id") ?: "")
                SpUtils.setCountyID(context, extra?.get("county_id") ?: "")
            }
            loginResult.value = true
        }
    }

    fun toastMessage(): LiveData<String> = toast
    fun loginResult(): LiveData<Boolean> = loginResult

    /** With a context (a tap) the picker opens once the list is in; without one it only preloads. */
    fun requestAreaList(context: Context?) {
        call("api/area/list", HashMap(), context, false) {
            areaList.value = list(it).toString()
            if (context != null) areaListLoaded.value = true
        }
    }

    fun areaListData(): LiveData<String> = areaList
    fun areaListLoaded(): LiveData<Boolean> = areaListLoaded

    fun requestSchoolList(countyId: String, context: Context) {
        call("api/school/list", hashMapOf("county_id" to countyId), context, false) {
            val list = list(it)
            if (list.length() == 0) noSchool.value = true else schoolList.value = list.toString()
        }
    }

    fun schoolListData(): LiveData<String> = schoolList
    fun noSchoolData(): LiveData<Boolean> = noSchool

    fun queryAccount(schoolId: String, name: String, context: Context) {
        call("api/student/query", hashMapOf("school_id" to schoolId, "real_name" to name), context, false) {
            val list = list(it)
            if (list.length() == 0) noAccount.value = true else studentList.value = list.toString()
        }
    }

    fun studentListData(): LiveData<String> = studentList
    fun noAccountData(): LiveData<Boolean> = noAccount

    /**
     * Returns whether the request went out (a missing or malformed phone gets a toast instead);
     * getCodeSent then tells whether the server sent the code.
     */
    fun requestVerifyCode(phone: String, type: String, context: Context): Boolean {
        if (!phone.matches(Regex("1\\d{10}"))) {
            toast.value = if (phone.isEmpty()) "请输入手机号" else "请输入正确的手机号"
            return false
        }
        call("api/sms/send", hashMapOf("phone" to phone, "type" to type), context, true, {
            toast.value = it
            codeSent.value = false
        }) {
            toast.value = it.optString("msg")
            codeSent.value = true
        }
        return true
    }

    fun getCodeSent(): LiveData<Boolean> = codeSent
    fun getToastMsg(): LiveData<String> = toast

    fun resetPassword(phone: String, code: String, password: String, context: Context) {
        if (phone.isEmpty() || code.isEmpty() || password.isEmpty()) {
            toast.value = "请填写手机号、验证码和新密码"
            return
        }
        call("api/password/reset", hashMapOf("phone" to phone, "code" to code, "password" to password), context, true) {
            resetSuccess.value = true
        }
    }

    fun getResetSuccess(): LiveData<Boolean> = resetSuccess

    private fun list(json: JSONObject): JSONArray = json.optJSONArray("data") ?: JSONArray()

    /**
     * Sends params with the app's common ones; a BaseActivity context shows its progress dialog
     * meanwhile. A refusal or a network error goes to onFailed with the text to show.
     */
    private fun call(
        path: String, params: HashMap<String, String>, context: Context?, post: Boolean,
        onFailed: (String) -> Unit = { toast.value = it }, onData: (JSONObject) -> Unit
    ) {
        val app = MyApp.getInstance()
        val url = MetaDataUtils.readMetaData(app, "EflyServer") as String + path
        val all = HashMap(app.httpParams)
        all.putAll(params)
        val activity = context as? BaseActivity
        activity?.show()
        val callBack = object : BaseCallBack() {
            override fun onSuccess(result: String) {
                val json = try {
                    JSONObject(result)
                } catch (e: Exception) {
                    JSONObject()
                }
                if (json.optInt("code", -1) == 0) onData(json) else onFailed(json.optString("msg", "服务异常，请稍后重试"))
            }

            override fun onError(errCode: Int, e: Throwable) {
                CLogger.e("LoginViewModel", "$path 请求失败: $errCode ${e.message}")
                onFailed("网络异常，请稍后重试")
            }

            override fun onFinish() {
                activity?.dismiss()
            }
        }
        if (post) {
            HttpProxy.getInstance().post(url, all, app.httpHeaders, callBack)
        } else {
            HttpProxy.getInstance().get(url, all, app.httpHeaders, callBack)
        }
    }
}
