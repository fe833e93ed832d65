/*
 * A plain holder for a customer's profile: IDs, nickname, photo, gender, age, region and a
 * RongCloud IM id. It has only getters and setters, with no checks.
 */
package cn.lanroren.doc.model;

public class Customer {
    private String userId;//用户ID
    private String aid;//AID
    private String nicename;//昵称
    private String photo;//头像
    /**
     * Gender and age default to 0 when never set, and gender's values are not mapped here.
     */
    private int gender;//性别
    private int age;//年龄
    private String rongIMId;//融云Id
    private String qy;//区域

    public int getAge() {
        return age;
    }

    public String getAid() {
        return aid;
    }

    public int getGender() {
        return gender;
    }

    public String getNicename() {
        return nicename;
    }

    public String getPhoto() {
        return photo;
    }

    public String getQy() {
        return qy;
    }

    public String getRongIMId() {
        return rongIMId;
    }

    public String getUserId() {
        return userId;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setNicename(String nicename) {
        this.nicename = nicename;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setQy(String qy) {
        this.qy = qy;
    }

    public void setRongIMId(String rongIMId) {
        this.rongIMId = rongIMId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
