package com.galvodor.errornote.entity;

/**
 * 学科下的一个错题本（文件夹）
 */
public class Notes {
    private int id;
    private String title;
    private int img;
    private int num;
    private String subjectId;
    private boolean flag;

    public Notes(int id, String title, int img, int num, String subjectId) {
        this.id = id;
        this.title = title;
        this.img = img;
        this.num = num;
        this.subjectId = subjectId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getImg() {
        return img;
    }

    public int getNum() {
        return num;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
