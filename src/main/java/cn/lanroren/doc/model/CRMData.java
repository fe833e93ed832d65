/*
 * A plain holder for one customer's health and profile record. Each field has a getter and a
 * setter and nothing more, with no checks, conversions or derived values. The field names match
 * upper-case abbreviations, and the inline Chinese comments give their meanings; nothing in this
 * class links one field to another.
 */
package cn.lanroren.doc.model;

public class CRMData {
    private double BS13;//餐后血糖
    private double BS2;//空腹血糖
    /**
     * The birth date (CSRQ) and the update time (GXSJ) are kept as raw strings; nothing here
     * parses or checks their format.
     */
    private String CSRQ;//出生日期
    private int DIA;//舒张压
    private int FWXM;//服务项目
    private String GXSJ;//更新时间
    private double HDLC;//高胆固醇
    /**
     * Unset numeric fields read as 0, so a zero reading cannot be told apart from a missing one.
     */
    private int KHBH;//客户编号
    /**
     * Gender is a bare int; no mapping of its values exists in this class.
     */
    private int KHXB;//客户性别
    private String KHXM;//客户姓名
    private double LDLC;//低胆固醇
    private int SYS;//收缩压
    private String TAGS;
    private double TC;//总胆固醇
    private double TG;
    /**
     * The weight field is a String, unlike the other measurements, which are numbers.
     */
    private String TZSJ1;//体重
    private double UA;//尿酸
    private int WAI;//腰围

    public double getBS13() {
        return BS13;
    }

    public double getBS2() {
        return BS2;
    }

    public String getCSRQ() {
        return CSRQ;
    }

    public int getDIA() {
        return DIA;
    }

    public int getFWXM() {
        return FWXM;
    }

    public String getGXSJ() {
        return GXSJ;
    }

    public double getHDLC() {
        return HDLC;
    }

    public int getKHBH() {
        return KHBH;
    }

    public int getKHXB() {
        return KHXB;
    }

    public String getKHXM() {
        return KHXM;
    }

    public double getLDLC() {
        return LDLC;
    }

    public int getSYS() {
        return SYS;
    }

    public String getTAGS() {
        return TAGS;
    }

    public double getTC() {
        return TC;
    }

    public double getTG() {
        return TG;
    }

    public String getTZSJ1() {
        return TZSJ1;
    }

    public double getUA() {
        return UA;
    }

    public int getWAI() {
        return WAI;
    }

    public void setBS13(double BS13) {
        this.BS13 = BS13;
    }

    public void setBS2(double BS2) {
        this.BS2 = BS2;
    }

    public void setCSRQ(String CSRQ) {
        this.CSRQ = CSRQ;
    }

    public void setDIA(int DIA) {
        this.DIA = DIA;
    }

    public void setFWXM(int FWXM) {
        this.FWXM = FWXM;
    }

    public void setGXSJ(String GXSJ) {
        this.GXSJ = GXSJ;
    }

    public void setHDLC(double HDLC) {
        this.HDLC = HDLC;
    }

    public void setKHBH(int KHBH) {
        this.KHBH = KHBH;
    }

    public void setKHXB(int KHXB) {
        this.KHXB = KHXB;
    }

    public void setKHXM(String KHXM) {
        this.KHXM = KHXM;
    }

    public void setLDLC(double LDLC) {
        this.LDLC = LDLC;
    }

    public void setSYS(int SYS) {
        this.SYS = SYS;
    }

    public void setTAGS(String TAGS) {
        this.TAGS = TAGS;
    }

    public void setTC(double TC) {
        this.TC = TC;
    }

    public void setTG(double TG) {
        this.TG = TG;
    }

    public void setTZSJ1(String TZSJ1) {
        this.TZSJ1 = TZSJ1;
    }

    public void setUA(double UA) {
        this.UA = UA;
    }

    public void setWAI(int WAI) {
        this.WAI = WAI;
    }
}
