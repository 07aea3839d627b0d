/*
 * Holds the upload credentials from the data object of the signing response. Both upload services
 * copy these fields into the multipart form under the same names, and ossAddr and key also form
 * the success URL.
 */
package com.syvinix.http.okgoclient.service.wisdom;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 文件信息
 */
public class OssFileInfoEntity implements Serializable {
    /**
     * Upload target address and the prefix of the returned file URL.
     */
    private String ossAddr;
    private String policy;
    private String OSSAccessKeyId;
    private String success_action_status;
    private String key;
    private String Signature;
    /**
     * Gson's SerializedName maps the JSON key Content-Type, which is not a valid Java identifier,
     * onto this field.
     */
    @SerializedName("Content-Type")
    private String Content_Type;

    public String getContent_Type() {
        return Content_Type;
    }

    public String getKey() {
        return key;
    }

    public String getOSSAccessKeyId() {
        return OSSAccessKeyId;
    }

    public String getOssAddr() {
        return ossAddr;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return Signature;
    }

    public String getSuccess_action_status() {
        return success_action_status;
    }

    public void setContent_Type(String content_Type) {
        Content_Type = content_Type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOSSAccessKeyId(String OSSAccessKeyId) {
        this.OSSAccessKeyId = OSSAccessKeyId;
    }

    public void setOssAddr(String ossAddr) {
        this.ossAddr = ossAddr;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public void setSuccess_action_status(String success_action_status) {
        this.success_action_status = success_action_status;
    }

    @Override
    public String toString() {
        // Prints policy and Signature in full, so the output carries the credentials.
        return "OssInfoEntity [ossAddr=" + ossAddr + ", policy=" + policy + ", OSSAccessKeyId=" + OSSAccessKeyId + ", success_action_status=" + success_action_status + ", key=" + key + ", Signature=" + Signature + ", Content_Type=" + Content_Type + "]";
    }
}
