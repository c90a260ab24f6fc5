package com.galvodor.errornote.entity;

/**
 * 搜题记录：搜过的图片与时间
 */
public class SearchEntity {
    private int id;
    private String img;
    private String createTime;

    public SearchEntity(int id, String img, String createTime) {
        this.id = id;
        this.img = img;
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public String getImgage() {
        return img;
    }

    public String getCreateTime() {
        return createTime;
    }
}
