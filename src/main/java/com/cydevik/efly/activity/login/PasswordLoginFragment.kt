/*
 * Shows the last stored login fields and sends type 1 logins through LoginViewModel, which is
 * shared with the activity through activityViewModels. The school and county ids are not shown on
 * screen; fill keeps them beside the visible fields, taking them from stored preferences when the
 * view is created or from LoginMainAct in resetInput, and the login button sends them as extras.
 */
package com.cydevik.efly.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.cydevik.efly.R
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.activity.LoginViewModel
import com.cydevik.efly.utils.SpUtils
import com.cydevik.efly.widget.ComposeEditTextView

/**
 * Student-number login: region, school, account and password. The form starts with what the last
 * login stored; region and school are chosen on the query-account screen, which hands them back
 * with the account (resetInput).
 */
class PasswordLoginFragment : Fragment() {
    private val mViewModel: LoginViewModel by activityViewModels()
    /**
     * Only fill changes these ids; they go with the login as school_id and county_id.
     */
    private var mSchoolId = ""
    private var mCountyId = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_password_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        // getView already returns the new view here, so fill does not return early.
        fill(SpUtils.getRegion(ctx), SpUtils.getSchool(ctx), SpUtils.getAccount(ctx), SpUtils.getSchoolID(ctx), SpUtils.getCountyID(ctx))
        val query = View.OnClickListener { startActivity(Intent(ctx, QueryAccountAct::class.java)) }
        view.findViewById<TextView>(R.id.tv_region).setOnClickListener(query)
        view.findViewById<TextView>(R.id.tv_school).setOnClickListener(query)
        view.findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener {
            startActivity(Intent(ctx, ForgetPwdAct::class.java))
        }
        view.findViewById<Button>(R.id.btn_login).setOnClickListener {
            val extra = hashMapOf<String?, String?>(
                "school_id" to mSchoolId, "county_id" to mCountyId,
                "region" to view.findViewById<TextView>(R.id.tv_region).text.toString(),
                "school" to view.findViewById<TextView>(R.id.tv_school).text.toString()
            )
            mViewModel.login(
                view.findViewById<ComposeEditTextView>(R.id.ctv_account).textNoSpace,
                view.findViewById<ComposeEditTextView>(R.id.ctv_pwd).text.toString(), 1, requireActivity(), extra
            )
        }
    }

    /** Shows the region, school and account LoginMainAct was handed; the password is typed anew. */
    fun resetInput() {
        // Does nothing unless the fragment is attached to LoginMainAct.
        val act = activity as? LoginMainAct ?: return
        fill(act.mRegion, act.mSchool, act.mAccount, act.mSchoolId, act.mCountyId)
        view?.findViewById<ComposeEditTextView>(R.id.ctv_pwd)?.text = ""
    }

    private fun fill(region: String, school: String, account: String, schoolId: String, countyId: String) {
        // Before the view exists or after it is destroyed, fill changes nothing, not even the ids.
        val view = view ?: return
        mSchoolId = schoolId
        mCountyId = countyId
        view.findViewById<TextView>(R.id.tv_region).text = region
        view.findViewById<TextView>(R.id.tv_school).text = school
        view.findViewById<ComposeEditTextView>(R.id.ctv_account).text = account
    }

    companion object {
        @JvmStatic
        fun create() = PasswordLoginFragment()
    }
}
