/*
 * Uploads one file to OSS: an order request returns AES-encrypted upload credentials, which are
 * decrypted and posted as a multipart form with the file to the address they name. upload checks
 * the path and stores per-call state, ossGet builds the order parameters and the SHK from which
 * the decryption key is derived, getOSSOrder fetches and decodes the order, and ossUpLoad sends
 * the file, retrying up to three times. Every outcome goes to the constructor's callback with the
 * caller's where value, and callbacks read instance fields when they fire, so an instance should
 * carry one upload at a time.
 */
package com.syvinix.http.okgoclient.service;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.interfaces.CallBack;
import com.syvinix.http.common.interfaces.ProgressCallBack;
import com.syvinix.http.common.utils.Utils;
import com.syvinix.http.okgoclient.interfaces.OSSFileUploadCallback;
import com.syvinix.http.okgoclient.utils.AESUtils;
import com.syvinix.http.okgoclient.utils.CharUtils;
import com.syvinix.http.okgoclient.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *  ossUpload
 */
public class OSSFileUploaderService {

    /**
     * zip文件--默认参数 {@link OSSFileUploaderService#defaultSuffix(int)}
     */
    public static final int FILE_ZIP= 0;

    /**
     * 图片文件--默认参数 {@link OSSFileUploaderService#defaultSuffix(int)}
     */
    public static final int FILE_IMAGE = 1;

    /**
     * 音频文件--默认参数 {@link OSSFileUploaderService#defaultSuffix(int)}
     */
    public static final int FILE_AUDIO = 2;

    /**
     * 视频文件--默认参数 {@link OSSFileUploaderService#defaultSuffix(int)}
     */
    public static final int FILE_VIDEO= 3;

    /**
     * 未知文件--默认参数 {@link OSSFileUploaderService#defaultSuffix(int)}
     */
    public static final int FILE_OTHERS = 4;

    /**
     * 重试次数
     */
    public static final int UPLOAD_RETRY_COUNT = 3;
    /**
     * 本地文件不存在
     */
    public static final String FILE_NOT_EXISTS = "文件不存在";

    /**
     * oss过期时间
     * */
    public static final String OSS_EXPIRATION_TIME = "300";
    /**
     * Form field name under which the File object is sent in the upload request.
     */
    private static final String FILE_KEY_OSS = "file";
    /**
     * Set in ossGet just before the order request; each later report gives
     * System.currentTimeMillis() minus this as elapsed milliseconds, while the early missing-file
     * failure reports 0.
     */
    private long mStart;
    /**
     * oss校验
     */
    private String mSaveOssKey = "";

    /**
     * Order request URL; also the url reported with order-stage failures, while upload-stage
     * reports use the OSS address plus a trailing slash.
     */
    private String mUrl;
    /**
     * 请求默认参数
     */
    private Map<String, String> mParams;
    /**
     * May be null, in which case every report is skipped but the requests still run.
     */
    private OSSFileUploadCallback mCb;
    /**
     * Caller-supplied value passed back unchanged in every callback.
     */
    private int mWhere;
    /**
     * Tag handed to HttpProxy for both requests; the six-argument upload overload uses the order
     * URL as the tag.
     */
    private Object tag;
    /**
     * oss上传重试次数
     */
    private int mRetry;

    /**
     * mParams starts as an empty map, but upload replaces it with the caller's map, which may be
     * null; getOSSOrder checks for that.
     */
    public OSSFileUploaderService(OSSFileUploadCallback cb) {
        mCb = cb;
        mRetry = 0;
        mParams = new HashMap<>();
    }

    /**
     * Same as the seven-argument overload, with the order URL doubling as the request tag.
     */
    public void upload(String url, boolean ossEncode, Map<String, String> params, String localPath, int fileType, int where) {
        upload(url, url , ossEncode, params, localPath, fileType, where);
    }

    /**
     * An empty path throws IllegalArgumentException, while a path that does not exist is reported
     * through onFailure with code -1, FILE_NOT_EXISTS and elapsed 0, and no request is made.
     * Otherwise the retry count goes back to 0 and ossEncode is passed on as the cache flag of the
     * order request.
     */
    public void upload(String url, Object tag, boolean ossEncode, Map<String, String> params, String localPath, int fileType, int where) {
        if (TextUtils.isEmpty(localPath)) {
            throw new IllegalArgumentException("check your Params file key or file path!");
        } else if (!FileUtils.isFileExists(localPath)) {
            if (mCb != null)
                mCb.onFailure(url, -1, FILE_NOT_EXISTS, where, 0);
            return;
        }
        this.tag = tag;
        mRetry = 0;
        mWhere = where;
        mUrl = url;
        // The caller's params become the defaults merged into the order request and can override
        // its built-in keys.
        mParams = params;
        ossGet(OSS_EXPIRATION_TIME, localPath, ossEncode, fileType);
    }

