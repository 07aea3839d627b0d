/*
 * Sends user identity and analytics events to ZhugeSDK through one shared instance reached by
 * getInstance. identify builds a property object from the logged-in user's data held by
 * UserInfoManager. The track methods send named events whose properties come from Java key/value
 * arrays, from a map, or from JSON text passed in from web pages. The start/stop methods open and
 * close timed events by name, and setIsTrack records in the shared static ZhuGeEvent.isTrack flag
 * whether a login token exists. JSON errors from web input are caught and printed, so bad text
 * drops that event without throwing.
 */
package com.cydevik.efly.utils;

import android.content.Context;

import com.cydevik.efly.entity.UserInfo;
import com.cydevik.efly.entity.ZhuGeEvent;
import com.cydevik.efly.session.UserInfoManager;

import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhuGeUtil {
    private static final String TAG = "ZhuGeUtil";

    private ZhuGeUtil() {
    }

    /**
     * Holder class: its static field is built once, when getInstance first touches the class, so
     * the instance is created lazily without locking.
     */
    private static class ZhuGeSingle {
        private static final ZhuGeUtil util = new ZhuGeUtil();
    }

    public static ZhuGeUtil getInstance() {
        return ZhuGeSingle.util;
    }

    public void setIsTrack() {
        String loginToken = UserInfoManager.getInstance().getToken();
        // A null token and an empty token both count as logged out and turn tracking off.
        if (loginToken == null || loginToken.isEmpty()) {
            ZhuGeEvent.isTrack = false;
        } else {
            ZhuGeEvent.isTrack = true;
        }
    }

    public void identify(Context context) {
        // Properties are built before the uid is checked, so a missing uid still reads the user
        // data but sends nothing.
        String userNumber = UserInfoManager.getInstance().getUid();
        UserInfo userInfoBean = UserInfoManager.getInstance().getUserData().getStudent_info();
        JSONObject properties = new JSONObject();
        try {
            properties.put("姓名", userInfoBean.getStudent_name());
            properties.put("uid", userNumber);
            properties.put("用户ID", userInfoBean.getId());
            properties.put("手机号码", userInfoBean.getPhone());
            if (userInfoBean.getSchool() != null) {
                properties.put("学校", userInfoBean.getSchool().getName());
                // Codes 1, 2 and 3 each map to a fixed label; any other code, and a missing
                // school, give an empty stage value.
                int study_section = userInfoBean.getSchool().getStudy_section();
                if (study_section == 1) {
                    properties.put("学段", "小学");
                } else if (study_section == 2) {
                    properties.put("学段", "初中");
                } else if (study_section == 3) {
                    properties.put("学段", "高中");
                } else {
                    properties.put("学段", "");
                }
            } else {
                properties.put("学校", "");
                properties.put("学段", "");
            }

            if (userInfoBean.getClass_info() != null) {
                properties.put("年级", userInfoBean.getClass_info().getGrade_name());
                properties.put("班级", userInfoBean.getClass_info().getName());
            } else {
                properties.put("年级", "");
                properties.put("班级", "");
            }
            properties.put("绑定教师姓名", userInfoBean.getTeacher_name());
            // A failure while filling properties is only printed, and identify still goes on with
            // whatever was put before it.
            properties.put("生效中正式卡数量", userInfoBean.getUsable_card_count());
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // identify needs a non-empty uid as the user key.
        if (null != userNumber && !userNumber.equals("")) {
            ZhugeSDK.getInstance().identify(context, userNumber, properties);
        }
    }

    /**
     * 诸葛无痕的方式
     */
    public void trackEvent(Context context, String eventName) {
        ZhugeSDK.getInstance().track(context, eventName);
    }

    /**
     * 诸葛无痕的方式
     *
     * @param webStr：H5传过来的数据
     */
    public void trackEventWithJson(Context context, String webStr) {
        try {
            // Expects text such as {"eventName":"open","json":"{\"page\":\"home\"}"}, which sends
            // event "open" with properties {"page":"home"}. The json field holds JSON text and is
            // parsed a second time.
            JSONObject jsonObject = new JSONObject(webStr);
            // Without eventName nothing is sent; without json the event goes out with empty
            // properties.
            if (jsonObject.has("eventName")) {
                String eventName = jsonObject.getString("eventName");
                JSONObject json = new JSONObject();
                if (jsonObject.has("json")) {
                    // Unlike stopTrackEventTimeFromWeb, an empty json string is not skipped here,
                    // so parsing it throws and the event is not sent.
                    String jsonStr = jsonObject.getString("json");
                    json = new JSONObject(jsonStr);
                }
                ZhugeSDK.getInstance().track(context, eventName, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述: 开始时长事件
     */
    public void startTrackEventTime(String eventName) {
        // Starts a timed event under this name, which stopTrackEventTime with the same name ends.
        ZhugeSDK.getInstance().startTrack(eventName);
    }

    /**
     * 描述: 开始时长事件，H5调用的方式
     *
     * @param webStr：H5传过来的数据
     */
    public void startTrackEventTimeFromWeb(String webStr) {
        try {
            JSONObject jsonObject = new JSONObject(webStr);
            if (jsonObject.has("eventName")) {
                String eventName = jsonObject.getString("eventName");
                ZhugeSDK.getInstance().startTrack(eventName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述: 结束时长事件
     */
    public void stopTrackEventTime(String eventName) {
        JSONObject json = new JSONObject();
        // The timed event ends with empty properties.
        ZhugeSDK.getInstance().endTrack(eventName, json);
    }

    /**
     * 描述: 结束时长事件，H5调用的方式
     *
     * @param webStr：H5传过来的数据
     */
    public void stopTrackEventTimeFromWeb(String webStr) {
        try {
            JSONObject jsonObject = new JSONObject(webStr);
            if (jsonObject.has("eventName")) {
                String eventName = jsonObject.getString("eventName");
                JSONObject json = new JSONObject();
                // An absent or empty json field leaves the properties empty instead of failing to
                // parse.
                if (jsonObject.has("json") && !CEmptyUtils.isEmpty(jsonObject.getString("json"))) {
                    String jsonStr = jsonObject.getString("json");
                    json = new JSONObject(jsonStr);
                }
                ZhugeSDK.getInstance().endTrack(eventName, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 诸葛无痕的方式
     *
     * @param eventName：诸葛后台的事件标识
     * @param keys：格式为key,有几个传递几个，注意数量对应
     * @param values：格式为value,有几个传递几个，注意数量对应
     */
    public void trackEventWithJson(Context context, String eventName, String[] keys, String[] values) {
        JSONObject json = new JSONObject();
        try {
            // values is read at each key's index, so it must hold at least keys.length entries,
            // and any extra values are ignored. Null or empty keys send the event with no
            // properties. For example, keys {"a","b"} with values {"1","2"} give
            // {"a":"1","b":"2"}.
            if (keys != null) {
                if (keys.length > 0) {
                    for (int i = 0; i < keys.length; i++) {
                        json.put(keys[i], values[i]);
                    }
                }
            }
        } catch (JSONException e) {
            // A failed put keeps the pairs added so far, and the event is still sent.
            CLogger.e(TAG, "json 写入参数失败");
            e.printStackTrace();
        }
        ZhugeSDK.getInstance().track(context, eventName, json);
    }

    /**
     * 诸葛无痕的方式
     *
     * @param eventName：诸葛后台的事件标识
     * @param pairs：格式为key&value，有几个传递几个，注意一一对应
     */
    public void trackEventWithJson(Context context, String eventName, HashMap<String, String> pairs) {
        JSONObject json = new JSONObject();
        try {
            // pairs must be non-null. A failed put stops the loop, but the event is still sent
            // with the pairs added before it.
            for (Map.Entry<String, String> entry : pairs.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            CLogger.e(TAG, "json 写入参数失败");
            e.printStackTrace();
        }
        ZhugeSDK.getInstance().track(context, eventName, json);
    }
}
