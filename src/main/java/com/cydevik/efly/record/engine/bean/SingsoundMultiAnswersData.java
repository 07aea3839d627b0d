/*
 * Holds the fixed settings for a multi-answer speech evaluation and turns the acceptable answers
 * into one joined paragraph plus two parallel entry lists, all set once in the constructor.
 */
package com.cydevik.efly.record.engine.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音识别 多参考文本
 */
public class SingsoundMultiAnswersData {
    private String coreType;//评测类型
    public int rank;//分数小数保留位
    private float precision;//精度，常见设置成1
    private int attachAudioUrl;//是否返回原始录音的URL地址，1:是，0:否
    private String audioUrlScheme = "http";//设置原始录音url地址的协议，此参数仅当attachAudioUrl为1时有效

    private String para;//"语句1. 语句2. ... 语句n"
    private String quest_ans;// 填空字符串
    private List<Answer> lm;
    private List<Answer> key;

    /**
     * Options ["yes","no"] give para "yes. no. " with a trailing separator and two entries in each
     * of lm and key; an empty list leaves para empty and both lists empty, and a null list throws
     * on options.size().
     */
    public SingsoundMultiAnswersData(String coreType, List<String> options) {
        this.coreType = coreType;
        rank = 100;
        this.precision = 1f;
        this.quest_ans = "";
        this.attachAudioUrl = 1;
        this.audioUrlScheme = "https";

        lm = new ArrayList<>(options.size());
        key = new ArrayList<>(options.size());

        String paraText = "";
        for (String item : options) {
            paraText += item;
            paraText += ". ";
            lm.add(new Answer(item));
            key.add(new Answer(item));
        }
        this.para = paraText;
    }

    private class Answer {
        private String text;

        public Answer(String text) {
            this.text = text;
        }
    }

}
