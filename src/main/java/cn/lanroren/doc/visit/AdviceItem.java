/*
 * Holds one follow-up advice record as the three strings from the response, with no setters.
 */
package cn.lanroren.doc.visit;

/**
 * 一条健康(随访)建议：时间、医护姓名、建议内容
 */
public class AdviceItem {
    private String HFSJ;//回访时间
    private String YHXM;//医护姓名
    private String HFJY;//回访建议

    public AdviceItem(String HFSJ, String YHXM, String HFJY) {
        this.HFSJ = HFSJ;
        this.YHXM = YHXM;
        this.HFJY = HFJY;
    }

    public String getHFSJ() {
        return HFSJ;
    }

    public String getYHXM() {
        return YHXM;
    }

    public String getHFJY() {
        return HFJY;
    }
}
