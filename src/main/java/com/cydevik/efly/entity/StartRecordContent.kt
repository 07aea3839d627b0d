package com.cydevik.efly.entity

/**
 * 测评数据结构：
$.soundScore({
    scoreType: "word",
    text: ["测试三", "测试四"],  
//[every(空格或¥分隔)翻译(“=”号分隔)...]，单词最长翻译数由initCallback的回调“数据结构”决定
    oriData: true, //选填； 默认false；  true:soundScore与recordData的cb回传中带上录音原始数据(文件名、base64),false：不带上原始数据
    score: 90, //选填；
0或1：流向xcios中计算;2,3：流向xc中计算
    save: true,//选填；false:评测结束后删除音频文件
    name: "pentest_001_17"
}, "soundScoreCb", "errorCb");
    text: score不为0时需要传text [every(空格或¥分隔)翻译(“=”号分隔)...],展示内容
        中英文逗号和句号、破折号（如果带有空格的话）、双引号、前后半括号、汉语顿号和波浪线都作为特殊符号被去掉；
        首尾不要有特殊字符，双引号后夹着“¥”分隔符也不合法；缺少“=”也不合法；缺少翻译也不合法；汉字会提交简体版本；
     例：“我的¥我每=哪里”  实际展示内容为：我的、我每=哪里
 *
 */
data class StartRecordContent(
    var name: String = "",
    var text: MutableList<String> = mutableListOf(),
    var score: Int = 0,
    val save: Boolean = true,
    var scoreType: String = "",
    var oriData: Boolean = false,
    val isDingPlay: Boolean = true
)