    /**
     * 获取oss 钥匙
     *
     */
    private void getOSSOrder(Map<String, String> params, boolean cacheFlag, final OSSOrderCallback cb) {
        // A null params map is replaced with an empty one, so the copy below always has a source.
        if (params == null)
            params = new HashMap<>();//处理传入值为null
        // A null cb is rejected because both reply handlers hand the decoded order to it.
        if (cb == null) {
            throw new IllegalArgumentException("OSS callback can not be null!");
        }
        //其他参数设置
        Map<String, String> realParams = new HashMap<>(params);
        // mParams is added after params, so on a key clash the caller's value wins; for example a
        // product entry in mParams replaces the one ossGet set.
        if (mParams != null) {
            realParams.putAll(mParams);//添加默认参数
        }
        // The order reply is handled the same way whether it comes from cache or network:
        // decrypted with the key CharUtils.getChar16 derives from mSaveOssKey, parsed into
        // OssFileInfoEntity and handed to cb.
        HttpProxy.getInstance().get(mUrl, tag, realParams, cacheFlag, new CallBack() {
            @Override
            public void onCacheSuccess(String cache) {
                try {
                    // If decryption throws, the raw cached text itself is sent as the failure
                    // message.
                    String js = AESUtils.decrypt(cache, CharUtils.getChar16(mSaveOssKey));//aes解密
                    try {
                        // Exceptions from parsing, or from cb, which starts the file upload, are
                        // reported as Oss order error.
                        cb.orderReceived(CommonJsonBuilder.fromJson(js, OssFileInfoEntity.class));
                    } catch (Exception e) {
                        if (mCb != null)
                            mCb.onFailure(mUrl, -1, "Oss order error", mWhere, System.currentTimeMillis() - mStart);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mCb != null) mCb.onFailure(mUrl, -1, cache, mWhere, System.currentTimeMillis() - mStart);
                }
            }

            @Override
            public void onError(int cod, Throwable e) {
                if (mCb != null) mCb.onFailure(mUrl, cod, e.getMessage(), mWhere, System.currentTimeMillis() - mStart);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
                // onStart fires at the start of the order request, not of the file upload.
                if (mCb != null) mCb.onStart(mWhere);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    // A decrypt failure reports the raw response body as the message; parse or cb
                    // failures below report Oss order error.
                    String js = AESUtils.decrypt(data, CharUtils.getChar16(mSaveOssKey));//aes解密
                    try {
                        cb.orderReceived(CommonJsonBuilder.fromJson(js, OssFileInfoEntity.class));
                    } catch (Exception e) {
                        if (mCb != null)
                            mCb.onFailure(mUrl, -1, "Oss order error", mWhere, System.currentTimeMillis() - mStart);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mCb != null) mCb.onFailure(mUrl, -1, data, mWhere, System.currentTimeMillis() - mStart);
                }
            }
        });
    }

    /** 获取oss消息 */
    private void ossGet(String ossExpirationTime, final String filePath, boolean cacheFlag, int fileType) {
        // A non-empty suffix from the path is lowercased and sent as file_type; otherwise
        // defaultSuffix picks one from fileType, so a suffixless path with FILE_VIDEO sends mp4.
        String oldSuffix = FileUtils.getFileSuffix(filePath);
        String fileSuffix = oldSuffix != null && oldSuffix.length() > 0 ? oldSuffix.toLowerCase() : defaultSuffix(fileType);
        // The SHK is stored in mSaveOssKey because the order reply is decrypted with a key derived
        // from it, so it must stay unchanged until that reply arrives.
        String shk = CharUtils.generatingSHK(ossExpirationTime);//生成校验值
        mSaveOssKey = shk;
        // Elapsed times in all later reports are measured from here.
        mStart = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("SHK", shk);
        params.put("file_type", fileSuffix);
        params.put("product", "ekwing");//校验标志
        // If generatingSHK yields an empty value, nothing is requested and a failure with a null
        // url is reported.
        if (!TextUtils.isEmpty(mSaveOssKey)) {
            getOSSOrder(params, cacheFlag, new OSSOrderCallback() {
                @Override
                public void orderReceived(OssFileInfoEntity order) {
                    // The file upload is started before onOssOrder reports the final object
                    // address, formed as ossAddr, a slash and key.
                    ossUpLoad(order.getOssAddr(), order.getPolicy(), order.getOSSAccessKeyId(), order.getSuccess_action_status(), order.getKey(), order.getSignature(), order.getContent_Type(), filePath);
                    if (mCb != null) {
                        mCb.onOssOrder(order.getOssAddr() + "/" + order.getKey(), mWhere);
                    }
                }
            });
        } else {
            if (mCb != null) mCb.onFailure(null, -1, "Upload to oss failed with empty osskey", mWhere, 0);
        }

    }

    /** 判断文件类型 */
    private String defaultSuffix(int fileType) {
        String fileSuffix;
        // FILE_OTHERS, FILE_AUDIO and any unlisted value, say 7, all fall through to wav.
        switch (fileType) {
            case FILE_ZIP:
                fileSuffix = "zip";
                break;
            case FILE_VIDEO:
                fileSuffix = "mp4";
                break;
            case FILE_IMAGE:
                fileSuffix = "jpg";
                break;
            case FILE_OTHERS:
            case FILE_AUDIO:
            default:
                fileSuffix = "wav";
        }
        return fileSuffix;
    }

    /**
     * oss 上传
     */
    private void ossUpLoad(final String uploadUrl, String policy, String OSSAccessKeyId, String success_action_status, String key, String Signature, String Content_Type, final String filePath) {
        // The trailing slash is added both to the POST target and to the url reported in success
        // and failure callbacks.
        final String upUrl = uploadUrl + "/";
        HashMap<String, Object> uploadParams = new HashMap<>();
        uploadParams.put("policy", policy);
        uploadParams.put("OSSAccessKeyId", OSSAccessKeyId);
        uploadParams.put("success_action_status", success_action_status);
        uploadParams.put("key", key);
        uploadParams.put("Signature", Signature);
        uploadParams.put("Content-Type", Content_Type);
        // The file goes in as a File object under the file field; the other six entries are copied
        // from the order unchanged.
        uploadParams.put(FILE_KEY_OSS, new File(filePath));
        HttpProxy.getInstance().upload(upUrl, tag, null, uploadParams, false, new ProgressCallBack() {

            @Override
            public void onProgress(float progress, long readLen, long total) {
                // The progress value is multiplied by 100 before it reaches onLoading.
                if (mCb != null) mCb.onLoading(progress * 100f, mWhere);
            }

            @Override
            public void onCacheSuccess(String cache) {
                // A cached reply is reported as success just like a network reply.
                if (mCb != null) mCb.onSuccess(upUrl, cache, mWhere, System.currentTimeMillis() - mStart);
            }

            @Override
            public void onError(int cod, Throwable e) {
                // mRetry is reset to 0 only by upload, so errors with mRetry at 0, 1 and 2 each
                // resend with the same order and the fourth error is reported: four attempts in
                // all, each timed from the original mStart.
                if (mRetry < UPLOAD_RETRY_COUNT) {
                    ossUpLoad(uploadUrl, policy, OSSAccessKeyId, success_action_status, key, Signature, Content_Type, filePath);
                    mRetry++;
                } else {
                    if (mCb != null) mCb.onFailure(upUrl, cod, e.getMessage(), mWhere, System.currentTimeMillis() - mStart);
                }
            }

            @Override
            public void onSuccess(String data) {
                if (mCb != null) mCb.onSuccess(upUrl, data, mWhere, System.currentTimeMillis() - mStart);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * ossOrder回调
     */
    private interface OSSOrderCallback {
        /**
         * Called from inside getOSSOrder's try block, so anything it throws is reported as Oss
         * order error.
         */
        void orderReceived(OssFileInfoEntity order);
    }

    /**
     * Upload credentials decoded from the order reply; field names match the JSON keys except
     * Content_Type, which the annotation maps from Content-Type, and the same names are sent back
     * as form fields.
     */
    public class OssFileInfoEntity implements Serializable {
        /**
         * oss 上传地址
         */
        private String ossAddr;
        private String policy;
        private String OSSAccessKeyId;
        private String success_action_status;
        private String key;
        private String Signature;
        @SerializedName("Content-Type")
        private String Content_Type;

        public OssFileInfoEntity() {
        }

        @Override
        public String toString() {

            return "OssInfoEntity [ossAddr=" + ossAddr + ", policy=" + policy + ", OSSAccessKeyId=" + OSSAccessKeyId + ", success_action_status=" + success_action_status + ", key=" + key + ", Signature=" + Signature + ", Content_Type=" + Content_Type + "]";
        }

        public String getOssAddr() {
            return ossAddr;
        }

        public void setOssAddr(String ossAddr) {
            this.ossAddr = ossAddr;
        }

        public String getPolicy() {
            return policy;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }

        public String getOSSAccessKeyId() {
            return OSSAccessKeyId;
        }

        public void setOSSAccessKeyId(String ossAccessKeyId) {
            OSSAccessKeyId = ossAccessKeyId;
        }

        public String getSuccess_action_status() {
            return success_action_status;
        }

        public void setSuccess_action_status(String success_action_status) {
            this.success_action_status = success_action_status;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getSignature() {
            return Signature;
        }

        public void setSignature(String signature) {
            Signature = signature;
        }

        public String getContent_Type() {
            return Content_Type;
        }

        public void setContent_Type(String content_Type) {
            Content_Type = content_Type;
        }

        /**
         * True when ossAddr is not empty; OSSUploadListService checks this before uploading, while
         * this class's own path does not call it.
         */
        public boolean isValid() {
            return !Utils.isEmpty(getOssAddr());
        }
    }

}
