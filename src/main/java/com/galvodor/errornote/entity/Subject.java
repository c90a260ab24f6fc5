package com.galvodor.errornote.entity;

/**
 * 错题集首页的一个学科（或"汇总打印记录"）
 */
public class Subject {
    private int subjectId;
    private int subjectImg;
    private String subjectTitle;
    private int subjectNum;
    private int count;

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public int getSubjectImg() {
        return subjectImg;
    }

    public void setSubjectImg(int subjectImg) {
        this.subjectImg = subjectImg;
    }

    public String getSubjectTitle() {
        return subjectTitle;
    }

    public void setSubjectTitle(String subjectTitle) {
        this.subjectTitle = subjectTitle;
    }

    public int getSubjectNum() {
        return subjectNum;
    }

    public void setSubjectNum(int subjectNum) {
        this.subjectNum = subjectNum;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
