package com.cydevik.efly.session

import com.syvinix.dataparser.json.CommonJsonBuilder
import com.cydevik.efly.entity.UserBean
import com.cydevik.efly.entity.UserDetailInfo
import com.cydevik.efly.utils.ContextUtils
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.utils.ZhuGeUtil

/**
 * The signed-in user, kept in SpUtils.getUserInfoSp: "uid" (the splash routes on it), "token" and
 * the user's details.
 */
class UserInfoManager private constructor() {

    private val sp get() = SpUtils.getUserInfoSp(ContextUtils.getContext())

    val uid: String get() = sp.getString("uid", "") ?: ""

    /** The token of the current login; empty when nobody is signed in. */
    val token: String get() = sp.getString("token", "") ?: ""

    fun getUserData(): UserDetailInfo =
        CommonJsonBuilder.toObject(sp.getString("user_data", ""), UserDetailInfo::class.java) ?: UserDetailInfo()

    /** Stores a successful login. */
    fun saveUser(user: UserBean) {
        sp.edit().putString("uid", user.uid).putString("token", user.token).apply()
        ZhuGeUtil.getInstance().setIsTrack()
    }

    fun saveUserData(data: UserDetailInfo) {
        sp.edit().putString("user_data", CommonJsonBuilder.toJson(data)).apply()
    }

    /** Forgets the user (the privacy consent, kept beside it, stays), then runs callback. */
    fun logout(callback: () -> Unit) {
        sp.edit().remove("uid").remove("token").remove("user_data").apply()
        ZhuGeUtil.getInstance().setIsTrack()
        callback()
    }

    companion object {
        private val INSTANCE = UserInfoManager()

        @JvmStatic
        fun getInstance(): UserInfoManager = INSTANCE
    }
}
