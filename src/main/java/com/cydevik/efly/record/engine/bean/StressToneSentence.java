/*
 * Pairs a sentence with two lists of XYZ triples that start empty and are public for callers to
 * fill.
 */
package com.cydevik.efly.record.engine.bean;

import java.util.ArrayList;

public class StressToneSentence {
    public String sentence;
    public ArrayList<XYZ> stressArray, toneArray;

    public StressToneSentence(String sentence) {
        this.sentence = sentence;
        stressArray = new ArrayList<>();
        toneArray = new ArrayList<>();
    }

    public static class XYZ {
        public int x;
        public int y;
        public int z;
    }
}
