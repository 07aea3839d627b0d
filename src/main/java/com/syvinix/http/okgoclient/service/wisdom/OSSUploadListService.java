/*
 * Uploads a list of local files one after another, each in two requests: a GET to the signing url
 * that returns upload credentials, then a multipart POST of the file to the address in those
 * credentials. The public upload builds one task per path. Then upload() takes tasks[index],
 * handleTask and getOSSOrder issue the signing request, and realUpload sends the file. Every
 * success or failure path calls nextUpload, which advances index and loops back until all tasks
 * are done. The fields index, tasks, uploadSize and allTotalSize hold the running batch, and reset
 * clears them after onFinish or on cancel.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * oss 上传列表
 */
public class OSSUploadListService {
    /**
     * Error codes passed to onFailed; CODE_DATA_ERROR is also the server code that marks a failed
     * signing response, and the fallback when the response has no code.
     */
    public static final int CODE_FILE_NOT_EXIST = -2;
    public static final int CODE_DATA_ERROR = -3;

    /**
     * Position of the task now in flight; only nextUpload advances it and reset sets it back to 0.
     */
    private int index = 0;
    /**
     * Bytes of files already sent, the base of overall progress; it grows by a file's size when
     * that upload reports currentSize equal to totalSize.
     */
    private long uploadSize;
    /**
     * Sum of task lengths from createTasks, the denominator of overall progress.
     */
    private long allTotalSize;
    /**
     * Null when idle. Non-null means a batch is running, which makes the public upload ignore new
     * lists, and nulling it lets nextUpload and upload() stop after cancel.
     */
    private List<UploadListTask> tasks;
    /**
     * Passed to both requests so cancel can drop them with cancelTag; reset leaves it, url and
     * params in place.
     */
    private Object tag;
    private Callback callBack;
    private String url;
    private Map<String, String> params;

    /**
     * Records the failure on the task so _onFinish can later put it in the failed list; it does
     * not advance the queue, so callers follow it with nextUpload.
     */
    private void _onFailed(UploadListTask task, int errorCode, String errorMessage) {
        if (null != callBack) {
            callBack.onFailed(task.getIndex(), task.getPath(), errorCode, errorMessage);
        }
        task.setSuccess(false);
        task.setErrorCode(errorCode);
        task.setErrorMessage(errorMessage);
    }

    /**
     * Splits tasks by isSuccess and reports each non-empty group, then the counts. For example,
     * three paths with one missing file and two finished uploads give onTotalSuccess with two
     * tasks, onTotalFailed with one, then onFinish(2, 3).
     */
    private void _onFinish() {
        if (null == callBack || null == tasks) {
            return;
        }

        List<UploadListTask> successTasks = new ArrayList<>();
        List<UploadListTask> failedTasks = new ArrayList<>();
        for (UploadListTask task : tasks) {
            if (task.isSuccess()) {
                successTasks.add(task);
            } else {
                failedTasks.add(task);
            }
        }

        if (null != callBack && !successTasks.isEmpty()) {
            callBack.onTotalSuccess(successTasks);
        }

        if (null != callBack && !failedTasks.isEmpty()) {
            callBack.onTotalFailed(failedTasks);
        }

        if (null != callBack) {
            callBack.onFinish(successTasks.size(), tasks.size());
        }
    }

    private void _onLoading(@FloatRange(from = 0.0f, to = 1.0f) float progress) {
        if (null != callBack) {
            callBack.onProgress(progress);
        }
    }

    private void _onStart() {
        if (null != callBack) {
            callBack.onStart();
        }
    }

    private void _onSuccess(UploadListTask task, String successUrl) {
        if (null != callBack) {
            callBack.onSuccess(task.getIndex(), task.getPath(), successUrl);
        }
        task.setSuccess(true);
        task.setUrl(successUrl);
    }

    /**
     * An empty path gets a task with no exists flag or length set. A path to an existing file gets
     * its length and its lowercased suffix, which getOSSOrder sends as ext.
     */
    private UploadListTask createTask(int index, String path) {
        UploadListTask task = new UploadListTask(index, path);
        if (TextUtils.isEmpty(path)) {
            return task;
        }

        File file = new File(path);
        boolean isExists = file.exists();
        task.setExists(isExists);
        if (isExists) {
            task.setLength(file.length());
            task.setFileType(FileUtils.getFileSuffix(path).toLowerCase());
        }
        return task;
    }

