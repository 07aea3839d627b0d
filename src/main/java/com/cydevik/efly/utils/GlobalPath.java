/*
 * Builds absolute paths for the app's working folders by joining one root directory with fixed
 * relative suffixes. A single instance is created when the class loads, and its constructor fixes
 * the root from the app's external files dir, falling back to the parent of the external cache
 * dir. Each getter recomputes its path on every call from the root and a suffix, and initFolders
 * creates seven of these folders if they are missing.
 */
package com.cydevik.efly.utils;

import java.io.File;

public class GlobalPath {
    /**
     * Created eagerly during class initialization, so ContextUtils must already hold a context
     * when GlobalPath is first touched.
     */
    private static GlobalPath sInstance = new GlobalPath();
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private String            mRootPath; // $rootPath 表示对应系统/Android/data/包名/files/根目录
    private static final String WEBVIEW_PATH = "/app_webview";
    private static final String SP_PATH ="/shared_prefs";
    private static final String XWALKCORE_PATH ="/app_xwalkcore";
    private static final String ERROR_PATH ="/error/";
    private static final String WISDOM_PPT_PATH ="/ppt/";

    /**
     * 判卷本地保存的路径
     */
    public static final String JUDGE_LOCAL_AGAIN = "/judgeAgain/";

    public static final String HTML_PATH = "/html/";
    public static final String HTML_DOWNLOAD = "/download/";
    public static final String EXAM_QUES_PATH = "/html/quesData/";

    /**
     * These suffixes are public and non-final, so reassigning one changes the paths the matching
     * getter returns from then on.
     */
    public static String DB_PATH = "/db/";
    public static String PACKAGE_PATH = "/package/";
    public static String IMAGE_PATH = "/images/";
    public static String SOUND_PATH = "/sound/";
    public static String RECORD_PATH = "/record/";
    /**
     * Computed once at class load from the initial value of RECORD_PATH, giving "/record/temp/",
     * so a later change to RECORD_PATH does not reach this path.
     */
    private static final String RECORD_TEMP_PATH = RECORD_PATH + "temp/";

    public String getDbPath() {
        // Suffixes start with a slash and most also end with one, e.g. root "/r" gives "/r/db/".
        return getRootPath() + DB_PATH;
    }

    public String getErrorPath() {
        return getRootPath() + ERROR_PATH;
    }

    public String getWisdompptPath(){
        return getRootPath() + WISDOM_PPT_PATH;
    }

    public String getWebviewPath(){
        // Unlike most suffixes, this one has no trailing slash, e.g. root "/r" gives
        // "/r/app_webview".
        return getRootPath() + WEBVIEW_PATH;
    }

    public String getPackagePath() {

        return getRootPath() + PACKAGE_PATH;
    }

    public String getSpPath() {
        return getRootPath() + SP_PATH;
    }
    public String getXwalkcorePath() {
        return getRootPath() + XWALKCORE_PATH;
    }
    public String getImagePath() {
        return getRootPath() + IMAGE_PATH;
    }

    public String getSoundPath() {
        return getRootPath() + SOUND_PATH;
    }

    public String getRecordPath() {
        return getRootPath() + RECORD_PATH;
    }

    public String getRecordTempPath() {
        return getRootPath() + RECORD_TEMP_PATH;
    }

    public String getHtmlDownload() {
        return getRootPath() + HTML_DOWNLOAD;
    }

    public String getExamQuesPath() {
        return getRootPath() + EXAM_QUES_PATH;
    }

    public String getHtmlPath() {
        return getRootPath() + HTML_PATH;
    }

    public String getJudgeLocalAgain() {
        return getRootPath() + JUDGE_LOCAL_AGAIN;
    }

    private GlobalPath() {
        File file = ContextUtils.getContext().getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is unavailable, so a second
        // location is tried.
        if (null != file){
            mRootPath = file.getAbsolutePath();
        }else {
            // The fallback root is the cache dir's parent, not a files dir.
            mRootPath = ContextUtils.getContext().getExternalCacheDir().getParent();
        }
    }

    public static GlobalPath getInstance() {
        return sInstance;
    }

    /**
     * 获取ROOTPATH
     *
     * @return 路径
     */
    public String getRootPath() {
        return mRootPath;
    }

    /**
     * Creates the db, sound, package, image, record, html and judgeAgain folders when they do not
     * exist; mkdirs also creates missing parents, its result is ignored and any exception is only
     * printed.
     */
    public void initFolders() {
        try {
            File soundPath = new File(GlobalPath.getInstance().getSoundPath());
            File packagePath = new File(GlobalPath.getInstance().getPackagePath());
            File imagePath = new File(GlobalPath.getInstance().getImagePath());
            File recordPath = new File(GlobalPath.getInstance().getRecordPath());
            File dbPath = new File(GlobalPath.getInstance().getDbPath());
            File htmlDir = new File(GlobalPath.getInstance().getHtmlPath());
            File judgeLocal = new File(GlobalPath.getInstance().getJudgeLocalAgain());

            if (!dbPath.exists()) {
                dbPath.mkdirs(); //db
            }
            if (!soundPath.exists()) {
                soundPath.mkdirs(); //sound
            }
            if (!packagePath.exists()) {
                packagePath.mkdirs(); //package
            }
            if (!imagePath.exists()) {
                imagePath.mkdirs();
            }
            if (!recordPath.exists()) {
                recordPath.mkdirs(); //record
            }
            if (!htmlDir.exists()) {
                htmlDir.mkdirs(); //html
            }
            if (!judgeLocal.exists()) {
                judgeLocal.mkdirs(); //judgeAgain
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
