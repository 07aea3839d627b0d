package com.cydevik.efly.activity.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.R
import com.cydevik.efly.ViewIds
import com.cydevik.efly.activity.LoginMainAct
import com.cydevik.efly.activity.LoginViewModel
import com.cydevik.efly.entity.AreaBean
import com.cydevik.efly.entity.SchoolBean
import com.cydevik.efly.entity.StudentBean
import com.cydevik.efly.utils.CToastUtils
import com.cydevik.efly.widget.AccountListDialog
import com.cydevik.efly.widget.ComposeEditTextView
import com.cydevik.efly.widget.PermissionDialog

/**
 * 查询账号
 */
class QueryAccountAct : BaseActivity() {
    private val mViewModel by viewModels<LoginViewModel>()
    private var pwOptions: e.b.a.f_2? = null
    private var mProvinceList: ArrayList<AreaBean>? = null
    private var mSchoolList: ArrayList<SchoolBean>? = null
    private var mCountyId = ""
    private var mSchoolId = ""

    private val mOptions1Items = ArrayList<e.b.a.h.a>()
    private val mOptions2Items = ArrayList<ArrayList<e.b.a.h.a>>()
    private val mOptions3Items = ArrayList<ArrayList<ArrayList<e.b.a.h.a>>>()
    private val mSchoolItems = ArrayList<e.b.a.h.a>()