    /**
     * Task index i matches the path's position in the list, and lengths are summed into
     * allTotalSize in the same pass.
     */
    private void createTasks(List<String> paths) {
        tasks = new ArrayList<>(paths.size());

        for (int i = 0; i < paths.size(); i++) {
            UploadListTask task = createTask(i, paths.get(i));
            allTotalSize += task.getLength();
            tasks.add(task);
        }
    }

    /**
     * Builds the signing query from a copy of the extra params with ext put last, so ext holds the
     * file suffix even if the extra params contain one; onOrderRequest receives this copy and may
     * change it before it is sent.
     */
    private void getOSSOrder(final UploadListTask task) {
        Map<String, String> params = new HashMap<>();
        if (null != this.params && !this.params.isEmpty()) {
            params.putAll(this.params);
        }
        params.put("ext", task.getFileType());
        if (null != callBack) {
            callBack.onOrderRequest(task, params);
        }

        HttpProxy.getInstance().get(url, tag, params, false, new BaseCallBack() {
            @Override
            public void onError(int errorCode, Throwable throwable) {
                _onFailed(task, errorCode, ((ResultException) throwable).getToast());
                nextUpload();
            }

            @Override
            public void onSuccess(String data) {
                try {
                    // 解析服务器返回字符串
                    JSONObject object = new JSONObject(data);
                    // A missing code defaults to CODE_DATA_ERROR. Only that exact value counts as
                    // failure here, so any other code, for example 0, goes on to parse data.
                    int codeFromServer = object.optInt("code", CODE_DATA_ERROR);
                    String msg = object.optString("msg", "空数据:" + url);
                    if (CODE_DATA_ERROR == codeFromServer) {
                        _onFailed(task, codeFromServer, msg);
                        nextUpload();
                        return;
                    }

                    String dataStr = object.optString("data");
                    OssFileInfoEntity entity = CommonJsonBuilder.fromJson(dataStr, OssFileInfoEntity.class);
                    // Called inside the try, so an exception thrown while starting the upload,
                    // such as from a null entity, is reported as CODE_DATA_ERROR and the queue
                    // moves on.
                    realUpload(task, entity);
                } catch (Exception e) {
                    _onFailed(task, CODE_DATA_ERROR, e.getMessage());
                    nextUpload();
                }
            }
        });
    }

    /**
     * Missing files fail without any network request, and the loop continues with the next task.
     */
    private void handleTask(UploadListTask task) {
        if (!task.isExists()) {
            _onFailed(task, CODE_FILE_NOT_EXIST, "file does not exist，path:\"" + task.getPath() + "\"");
            nextUpload();
            return;
        }

        getOSSOrder(task);
    }

    /**
     * Returns when tasks is null, so a response arriving after cancel or reset does not restart
     * the loop.
     */
    private void nextUpload() {
        if (null == tasks) {
            return;
        }

        index++;
        upload();
    }

    /**
     * Sends the credential fields from the signing response and the file as one multipart form to
     * ossAddr, under the same tag so cancel reaches this request too.
     */
    private void realUpload(final UploadListTask task, final OssFileInfoEntity entity) {
        Map<String, Object> files = new HashMap<>();
        files.put("policy", entity.getPolicy());
        files.put("OSSAccessKeyId", entity.getOSSAccessKeyId());
        files.put("success_action_status", entity.getSuccess_action_status());
        files.put("key", entity.getKey());
        files.put("Signature", entity.getSignature());
        files.put("Content-Type", entity.getContent_Type());
        files.put("file", new File(task.getPath()));
        HttpProxy.getInstance().upload(entity.getOssAddr(), tag, null, files, false, new BaseProgressCallBack() {
            @Override
            public void onError(int errorCode, Throwable throwable) {
                _onFailed(task, errorCode, ((ResultException) throwable).getToast());
                nextUpload();
            }

            @Override
            public void onProgress(float atomProgress, long currentSize, long totalSize) {
                // Progress is finished bytes plus this file's current bytes over allTotalSize; a
                // report showing the file complete adds its size to uploadSize. With files of 100
                // and 300 bytes, 50 sent of the first gives 50/400 = 0.125, the first's completion
                // gives 0.25, and 150 of the second gives 250/400 = 0.625.
                float progress = ((currentSize != totalSize) ? (uploadSize + currentSize) : (uploadSize += totalSize)) * 1f / allTotalSize;
                // Capped at 1.0 to stay in the range onProgress declares.
                _onLoading((progress > 1.0f) ? 1.0f : progress);
            }

            @Override
            public void onSuccess(String data) {
                // The public address is ossAddr and key joined by a slash; address A and key
                // img/1.jpg give A/img/1.jpg.
                String successUrl = entity.getOssAddr() + "/" + entity.getKey();
                _onSuccess(task, successUrl);
                nextUpload();
            }
        });
    }

