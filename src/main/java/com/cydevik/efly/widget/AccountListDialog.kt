package com.cydevik.efly.widget

import android.app.Dialog
import android.content.Context
import com.cydevik.efly.entity.StudentBean

// SKELETON (issue 5 replaces it)
class AccountListDialog(context: Context, private val onPick: (String) -> Unit) : Dialog(context) {
    fun setStudentList(list: List<StudentBean>) {}
}
