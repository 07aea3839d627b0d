/*
 * Converts an OkHttp response into the type a subclass fixes for T: the body text is passed
 * through EkwCommonJsonParser.parse and then mapped by CommonJsonBuilder. A missing or empty body
 * yields null, ErrorEntityException passes through unchanged, and any other failure becomes a
 * ResultException with code 3000.
 */
package com.syvinix.http.okgoclient.rx.convert;

import android.text.TextUtils;

import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.okgoclient.exception.ErrorEntityException;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.utils.EkwCommonJsonParser;

import e.c.a.e.a;

import java.lang.reflect.ParameterizedType;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class MApiConvert<T> implements a<T> {

    /**
     * @param response
     * @param e
     * @return
     */
    private ResultException createResultException(Response response, Throwable e){
        return ResultException.createResultException(3000, "\u9047\u5230\u4e86\u4e00\u4e9b\u5c0f\u95ee\u9898\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5904\u7406", response.request(), response, e);
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        if(body == null) return null;
        String json = body.string();
        if(TextUtils.isEmpty(json)) return null;
        try {
            // Works only on a subclass that binds T, such as new MApiConvert<Foo>(){}; on a plain
            // MApiConvert the generic superclass is Object, so the cast fails and that error is
            // wrapped like any other.
            ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
            return (T) CommonJsonBuilder.fromJson(EkwCommonJsonParser.parse(json), pt.getActualTypeArguments()[0]);
        }catch (ErrorEntityException exception){
            throw exception;
        }catch (Throwable e){
            throw createResultException(response, e);
        }
    }
}