    /**
     * Also clears the callback, so later responses from a cancelled batch notify no one.
     */
    private void reset() {
        index = 0;
        uploadSize = 0l;
        allTotalSize = 0l;
        tasks = null;
        callBack = null;
    }

    private void startUpload() {
        _onStart();
        upload();
    }

    /**
     * Resets state before cancelling, so responses that still arrive find no callback and no
     * tasks.
     */
    public void cancel() {
        reset();
        if (null != tag) {
            HttpProxy.getInstance().cancelTag(tag);
        }
    }

    /**
     * oss 总上传
     * @param tag 标签
     * @param url 上签名获取的url
     * @param extraParams 上签名获取的额外参数
     * @param paths 上传列表
     * @param callBack 回调
     */
    public void upload(Object tag, String url, Map<String, String> extraParams, List<String> paths, Callback callBack) {
        // Fields are set before the checks. A call made during a running batch therefore starts
        // nothing new, but it swaps in its callback, url, tag and params for that batch's
        // remaining tasks.
        this.tag = tag;
        this.url = url;
        this.params = extraParams;
        this.callBack = callBack;

        // An empty url or an empty path list returns without any callback.
        if (TextUtils.isEmpty(url) || null == paths || paths.isEmpty()) {
            return;
        }

        if (null != tasks) {
            return;
        }

        createTasks(paths);
        startUpload();
    }

    /**
     * Dispatches tasks[index], or once index passes the end reports the totals and resets;
     * _onFinish must run before reset because reset clears the callback and tasks it reads.
     */
    private void upload() {
        if (null == tasks) {
            return;
        }

        if (index < tasks.size()) {
            final UploadListTask task = tasks.get(index);
            if (null == task) {
                nextUpload();
            } else {
                handleTask(task);
            }
        } else {
            _onFinish();
            reset();
        }
    }

    /**
     * 上传回调
     */
    public interface Callback {
        /**
         * 开始获取签名
         * @param task
         * @param params 这些参数是请求签名的参数,可以修改未上送到服务器)
         */
        void onOrderRequest(UploadListTask task, Map<String, String> params);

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
         * @param index 第几个文件
         * @param path 路径
         * @param url 成功地址
         */
        void onSuccess(int index, String path, String url);

        /**
         * 上传失败
         * @param index 第几个文件
         * @param path 路径
         * @param errorCode 错误码(CODE_FILE_NOT_EXIST:文件不存在;CODE_DATA_ERROR:数据异常)
         * @param errorMessage 错误信息
         */
        void onFailed(int index, String path, int errorCode, String errorMessage);

        /**
         * 上传完成
         * @param successCount 成功数量
         * @param totalCount 总数
         */
        void onFinish(int successCount, int totalCount);

        /**
         * 成功列表
         * @param tasks 成功列表
         */
        void onTotalSuccess(List<UploadListTask> tasks);

        /**
         * 失败列表
         * @param tasks 失败列表
         */
        void onTotalFailed(List<UploadListTask> tasks);
    }

    /**
     * Adapter with empty bodies for every Callback method, so a subclass overrides only the events
     * it needs.
     */
    public abstract static class SingleCallback implements Callback {
        @Override
        public void onOrderRequest(UploadListTask task, Map<String, String> params) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onSuccess(int index, String path, String url) {
        }

        @Override
        public void onFailed(int index, String path, int errorCode, String errorMessage) {
        }

        @Override
        public void onFinish(int successCount, int totalCount) {
        }

        @Override
        public void onTotalSuccess(List<UploadListTask> tasks) {
        }

        @Override
        public void onTotalFailed(List<UploadListTask> tasks) {
        }
    }
}
