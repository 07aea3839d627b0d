/*
 * Uploads a single local file in two requests. A GET to the signing url sends the file suffix and
 * extra params, and its data object is parsed into an OssFileInfoEntity. A multipart POST then
 * sends that entity's fields and the file to its ossAddr. Progress, success, failure and finish go
 * to the callback passed into upload, which each stage carries as a parameter. Checks that fail
 * before any request report only onFailed, signing-stage failures report onFailed then onFinish,
 * and the upload stage forwards the HTTP library's onFinish.
 */
package com.syvinix.http.okgoclient.service.wisdom;

import android.text.TextUtils;

import androidx.annotation.FloatRange;

import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.imp.BaseCallBack;
import com.syvinix.http.common.imp.BaseProgressCallBack;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * oss 上传
 */
public class OSSUploadService {
    public static final int CODE_FILE_NOT_EXIST = -2;
    public static final int CODE_DATA_ERROR = -3;
    /**
     * Reported when upload is called with an empty signing url.
     */
    public static final int CODE_URL_IS_EMPTY = -4;

    private Object tag;
    /**
     * Replaced on every upload call. The signing-stage and upload-stage callbacks use the
     * parameter of their own call, so each caller hears its own result.
     */
    private Callback callBack;

    /**
     * Posts the credential fields and the file as one multipart form to ossAddr under the caller's
     * tag, so the caller can cancel it through HttpProxy by that tag.
     */
    private void realUpload(final Object tag, final String path, final OssFileInfoEntity entity, final Callback callBack) {
        Map<String, Object> files = new HashMap<>();
        files.put("policy", entity.getPolicy());
        files.put("OSSAccessKeyId", entity.getOSSAccessKeyId());
        files.put("success_action_status", entity.getSuccess_action_status());
        files.put("key", entity.getKey());
        files.put("Signature", entity.getSignature());
        files.put("Content-Type", entity.getContent_Type());
        files.put("file", new File(path));
        HttpProxy.getInstance().upload(entity.getOssAddr(), tag, null, files, false, new BaseProgressCallBack() {
            @Override
            public void onError(int errorCode, Throwable throwable) {
                if (null != callBack) {
                    callBack.onFailed(path, errorCode, ((ResultException) throwable).getToast());
                }
            }

            @Override
            public void onFinish() {
                // super.onFinish runs first, then the caller is told; in this stage onFinish comes
                // only from the library, not from this class's own paths.
                super.onFinish();
                if (null != callBack) {
                    callBack.onFinish();
                }
            }

            @Override
            public void onProgress(float atomProgress, long currentSize, long totalSize) {
                if (null != callBack) {
                    // Forwards the single request's fraction unchanged, unlike the list service,
                    // which rescales it over the whole batch.
                    callBack.onProgress(atomProgress);
                }
            }

            @Override
            public void onSuccess(String data) {
                // The success URL is ossAddr and key joined by a slash, built from the signing
                // response alone; the upload response body is not read.
                String successUrl = entity.getOssAddr() + "/" + entity.getKey();
                if (null != callBack) {
                    callBack.onSuccess(path, successUrl);
                }
            }
        });
    }

    /**
     * oss 单个上传
     * @param tag 标签
     * @param url 上签名获取的url
     * @param extraParams 上签名获取的额外参数
     * @param path 文件路径
     * @param callBack 回调
     */
    public void upload(Object tag, String url, Map<String, String> extraParams, final String path, Callback callBack) {
        this.callBack = callBack;
        // Early checks report only onFailed, never onFinish; "" + path turns a null path into the
        // text null.
        if (TextUtils.isEmpty(url)) {
            if (null != callBack) {
                callBack.onFailed("" + path, CODE_URL_IS_EMPTY, "url is empty");
            }
            return;
        }

        if (!FileUtils.isFileExists(path)) {
            if (null != callBack) {
                callBack.onFailed("" + path, CODE_FILE_NOT_EXIST, "file does not exist，path:\"" + path + "\"");
            }
            return;
        }

        // The suffix is used as returned, not lowercased, and extra params are added after ext, so
        // an ext key in extraParams replaces the suffix.
        String ext = FileUtils.getFileSuffix(path);
        Map<String, String> params = new HashMap<>();
        params.put("ext", ext);
        if (null != extraParams && !extraParams.isEmpty()) {
            params.putAll(extraParams);
        }
        HttpProxy.getInstance().get(url, tag, params, false, new BaseCallBack() {
            @Override
            public void onError(int errorCode, Throwable throwable) {
                if (null != callBack) {
                    callBack.onFailed(path, errorCode, ((ResultException) throwable).getToast());
                }

                if (null != callBack) {
                    callBack.onFinish();
                }
            }

            @Override
            public void onSuccess(String data) {
                try {
                    // 解析服务器返回字符串
                    JSONObject object = new JSONObject(data);
                    // Only a code equal to CODE_DATA_ERROR, including a missing code, stops here;
                    // any other value goes on to parse data.
                    int codeFromServer = object.optInt("code", CODE_DATA_ERROR);
                    String msg = object.optString("msg", "空数据:" + url);
                    if (CODE_DATA_ERROR == codeFromServer) {
                        if (null != callBack) {
                            callBack.onFailed(path, codeFromServer, msg);
                        }
                        if (null != callBack) {
                            callBack.onFinish();
                        }
                        return;
                    }

                    String dataStr = object.optString("data");
                    OssFileInfoEntity entity = CommonJsonBuilder.fromJson(dataStr, OssFileInfoEntity.class);
                    // Called inside the try, so a null entity or another exception while starting
                    // the upload is reported as CODE_DATA_ERROR followed by onFinish.
                    realUpload(tag, path, entity, callBack);
                } catch (Exception e) {
                    if (null != callBack) {
                        callBack.onFailed(path, CODE_DATA_ERROR, e.getMessage());
                    }

                    if (null != callBack) {
                        callBack.onFinish();
                    }
                }
            }
        });
    }

    /**
     * 上传回调
     */
    public interface Callback {
        /**
         * 开始
         */
        void onStart();

        /**
         * 上传进度
         * @param progress 0~1
         */
        void onProgress(@FloatRange(from = 0.0f, to = 1.0f) float progress);

        /**
         * 上传成功
         * @param path 路径
         * @param url 成功地址
         */
        void onSuccess(String path, String url);

        /**
         * 上传失败
         * @param path 路径
         * @param errorCode 错误码(CODE_FILE_NOT_EXIST:文件不存在;CODE_DATA_ERROR:数据异常)
         * @param errorMessage 错误信息
         */
        void onFailed(String path, int errorCode, String errorMessage);

        /**
         * 完成
         */
        void onFinish();

    }

    /**
     * Adapter with empty bodies for every Callback method, so a subclass overrides only what it
     * needs.
     */
    public abstract static class SingleCallback implements Callback {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onSuccess(String path, String url) {
        }

        @Override
        public void onFailed(String path, int errorCode, String errorMessage) {
        }

        @Override
        public void onFinish() {
        }
    }
}
