/*
 * Plain holder for a screen's pixel height and width plus a float named sale; it has no logic, so
 * each value is whatever the caller last set, zero by default.
 */
package com.calnolia.zzchatroom.bean;

/**
 * 类描述    屏幕大小数据模型
 */

public class ScreenBean {
    private float sale;
    private int heightPix;
    private int widthPix;

    public float getSale() {
        return sale;
    }

    public void setSale(float sale) {
        this.sale = sale;
    }

    public int getHeightPix() {
        return heightPix;
    }

    public void setHeightPix(int heightPix) {
        this.heightPix = heightPix;
    }

    public int getWidthPix() {
        return widthPix;
    }

    public void setWidthPix(int widthPix) {
        this.widthPix = widthPix;
    }
}