    override fun initImmersionBar() {
        super.initImmersionBar()
        mImmersionBar.reset()
            .statusBarView(R.id.top_bar)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true, 0.2f)
            .init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_query_account)
        initEvents()
        setupData()
        initObserve()
    }

    private fun initEvents() {
        //返回事件
        findViewById<ImageView>(ViewIds.iv_back).setOnClickListener {
            finish()
        }
        //选择地区
        findViewById<TextView>(ViewIds.tv_input_region).setOnClickListener {
            // The area list is fetched on the first tap only. Once it is loaded, the
            // areaListLoaded observer opens the picker. Later taps reuse the cached list.
            if (mProvinceList.isNullOrEmpty()) {
                mViewModel.requestAreaList(this)
            } else {
                showSelectCountyPop(mProvinceList)
            }
        }
        //选择学校
        findViewById<TextView>(ViewIds.tv_input_school).setOnClickListener {
            // A school list can only be requested for a chosen region.
            if (mCountyId.isEmpty()) {
                CToastUtils.showCustomerToast("请先选择地区")
            } else {
                mViewModel.requestSchoolList(mCountyId, this)
            }
        }
        //查询账号
        findViewById<Button>(ViewIds.btn_query).setOnClickListener {
            if (mCountyId.isEmpty()) {
                CToastUtils.showCustomerToast("请选择所在地区")
            } else if (mSchoolId.isEmpty()) {
                CToastUtils.showCustomerToast("请选择学校")
            } else if (findViewById<ComposeEditTextView>(ViewIds.ctv_input_stuName).text.isEmpty()) {
                CToastUtils.showCustomerToast("请输入真实姓名")
            } else {
                mViewModel.queryAccount(mSchoolId, findViewById<ComposeEditTextView>(ViewIds.ctv_input_stuName).text.toString(), this)
            }
        }
    }

    /**
     * This preloads the area list at start-up when none is held yet, so the first region tap can
     * open the picker without waiting.
     */
    private fun setupData() {
        if (mProvinceList == null) {
            mViewModel.requestAreaList(null)
        }
    }

    private fun initObserve() {
        mViewModel.run {
            areaListData().observe(this@QueryAccountAct) { areaJson ->
                mProvinceList =
                    CommonJsonBuilder.toObjectArray( areaJson, AreaBean::class.java) as ArrayList<AreaBean>
            }
            areaListLoaded().observe(this@QueryAccountAct) {
                //显示地区选择器
                showSelectCountyPop(mProvinceList)
            }
            schoolListData().observe(this@QueryAccountAct) { schoolJson ->
                mSchoolList = CommonJsonBuilder.toObjectArray( schoolJson, SchoolBean::class.java) as ArrayList<SchoolBean>
                showSelectSchoolPop()
            }
            // Both selections and their labels are reset. The user has to pick a region and a
            // school again before querying.
            noSchoolData().observe(this@QueryAccountAct) {
                findViewById<TextView>(ViewIds.tv_input_region).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                findViewById<TextView>(ViewIds.tv_input_region).text = getString(R.string.select_region)
                findViewById<TextView>(ViewIds.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                findViewById<TextView>(ViewIds.tv_input_school).text = getString(R.string.select_school)
                mSchoolId = ""
                mCountyId = ""

                val permissionDialog = PermissionDialog(this@QueryAccountAct)
                permissionDialog.setContent( getString(R.string.contact_no_school),  "取消",  "拨打电话")
                permissionDialog.setCancelable(true)
                permissionDialog.setCallback(
                    object : PermissionDialog.PermissionDialogCallback {
                        override fun onConfirm() {
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // does not place the call. Failures such as no dialer being
                                // installed are only logged.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"))
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                this@QueryAccountAct.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onCancel() {

                        }
                    })
                permissionDialog.show()
            }
            studentListData().observe(this@QueryAccountAct) { studentJson ->
                dismiss()
                val studentList = CommonJsonBuilder.toObjectArray( studentJson, StudentBean::class.java) as ArrayList<StudentBean>
                // The chosen account is passed on together with the displayed region and school
                // labels and both ids, so the login screen can show the same selection.
                val dialog = AccountListDialog(this@QueryAccountAct) { item ->
                    val intent = Intent(this@QueryAccountAct, LoginMainAct::class.java)
                    intent.putExtra("region", findViewById<TextView>(ViewIds.tv_input_region).text.toString())
                    intent.putExtra("school", findViewById<TextView>(ViewIds.tv_input_school).text.toString())
                    intent.putExtra("schoolId", mSchoolId)
                    intent.putExtra("countyId", mCountyId)
                    intent.putExtra("account", item)
                    intent.putExtra("needRefresh", true)
                    startActivity(intent)
                }
                dialog.setStudentList(studentList)
                dialog.show()

            }
            noAccountData().observe(this@QueryAccountAct) {
                dismiss()
                val permissionDialog = PermissionDialog(this@QueryAccountAct)
                permissionDialog.setTitleText( getString(R.string.title_query_account))
                permissionDialog.setContent( getString(R.string.query_no_account),  "重新输入", "联系注册")
                permissionDialog.setCancelable(true)
                permissionDialog.setCallback(
                    object : PermissionDialog.PermissionDialogCallback {
                        override fun onConfirm() {
                            try {
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"))
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                this@QueryAccountAct.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onCancel() {

                        }
                    })
                permissionDialog.show()
            }
        }

    }

    /**
     * 弹出选择地区
     */
    protected fun showSelectCountyPop(mProvinceCityCountyLists: ArrayList<AreaBean>?) {
        pwOptions = e.b.a.f_2(this@QueryAccountAct)
        if (mProvinceCityCountyLists != null && mProvinceCityCountyLists.size > 0) {
            //选项1
            if (mOptions1Items.size <= 0) {
                for (area1 in mProvinceCityCountyLists) {
                    val item = e.b.a.h.a()
                    val provinceState = area1 //取出第一层，省
                    provinceState.id
                    item.b = provinceState.name
                    mOptions1Items.add(item)

                    //选项2
                    val city = provinceState.content //取出第二层，市
                    val options2Items_01 = ArrayList<e.b.a.h.a>()

                    val options3Items_01 = ArrayList<ArrayList<e.b.a.h.a>>()
                    if (city != null && city.size > 0) {
                        for (area2 in city) {
                            val item1 = e.b.a.h.a()
                            val ciyName = area2//添加市位置
                            ciyName.id
                            item1.b = ciyName.name
                            options2Items_01.add(item1)

                            //选项3
                            val county = ciyName.content
                            val options3Items_01_01 = ArrayList<e.b.a.h.a>()
                            if (county != null && county.isNotEmpty()) {
                                for (area3 in county) {
                                    val item2 = e.b.a.h.a()
                                    val hiyName = area3//添加县区地址
                                    item2.a = hiyName.id
                                    item2.b = hiyName.name
                                    options3Items_01_01.add(item2)
                                }
                            }
                            options3Items_01.add(options3Items_01_01)
                        }
                    }
                    // Added for every province, even one without cities, so the three lists stay aligned.
                    mOptions2Items.add(options2Items_01)
                    mOptions3Items.add(options3Items_01)
                }
            }
        }
        // A new picker instance is created on every call, so only this latest one gets the
        // selection listener.
        pwOptions!!.e(mOptions1Items, mOptions2Items, mOptions3Items, true)
        pwOptions!!.b("", "", "")
        pwOptions!!.g(0, 0, 0) //  设置默认选中的三级项目
        //监听确定选择按钮
        pwOptions!!.c { options1, option2, options3 ->

            try {
                // An empty third-level list for the chosen city means the region is only two
                // levels deep, so the label shows "Province-City" and no county id is available
                // from the tree.
                if (mOptions3Items[options1][option2].size == 0) {
                    //如果只有两级可选择
                    val county = mOptions1Items[options1].a()+"-" + mOptions2Items[options1][option2].a()
                    findViewById<TextView>(ViewIds.tv_input_region).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_0d2236))
                    findViewById<TextView>(ViewIds.tv_input_region).text = county
                    findViewById<TextView>(ViewIds.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                    findViewById<TextView>(ViewIds.tv_input_school).text = getString(R.string.select_school)
                    // A new region clears the school, which belonged to the old one.
                    mSchoolId = ""
                    // "-1" stands in for a county id so that the non-empty checks on the school
                    // and query buttons pass; the school request is then sent with "-1".
                    mCountyId = "-1"
                } else {
                    val provinceName = mOptions1Items[options1].a() //省份名字
                    val cityName = mOptions2Items[options1][option2].a()   //城市名字
                    val countyName = mOptions3Items[options1][option2][options3].a() //区县名字
                    val county =mOptions3Items[options1][option2][options3]
                    // The full path is joined with "-". For example, picking the indices (1, 0, 2)
                    // gives "Province-City-County", and mCountyId takes that county's id.
                    county.c = provinceName + "-" + cityName + "-" + countyName
                    mCountyId = county.a

                    findViewById<TextView>(ViewIds.tv_input_region).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_0d2236))
                    findViewById<TextView>(ViewIds.tv_input_region).text = provinceName + "-" + cityName + "-" + countyName
                    findViewById<TextView>(ViewIds.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                    findViewById<TextView>(ViewIds.tv_input_school).text = getString(R.string.select_school)
                    mSchoolId = ""
                }
            } catch (e: Exception) {
                CToastUtils.show(R.string.login_current_county_not_valid)
            }
        }
        pwOptions!!.show()
    }


    private fun showSelectSchoolPop() {
        // The items are cleared on every load so that repeated school requests do not add
        // duplicates to the list.
        mSchoolItems.clear()
        pwOptions = e.b.a.f_2(this@QueryAccountAct)
        // When mSchoolList is null, no school picker is shown.
        mSchoolList?.run {
            for (item in this) {
                val schoolItem = e.b.a.h.a()
                schoolItem.b = item.name
                schoolItem.a = item.id
                mSchoolItems.add(schoolItem)
            }

            pwOptions!!.d(mSchoolItems)
            pwOptions!!.a("")
            pwOptions!!.f(0)
            //监听确定选择按钮
            pwOptions!!.c { options1, option2, options3->
                try {
                    findViewById<TextView>(ViewIds.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct,
                        R.color.color_0d2236))
                    findViewById<TextView>(ViewIds.tv_input_school).text = mSchoolItems[options1].b
                    // Choosing a school replaces any earlier school id. The region id set by the
                    // area picker stays unchanged.
                    mSchoolId = mSchoolItems[options1].a
                } catch (e: Exception) {
                    CToastUtils.show(R.string.login_current_county_not_valid)
                }
            }
            pwOptions!!.show()
        }
    }

}
