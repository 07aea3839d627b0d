/*
 * Rows are built each time setStudentList is called, inside the layout's ll_accounts container. An
 * empty list leaves the dialog with no rows.
 */
package com.cydevik.efly.widget

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cydevik.efly.R
import com.cydevik.efly.entity.StudentBean
import com.cydevik.efly.utils.CDisplayUtils

/**
 * The students a query found, one row each (name, class, account); tapping a row closes the
 * dialog and hands its account to onPick.
 */
class AccountListDialog(context: Context, private val onPick: (String) -> Unit) : Dialog(context, R.style.NetworkDialog) {

    init {
        setContentView(R.layout.dialog_account_list)
        setCanceledOnTouchOutside(true)
    }

    fun setStudentList(list: List<StudentBean>) {
        val rows = findViewById<LinearLayout>(R.id.ll_accounts)
        // Clearing the old rows first means a second call shows only the new list, not both.
        rows.removeAllViews()
        val padding = CDisplayUtils.dp2px(12f)
        for (student in list) {
            rows.addView(TextView(context).apply {
                // Name and class sit on the first line, two spaces apart, and the account is on a
                // second line.
                text = "${student.realName}  ${student.className}\n账号：${student.account}"
                setTextColor(ContextCompat.getColor(context, R.color.color_0d2236))
                setPadding(0, padding, 0, padding)
                setOnClickListener {
                    // The dialog is dismissed before onPick runs, so the listener works with the
                    // dialog already closed.
                    dismiss()
                    onPick(student.account)
                }
            })
        }
    }
}
