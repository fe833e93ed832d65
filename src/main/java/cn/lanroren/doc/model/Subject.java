/*
 * A serializable subject item with a name, an "is whole" flag and a time type, and only accessors.
 */
package cn.lanroren.doc.model;

import java.io.Serializable;

public class Subject implements Serializable{
    private static final long serialVersionUID = -8056441644729002427L;
    /**
     * Kept as a String rather than a boolean, so callers compare its text.
     */
    private String isWhole;//是否选择全部
    private String name;//科目项名称
    private int sjlx;//时间类型

    public String getIsWhole() {
        return isWhole;
    }

    public String getName() {
        return name;
    }

    public int getSjlx() {
        return sjlx;
    }

    public void setIsWhole(String isWhole) {
        this.isWhole = isWhole;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSjlx(int sjlx) {
        this.sjlx = sjlx;
    }
}
