/*
 * Holds the fixed settings for a multi-choice speech evaluation and wraps each candidate string in
 * its own entry of lm, all set once in the constructor.
 */
package com.cydevik.efly.record.engine.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选独立识别字符串评测
 */
public class SingsoundMultiLongData {
    private String coreType;//评测类型
    public int rank;//分数小数保留位
    private float precision;//精度，常见设置成1
    private int attachAudioUrl;//是否返回原始录音的URL地址，1:是，0:否
    private String audioUrlScheme = "http";//设置原始录音url地址的协议，此参数仅当attachAudioUrl为1时有效

    private List<Answer> lm;

    public SingsoundMultiLongData(String coreType, List<String> options) {
        this.coreType = coreType;
        rank = 100;
        this.precision = 1f;
        this.attachAudioUrl = 1;
        // Replaces the http field initializer, so every instance carries https.
        this.audioUrlScheme = "https";

        // Entries keep the order of options; an empty list yields an empty lm.
        lm = new ArrayList<>(options.size());
        for (String item : options) {
            lm.add(new Answer(item));
        }
    }

    private class Answer {
        private String text;

        public Answer(String text) {
            this.text = text;
        }
    }

}
