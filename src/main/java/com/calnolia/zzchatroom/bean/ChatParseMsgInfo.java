/*
 * Plain holder of twenty-two String values under short field names, each private and reached only
 * through its getter and setter. It has no annotations and no constructor of its own, and unlike
 * the other beans alongside it, it does not implement Serializable, so writing it through an
 * ObjectOutputStream throws NotSerializableException. Every field starts null and each setter
 * stores its argument unchanged.
 */
package com.calnolia.zzchatroom.bean;

public class ChatParseMsgInfo{
    /**
     * 房间名称
     */
    private String cl;
    /**
     * 版本号
     */
    private String cv;
    /**
     * 当前在线人数
     */
    private String coc;
    /**
     * Like every field here, a String with no format enforced, so numeric or flag values must be
     * parsed or compared with equals by the caller.
     */
    private String cqv;
    private String ct;
    private String ul;
    private String crms;
    private String ic;
    private String fg;
    private String goc;
    /**
     * 0-未登录的游客；1-系统注册用户
     */
    private String gv;
    private String gu;
    /**
     * 发消息者所在手机操作系统类型
     */
    private String os;
    /**
     * 发消息者手机版本
     */
    private String ov;
    private String taqms;
    /**
     * 61855等
     */
    private String fm;
    private String tmsid;
    private String ii;
    /**
     * 0-管理  1-用户
     */
    private String civml;
    private String prms;
    private String pcs;
    /**
     * fs is declared last, but its accessors sit between getGu/setGu and getOs, so look them up by
     * name rather than by position.
     */
    private String fs;
    public String getCl() {
        return cl;
    }
    public void setCl(String cl) {
        this.cl = cl;
    }
    public String getCv() {
        return cv;
    }
    public void setCv(String cv) {
        this.cv = cv;
    }
    public String getCoc() {
        return coc;
    }
    public void setCoc(String coc) {
        this.coc = coc;
    }
    public String getCqv() {
        return cqv;
    }
    public void setCqv(String cqv) {
        this.cqv = cqv;
    }
    public String getCt() {
        return ct;
    }
    public void setCt(String ct) {
        this.ct = ct;
    }
    public String getUl() {
        return ul;
    }
    public void setUl(String ul) {
        this.ul = ul;
    }
    public String getCrms() {
        return crms;
    }
    public void setCrms(String crms) {
        this.crms = crms;
    }
    public String getIc() {
        return ic;
    }
    public void setIc(String ic) {
        this.ic = ic;
    }
    public String getFg() {
        return fg;
    }
    public void setFg(String fg) {
        this.fg = fg;
    }
    public String getGoc() {
        return goc;
    }
    public void setGoc(String goc) {
        this.goc = goc;
    }
    /**
     * Returns the raw text; test it with equals against the expected string, which also yields
     * false for null.
     */
    public String getGv() {
        return gv;
    }
    public void setGv(String gv) {
        this.gv = gv;
    }
    public String getGu() {
        return gu;
    }
    public void setGu(String gu) {
        this.gu = gu;
    }
    public String getFs() {
        return fs;
    }
    public void setFs(String fs) {
        this.fs = fs;
    }
    public String getOs() {
        return os;
    }
    public void setOs(String os) {
        this.os = os;
    }
    public String getOv() {
        return ov;
    }
    public void setOv(String ov) {
        this.ov = ov;
    }
    public String getTaqms() {
        return taqms;
    }
    public void setTaqms(String taqms) {
        this.taqms = taqms;
    }
    public String getFm() {
        return fm;
    }
    public void setFm(String fm) {
        this.fm = fm;
    }
    public String getTmsid() {
        return tmsid;
    }
    public void setTmsid(String tmsid) {
        this.tmsid = tmsid;
    }
    public String getIi() {
        return ii;
    }
    public void setIi(String ii) {
        this.ii = ii;
    }
    public String getCivml() {
        return civml;
    }
    public void setCivml(String civml) {
        this.civml = civml;
    }
    public String getPrms() {
        return prms;
    }
    public void setPrms(String prms) {
        this.prms = prms;
    }
    public String getPcs() {
        return pcs;
    }
    /**
     * Stores the reference unchanged; passing null clears the value.
     */
    public void setPcs(String pcs) {
        this.pcs = pcs;

    }

}
