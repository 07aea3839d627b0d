/*
 * Lets a user look up their account by choosing a region and a school and typing a name, then
 * opens LoginMainAct with the chosen account. Clicks only record selections or call
 * LoginViewModel. Results come back through its observable streams, whose observers parse the JSON
 * into lists, open pickers or dialogs, and reset state. The area list is requested at creation,
 * parsed into mProvinceList and turned into three index-aligned picker lists the first time the
 * region picker opens. mCountyId and mSchoolId hold the shared selection: choosing a region clears
 * the school, and the query runs only once both are non-empty and a name is entered.
 */
package com.cydevik.efly.activity.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.model.PickerOption
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.cydevik.efly.BaseActivity
import com.cydevik.efly.R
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
    /**
     * The picker currently in use; each show method assigns a new instance before configuring it,
     * so the !! calls in those methods always follow that assignment.
     */
    private var pwOptions: OptionsPickerView? = null
    /**
     * Filled by the area JSON observer; null until that data arrives, which makes the region click
     * request the data instead of opening the picker.
     */
    private var mProvinceList: ArrayList<AreaBean>? = null
    private var mSchoolList: ArrayList<SchoolBean>? = null
    /**
     * Empty means no region is chosen; otherwise it holds the chosen county id, or "-1" when the
     * chosen city has no counties. The school lookup and the query both refuse to run while it is
     * empty.
     */
    private var mCountyId = ""
    /**
     * Empty until a school is picked, and cleared again whenever the region changes or a no-school
     * result arrives.
     */
    private var mSchoolId = ""

    /**
     * Parallel picker data: mOptions2Items[p] holds the cities of province p, and
     * mOptions3Items[p][c] holds the counties of city c in that province. Filled once and reused
     * on later openings.
     */
    private val mOptions1Items = ArrayList<PickerOption>()
    private val mOptions2Items = ArrayList<ArrayList<PickerOption>>()
    private val mOptions3Items = ArrayList<ArrayList<ArrayList<PickerOption>>>()
    private val mSchoolItems = ArrayList<PickerOption>()

    override fun initImmersionBar() {
        super.initImmersionBar()
        mImmersionBar.reset()
            .statusBarView(R.id.top_bar)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true, 0.2f)
            .init()
    }

    /**
     * Listeners are attached first, then the area list is preloaded, then the view-model streams
     * are observed; the observers are what turn each request's result into UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_query_account)
        initEvents()
        setupData()
        initObserve()
    }

    private fun initEvents() {
        //返回事件
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        //选择地区
        findViewById<TextView>(R.id.tv_input_region).setOnClickListener {
            // With no area data yet, it asks the view model again, passing this activity; the
            // picker then opens from the areaListLoaded observer rather than here.
            if (mProvinceList.isNullOrEmpty()) {
                mViewModel.requestAreaList(this)
            } else {
                showSelectCountyPop(mProvinceList)
            }
        }
        //选择学校
        findViewById<TextView>(R.id.tv_input_school).setOnClickListener {
            // The school list depends on the county id, so a region must be picked first; the "-1"
            // set for cities without counties counts as picked.
            if (mCountyId.isEmpty()) {
                CToastUtils.showCustomerToast("请先选择地区")
            } else {
                mViewModel.requestSchoolList(mCountyId, this)
            }
        }
        //查询账号
        findViewById<Button>(R.id.btn_query).setOnClickListener {
            // Checks run in the order region, school, name, and only the first missing one is
            // reported.
            if (mCountyId.isEmpty()) {
                CToastUtils.showCustomerToast("请选择所在地区")
            } else if (mSchoolId.isEmpty()) {
                CToastUtils.showCustomerToast("请选择学校")
            } else if (findViewById<ComposeEditTextView>(R.id.ctv_input_stuName).text.isEmpty()) {
                CToastUtils.showCustomerToast("请输入真实姓名")
            } else {
                // The name is read again only after the empty check; the result arrives through
                // studentListData or noAccountData.
                mViewModel.queryAccount(mSchoolId, findViewById<ComposeEditTextView>(R.id.ctv_input_stuName).text.toString(), this)
            }
        }
    }

    private fun setupData() {
        // Requested only while mProvinceList is null, which at creation it always is; unlike the
        // click path, it passes null instead of the activity.
        if (mProvinceList == null) {
            mViewModel.requestAreaList(null)
        }
    }

    private fun initObserve() {
        mViewModel.run {
            // Replaces mProvinceList on each emission, but picker lists already built from an
            // earlier list are not rebuilt.
            areaListData().observe(this@QueryAccountAct) { areaJson ->
                mProvinceList =
                    CommonJsonBuilder.toObjectArray( areaJson, AreaBean::class.java) as ArrayList<AreaBean>
            }
            // Opens the region picker with whatever mProvinceList holds at that moment.
            areaListLoaded().observe(this@QueryAccountAct) {
                //显示地区选择器
                showSelectCountyPop(mProvinceList)
            }
            // Each school result replaces mSchoolList and immediately opens the school picker.
            schoolListData().observe(this@QueryAccountAct) { schoolJson ->
                mSchoolList = CommonJsonBuilder.toObjectArray( schoolJson, SchoolBean::class.java) as ArrayList<SchoolBean>
                showSelectSchoolPop()
            }
            // No schools for the chosen region: both fields go back to their hint text and colour
            // and both ids are cleared, so a region must be picked again before searching for
            // schools.
            noSchoolData().observe(this@QueryAccountAct) {
                findViewById<TextView>(R.id.tv_input_region).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                findViewById<TextView>(R.id.tv_input_region).text = getString(R.string.select_region)
                findViewById<TextView>(R.id.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                findViewById<TextView>(R.id.tv_input_school).text = getString(R.string.select_school)
                mSchoolId = ""
                mCountyId = ""

                val permissionDialog = PermissionDialog(this@QueryAccountAct)
                permissionDialog.setContent( getString(R.string.contact_no_school),  "取消",  "拨打电话")
                permissionDialog.setCancelable(true)
                permissionDialog.setCallback(
                    object : PermissionDialog.PermissionDialogCallback {
                        override fun onConfirm() {
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // exception is caught, so a device without a dialer just logs the
                                // failure.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"))
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                this@QueryAccountAct.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // Cancelling leaves the cleared form as it is.
                        override fun onCancel() {

                        }
                    })
                permissionDialog.show()
            }
            studentListData().observe(this@QueryAccountAct) { studentJson ->
                dismiss()
                // The student JSON becomes the list shown in the account dialog; picking an item
                // starts LoginMainAct.
                val studentList = CommonJsonBuilder.toObjectArray( studentJson, StudentBean::class.java) as ArrayList<StudentBean>
                val dialog = AccountListDialog(this@QueryAccountAct) { item ->
                    val intent = Intent(this@QueryAccountAct, LoginMainAct::class.java)
                    // Passes the visible region and school labels, both ids, the picked item under
                    // "account" and needRefresh set to true.
                    intent.putExtra("region", findViewById<TextView>(R.id.tv_input_region).text.toString())
                    intent.putExtra("school", findViewById<TextView>(R.id.tv_input_school).text.toString())
                    intent.putExtra("schoolId", mSchoolId)
                    intent.putExtra("countyId", mCountyId)
                    intent.putExtra("account", item)
                    intent.putExtra("needRefresh", true)
                    startActivity(intent)
                }
                dialog.setStudentList(studentList)
                dialog.show()

            }
            // No matching account: the form is kept so the user can try again, and the confirm
            // button opens the dialer as in the no-school case.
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
    protected fun showSelectCountyPop(provinceCityCountyLists: ArrayList<AreaBean>?) {
        // A new picker is created on every call, even when the item lists are reused.
        pwOptions = OptionsPickerView(this@QueryAccountAct)
        // With a null or empty list nothing is built, yet the picker is still set up and shown
        // with whatever items already exist, possibly none.
        if (provinceCityCountyLists != null && provinceCityCountyLists.size > 0) {
            //选项1
            if (mOptions1Items.size <= 0) {
                for (province in provinceCityCountyLists) { //取出第一层，省
                    val provinceItem = PickerOption()
                    provinceItem.name = province.name
                    mOptions1Items.add(provinceItem)

                    //选项2
                    val cities = province.content //取出第二层，市
                    val cityItems = ArrayList<PickerOption>()

                    val countyItemsOfCities = ArrayList<ArrayList<PickerOption>>()
                    if (cities != null && cities.size > 0) {
                        for (city in cities) { //添加市位置
                            val cityItem = PickerOption()
                            cityItem.name = city.name
                            cityItems.add(cityItem)

                            //选项3
                            val counties = city.content
                            val countyItems = ArrayList<PickerOption>()
                            if (counties != null && counties.isNotEmpty()) {
                                for (county in counties) { //添加县区地址
                                    val countyItem = PickerOption()
                                    // Only county items get an id; province and city items carry
                                    // just a name.
                                    countyItem.id = county.id
                                    countyItem.name = county.name
                                    countyItems.add(countyItem)
                                }
                            }
                            countyItemsOfCities.add(countyItems)
                        }
                    }
                    // Added for every province, even one without cities, so the three lists stay aligned.
                    mOptions2Items.add(cityItems)
                    mOptions3Items.add(countyItemsOfCities)
                }
            }
        }
        pwOptions!!.setPicker(mOptions1Items, mOptions2Items, mOptions3Items, true)
        pwOptions!!.setLabels("", "", "")
        // Each opening starts at the first province, city and county.
        pwOptions!!.setSelectOptions(0, 0, 0) //  设置默认选中的三级项目
        //监听确定选择按钮
        pwOptions!!.setOnoptionsSelectListener { options1, option2, options3 ->

            try {
                // Example: province 0 has city A with counties [x, y] and city B with none, so
                // mOptions3Items[0] is [[x, y], []]. Picking (0, 1, any) takes this branch, shows
                // the province name joined to "B" and sets mCountyId to "-1". Picking (0, 0, 1)
                // takes the else branch and uses county y's id.
                if (mOptions3Items[options1][option2].size == 0) {
                    //如果只有两级可选择
                    val region = mOptions1Items[options1].getPickerViewText()+"-" + mOptions2Items[options1][option2].getPickerViewText()
                    findViewById<TextView>(R.id.tv_input_region).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_0d2236))
                    findViewById<TextView>(R.id.tv_input_region).text = region
                    findViewById<TextView>(R.id.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                    findViewById<TextView>(R.id.tv_input_school).text = getString(R.string.select_school)
                    // A new region clears the school, which belonged to the old one.
                    mSchoolId = ""
                    // A non-empty value, so the school and query checks pass although no county id
                    // exists.
                    mCountyId = "-1"
                } else {
                    val provinceName = mOptions1Items[options1].getPickerViewText() //省份名字
                    val cityName = mOptions2Items[options1][option2].getPickerViewText()   //城市名字
                    val countyName = mOptions3Items[options1][option2][options3].getPickerViewText() //区县名字
                    val county =mOptions3Items[options1][option2][options3]
                    // fullName is set on the cached item, so it stays on that item for later
                    // openings.
                    county.fullName = provinceName + "-" + cityName + "-" + countyName
                    mCountyId = county.id

                    findViewById<TextView>(R.id.tv_input_region).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_0d2236))
                    findViewById<TextView>(R.id.tv_input_region).text = provinceName + "-" + cityName + "-" + countyName
                    findViewById<TextView>(R.id.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct, R.color.color_b6bfc6))
                    findViewById<TextView>(R.id.tv_input_school).text = getString(R.string.select_school)
                    mSchoolId = ""
                }
            } catch (e: Exception) {
                // Any index that misses the lists, for example in a province with no cities, ends
                // here with a toast and leaves the previous selection unchanged.
                CToastUtils.show(R.string.login_current_county_not_valid)
            }
        }
        pwOptions!!.show()
    }


    private fun showSelectSchoolPop() {
        // Cleared first because, unlike the region lists, school items are rebuilt for every
        // result.
        mSchoolItems.clear()
        pwOptions = OptionsPickerView(this@QueryAccountAct)
        // If mSchoolList is null, nothing is built and no picker is shown.
        mSchoolList?.run {
            for (item in this) {
                val schoolItem = PickerOption()
                schoolItem.name = item.name
                schoolItem.id = item.id
                mSchoolItems.add(schoolItem)
            }

            pwOptions!!.setPicker(mSchoolItems)
            pwOptions!!.setLabels("")
            pwOptions!!.setSelectOptions(0)
            //监听确定选择按钮
            pwOptions!!.setOnoptionsSelectListener { options1, option2, options3->
                try {
                    findViewById<TextView>(R.id.tv_input_school).setTextColor(ContextCompat.getColor(this@QueryAccountAct,
                        R.color.color_0d2236))
                    // This picker has one level, so options1 indexes mSchoolItems directly and the
                    // other two values are unused.
                    findViewById<TextView>(R.id.tv_input_school).text = mSchoolItems[options1].name
                    mSchoolId = mSchoolItems[options1].id
                } catch (e: Exception) {
                    CToastUtils.show(R.string.login_current_county_not_valid)
                }
            }
            pwOptions!!.show()
        }
    }

}
