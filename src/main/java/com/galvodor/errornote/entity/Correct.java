package com.galvodor.errornote.entity;

/**
 * 批改中的一道题：题号、状态（0 未选, 1 正确, 2 错误）、题目图与答案图
 */
public class Correct {
    private int id;
    private int index;
    private int status;
    private String img1;
    private String img2;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImg1() {
        return img1;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }
}
