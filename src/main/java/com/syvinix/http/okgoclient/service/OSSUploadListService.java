/*
 * Uploads a list of files one after another, each through the order-then-post exchange with OSS
 * that OSSFileUploaderService also uses. upload builds an UploadListTask per path, summing file
 * sizes for overall progress, then an index walks the tasks: files found missing fail at once,
 * others fetch an encrypted order, decrypt it with their own SHK and post the file. Each outcome
 * is reported and recorded on its task before nextUpload advances; after the last task, succeeded
 * and failed lists are reported and state is reset. Calls to upload are ignored while tasks is
 * set.
 */
package com.syvinix.http.okgoclient.service;

import android.text.TextUtils;

import androidx.annotation.FloatRange;

import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.imp.BaseCallBack;
import com.syvinix.http.common.imp.BaseProgressCallBack;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.service.wisdom.UploadListTask;
import com.syvinix.http.okgoclient.utils.AESUtils;
import com.syvinix.http.okgoclient.utils.CharUtils;
import com.syvinix.http.okgoclient.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OSSUploadListService {

    /**
     * Error code for a task whose path does not point to an existing file; no request is made for
     * it.
     */
    public static final int CODE_FILE_NOT_EXIST = -2;
    /**
     * Error code when the order reply cannot be decrypted or parsed, or lacks an OSS address.
     */
    public static final int CODE_DATA_ERROR = -3;

    /**
     * Position of the task being handled; it only moves forward through nextUpload.
     */
    private int index = 0;
    /**
     * Bytes of tasks whose upload reported readLen equal to total, used as the base for overall
     * progress.
     */
    private long uploadSize;
    /**
     * Sum of all task lengths, fixed when the batch is created.
     */
    private long allTotalSize;
    private Object tag;
    private String url;
    private Map<String, String> defaultParams;
    private List<UploadListTask> tasks;
    private Callback callBack;

    public interface Callback {
        void onStart();
        void onFinish(int success, int all);
        void onProgress(@FloatRange(from = 0, to = 1) float progress);
        void onSuccess(int index, String path, String url);
        void onFailed(int index, String path, int error, String message);
        void onTotalSuccess(List<UploadListTask> successTasks);
        void onTotalFailed(List<UploadListTask> failTasks);
    }

    /**
     * No-op defaults, so a caller overrides only what it needs; as an inner class it is created
     * through a service instance, as service.new SingleCallback() {...}.
     */
    public abstract class SingleCallback implements Callback {
        public void onStart() {
        }

        public void onFinish(int success, int all) {
        }

        public void onProgress(@FloatRange(from = 0, to = 1) float progress) {
        }

        public void onSuccess(int index, String path, String url) {
        }

        public void onFailed(int index, String path, int error, String message) {
        }

        public void onTotalSuccess(List<UploadListTask> successTasks) {
        }

        public void onTotalFailed(List<UploadListTask> failTasks) {
        }
    }

    public OSSUploadListService() {

    }

    /**
     * reset runs first, so replies still in flight find callBack null and nextUpload stops because
     * tasks is null; HttpProxy is then asked to cancel requests under the tag.
     */
    public void cancel() {
        reset();
        if (tag != null) {
            HttpProxy.getInstance().cancelTag(tag);
        }
    }

    /**
     * Clearing tasks is what lets the next upload call start a new batch; tag, url and
     * defaultParams keep their values.
     */
    private void reset() {
        index = 0;
        uploadSize = 0;
        allTotalSize = 0;
        tasks = null;
        callBack = null;
    }

    /**
     * Fields are assigned before the guards, so a call rejected because a batch is running still
     * replaces the tag, url, params and callback that batch uses; an empty url or list returns
     * with no callback at all.
     */
    public void upload(Object tag, String url, Map<String, String> defaultParams, List<String> list, Callback callBack) {
        this.tag = tag;
        this.url = url;
        this.defaultParams = defaultParams;
        this.callBack = callBack;
        if (TextUtils.isEmpty(this.url) || list == null || list.isEmpty()) {
            return;
        }
        if (this.tasks != null) {
            return;
        }
        createTasks(list);
        startUpload();
    }

    private void createTasks(List<String> list) {
        tasks = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            UploadListTask task = createTask(i, list.get(i));
            // Each task's length adds to allTotalSize, the denominator of overall progress.
            allTotalSize += task.getLength();
            tasks.add(task);
        }
    }

    private UploadListTask createTask(int i, String path) {
        UploadListTask task = new UploadListTask(i, path);
        // An empty path skips the file check, leaving exists and length as UploadListTask sets
        // them.
        if (TextUtils.isEmpty(path)) {
            return task;
        }
        File file = new File(path);
        boolean exists = file.exists();
        task.setExists(exists);
        if (exists) {
            task.setLength(file.length());
            // The lowercased suffix becomes the file_type sent with this task's order request.
            task.setFileType(FileUtils.getFileSuffix(path).toLowerCase());
        }
        return task;
    }

    private void startUpload() {
        _onStart();
        upload();
    }

    private void nextUpload() {
        if (tasks == null) {
            return;
        }
        index++;
        upload();
    }

    private void upload() {
        if (tasks == null) {
            return;
        }
        // When index passes the last task, _onFinish reports totals before reset clears tasks and
        // callBack; in the reverse order nothing would be reported.
        if (index < tasks.size()) {
            UploadListTask task = tasks.get(index);
            // A null entry is skipped without any report.
            if (task == null) {
                nextUpload();
            } else {
                handleTask(task);
            }
        } else {
            _onFinish();
            reset();
        }
    }

    private void handleTask(UploadListTask task) {
        if (!task.isExists()) {
            _onFailed(task, CODE_FILE_NOT_EXIST, "file does not exist\uff0cpath:\"" + task .getPath() +  "\"");
            nextUpload();
        } else {
            getOSSOrder(task);
        }
    }

    /**
     * 获取oss 钥匙
     */
    private void getOSSOrder(UploadListTask task) {
        Map<String, String> params = new HashMap<>();
        if (defaultParams != null && !defaultParams.isEmpty()) {
            params.putAll(defaultParams);//添加默认参数
        }
        // The SHK lives in a local captured by the reply handler, so each task decrypts with the
        // key from its own request; SHK, file_type and product are put after defaultParams and so
        // override same-named defaults.
        String shk = CharUtils.generatingSHK(OSSFileUploaderService.OSS_EXPIRATION_TIME);//生成校验值
        params.put("SHK", shk);
        params.put("file_type", task.getFileType());
        params.put("product", "ekwing");//校验标志
        HttpProxy.getInstance().get(url, tag, params, false, new BaseCallBack() {
            @Override
            public void onSuccess(String data) {
                try {
                    String js = AESUtils.decrypt(data, CharUtils.getChar16(shk));//aes解密
                    OSSFileUploaderService.OssFileInfoEntity order = CommonJsonBuilder.fromJson(js, OSSFileUploaderService.OssFileInfoEntity.class);
                    // A reply that parses but has no ossAddr counts as a data error, like a
                    // decrypt or parse exception.
                    if (order == null || !order.isValid()) {
                        _onFailed(task, CODE_DATA_ERROR,  data + "(Gson)->OssFileInfoEntity = null");
                        nextUpload();
                    } else {
                        realUpload(task, order);
                    }
                } catch (Exception ex) {
                    _onFailed(task, CODE_DATA_ERROR, ex.getMessage());
                    nextUpload();
                }
            }

            @Override
            public void onError(int cod, Throwable e) {
                // Errors must arrive as ResultException, since the cast reads their toast text as
                // the failure message.
                _onFailed(task, cod, ((ResultException)e).getToast());
                nextUpload();
            }
        });
    }

    private void realUpload(UploadListTask task, OSSFileUploaderService.OssFileInfoEntity order) {
        HashMap<String, Object> uploadParams = new HashMap<>();
        uploadParams.put("policy", order.getPolicy());
        uploadParams.put("OSSAccessKeyId", order.getOSSAccessKeyId());
        uploadParams.put("success_action_status", order.getSuccess_action_status());
        uploadParams.put("key", order.getKey());
        uploadParams.put("Signature", order.getSignature());
        uploadParams.put("Content-Type", order.getContent_Type());
        uploadParams.put("file", new File(task.getPath()));
        // Unlike the single-file service, the form is posted to ossAddr with no trailing slash.
        HttpProxy.getInstance().upload(order.getOssAddr(), tag, null, uploadParams, false, new BaseProgressCallBack() {
            @Override
            public void onProgress(float progress, long readLen, long total) {
                float currentSize;
                // While a file is in flight, progress is its readLen plus completed bytes; when
                // readLen equals total, total joins uploadSize. With files of 100 and 300 bytes,
                // 50 of the first gives 50/400 = 0.125, its end 100/400 = 0.25, and 150 of the
                // second 250/400 = 0.625.
                if (readLen != total) {
                    currentSize = (readLen + uploadSize) * 1F;
                } else {
                    uploadSize += total;
                    currentSize = uploadSize * 1F;
                }
                float allProgress = currentSize / allTotalSize;
                // Clamped so the value stays within the 0 to 1 range the callback declares.
                if (allProgress > 1) {
                    allProgress = 1;
                }
                _onLoading(allProgress);
            }

            @Override
            public void onSuccess(String data) {
                // The reported URL is ossAddr, a slash and key, and is also stored on the task for
                // onTotalSuccess.
                String allPath = order.getOssAddr() + "/" + order.getKey();
                _onSuccess(task, allPath);
                nextUpload();
            }

            @Override
            public void onError(int cod, Throwable e) {
                _onFailed(task, cod, ((ResultException)e).getToast());
                nextUpload();
            }
        });
    }

    private void _onLoading(@FloatRange(from = 0, to = 1) float allProgress) {
        if (callBack != null) {
            callBack.onProgress(allProgress);
        }
    }

    /**
     * The callback sees the task before success and url are recorded on it.
     */
    private void _onSuccess(UploadListTask task, String allPath) {
        if (callBack != null) {
            callBack.onSuccess(task.getIndex(), task.getPath(),allPath);
        }
        task.setSuccess(true);
        task.setUrl(allPath);
    }

    private void _onFailed(UploadListTask task, int cod, String message) {
        if (callBack != null) {
            callBack.onFailed(task.getIndex(), task.getPath(), cod,message);
        }
        task.setSuccess(false);
        task.setErrorCode(cod);
        task.setErrorMessage(message);
    }

    private void _onStart() {
        if (callBack != null) {
            callBack.onStart();
        }
    }

    /**
     * Tasks are split by isSuccess, each non-empty list gets its own call, then onFinish gets the
     * counts; for example 3 tasks with 2 successes give onTotalSuccess with 2, onTotalFailed with
     * 1 and onFinish(2, 3).
     */
    private void _onFinish() {
        if (callBack != null && tasks != null) {
            List<UploadListTask> successTasks = new ArrayList<>();
            List<UploadListTask> failedTasks = new ArrayList<>();
            for (UploadListTask task : tasks) {
                if (task.isSuccess()) {
                    successTasks.add(task);
                } else {
                    failedTasks.add(task);
                }
            }
            if (callBack != null && !successTasks.isEmpty()) {
                callBack.onTotalSuccess(successTasks);
            }
            if (callBack != null && !failedTasks.isEmpty()) {
                callBack.onTotalFailed(failedTasks);
            }
            if (callBack != null) {
                callBack.onFinish(successTasks.size(), tasks.size());
            }
        }
    }
}
