package com.galvodor.errornote.entity;

/**
 * 错题详情里的一个标签
 */
public class Label {
    private int id;
    private String name;

    public Label(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getLabelName() {
        return name;
    }
}
