package com.cydevik.efly.activity

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

// SKELETON (issue 5 replaces it)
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

    fun login(account: String, password: String, type: Int, context: Context, extra: HashMap<String?, String?>?) {}
    fun toastMessage(): LiveData<String> = toast
    fun loginResult(): LiveData<Boolean> = loginResult
    fun requestAreaList(context: Context?) {}
    fun areaListData(): LiveData<String> = areaList
    fun areaListLoaded(): LiveData<Boolean> = areaListLoaded
    fun requestSchoolList(countyId: String, context: Context) {}
    fun schoolListData(): LiveData<String> = schoolList
    fun noSchoolData(): LiveData<Boolean> = noSchool
    fun queryAccount(schoolId: String, name: String, context: Context) {}
    fun studentListData(): LiveData<String> = studentList
    fun noAccountData(): LiveData<Boolean> = noAccount
    fun requestVerifyCode(phone: String, type: String, context: Context): Boolean = false
    fun getCodeSent(): LiveData<Boolean> = codeSent
    fun getToastMsg(): LiveData<String> = toast
    fun resetPassword(phone: String, code: String, password: String, context: Context) {}
    fun getResetSuccess(): LiveData<Boolean> = resetSuccess
}
