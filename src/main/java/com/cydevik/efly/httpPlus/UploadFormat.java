package com.cydevik.efly.httpPlus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * http 文件格式化 类型.
 *
 */
@Retention(RetentionPolicy.SOURCE)
public @interface UploadFormat {

}
