/*
 * Holds the settings for a single reference-text speech evaluation, all fixed in the constructor
 * apart from the text, the type and the extra-word threshold the caller passes.
 */
package com.cydevik.efly.record.engine.bean;

/**
 * 字符串评测
 */
public class SingsoundStringData {
    private String coreType;//接口名称
    private String refText;//参考文本
    public int rank;//分数小数保留位
    private int attachAudioUrl;//是否返回原始录音的URL地址，1:是，0:否
    private String audioUrlScheme = "http";//设置原始录音url地址的协议，此参数仅当attachAudioUrl为1时有效

    private int symbol;// 字符及标点符号返回结果标记
    private int typeThres;// 删除多读词的阈值

    public SingsoundStringData(String coreType,String refText,int typeThres) {
        this.coreType = coreType;
        this.refText = refText;
        rank = 100;
        this.attachAudioUrl = 1;
        // Replaces the http field initializer.
        this.audioUrlScheme = "https";
        this.symbol = 1;
        this.typeThres = typeThres;
    }

}
