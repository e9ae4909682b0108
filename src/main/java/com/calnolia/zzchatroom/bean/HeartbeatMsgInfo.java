/*
 * Holds the values of one heartbeat command and turns them, through the static writeXmlStr, into
 * an XML string: a zzSscmd root whose five attributes come from the header fields, wrapping a d0
 * element whose text is a JSON object built from the other fields inside a literal CDATA block.
 * Callers fill an instance through its setters, then pass it to writeXmlStr. Most optional fields
 * start as the empty string and stay out of the JSON while empty or null. The cumMap list is
 * static, so every instance reads and replaces the same list, and it is added to the JSON only
 * under the isfirstload condition.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class HeartbeatMsgInfo {
    private String type;
    private String version;
    private String signCurrent;
    private String signParent;
    private String markCurrent;
    private String act;
    private String fuid;
    private String pageid;
    private String devicetype;
    /**
     * Fields from isfirstload to fs start as the empty string rather than null, so each optional
     * key stays out of the JSON until a setter gives it text.
     */
    private String isfirstload = "";
    private String isfirst = "";
    private String cl = "";
    private String ct = "";
    private String coc = "";
    private String cv = "";
    private String cqv = "";
    private String ul = "";
    private String cg = "";
    private String qi = "";
    private String ih = "";
    private String fg = "";
    private String gv = "";
    private String goc = "";
    private String gu = "";
    private String gs = "";
    private String os = "";
    private String ov = "";
    private String tqg = "";
    private String ic = "";
    private String fs = "";
    /**
     * These fields start as null; writeXmlStr skips each of them while null or empty, except iimc,
     * which it always puts into the JSON.
     */
    private String checkeduid;
    private String privateguid;
    private String parivatemsgmaxid;
    private String igpcs;
    private String iimc;
    private String privateMaxSid;
    /**
     * Static, so one list is shared by all instances; writeXmlStr reads it directly rather than
     * through the instance it is given.
     */
    private static ArrayList<HashMap<String, String>> cumMap = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSignCurrent() {
        return signCurrent;
    }

    public void setSignCurrent(String signCurrent) {
        this.signCurrent = signCurrent;
    }

    public String getSignParent() {
        return signParent;
    }

    public void setSignParent(String signParent) {
        this.signParent = signParent;
    }

    public String getMarkCurrent() {
        return markCurrent;
    }

    public void setMarkCurrent(String markCurrent) {
        this.markCurrent = markCurrent;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getPageid() {
        return pageid;
    }

    public void setPageid(String pageid) {
        this.pageid = pageid;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public String getIsfirstload() {
        return isfirstload;
    }

    public void setIsfirstload(String isfirstload) {
        this.isfirstload = isfirstload;
    }

    public String getIsfirst() {
        return isfirst;
    }

    public void setIsfirst(String isfirst) {
        this.isfirst = isfirst;
    }

    public String getCl() {
        return cl;
    }

    public void setCl(String cl) {
        this.cl = cl;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public String getCoc() {
        return coc;
    }

    public void setCoc(String coc) {
        this.coc = coc;
    }

    public String getCv() {
        return cv;
    }

    public void setCv(String cv) {
        this.cv = cv;
    }

    public String getCqv() {
        return cqv;
    }

    public void setCqv(String cqv) {
        this.cqv = cqv;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getCg() {
        return cg;
    }

    public void setCg(String cg) {
        this.cg = cg;
    }

    public String getQi() {
        return qi;
    }

    public void setQi(String qi) {
        this.qi = qi;
    }

    public String getIh() {
        return ih;
    }

    public void setIh(String ih) {
        this.ih = ih;
    }

    public String getFg() {
        return fg;
    }

    public void setFg(String fg) {
        this.fg = fg;
    }

    public String getGv() {
        return gv;
    }

    public void setGv(String gv) {
        this.gv = gv;
    }

    public String getGoc() {
        return goc;
    }

    public void setGoc(String goc) {
        this.goc = goc;
    }

    public String getGu() {
        return gu;
    }

    public void setGu(String gu) {
        this.gu = gu;
    }

    public String getGs() {
        return gs;
    }

    public void setGs(String gs) {
        this.gs = gs;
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

    public String getTqg() {
        return tqg;
    }

    public void setTqg(String tqg) {
        this.tqg = tqg;
    }

    public String getIc() {
        return ic;
    }

    public void setIc(String ic) {
        this.ic = ic;
    }

    public String getFs() {
        return fs;
    }

    public void setFs(String fs) {
        this.fs = fs;
    }

    public String getCheckeduid() {
        return checkeduid;
    }

    public void setCheckeduid(String checkeduid) {
        this.checkeduid = checkeduid;
    }

    public String getPrivateguid() {
        return privateguid;
    }

    public void setPrivateguid(String privateguid) {
        this.privateguid = privateguid;
    }

    public String getParivatemsgmaxid() {
        return parivatemsgmaxid;
    }

    public void setParivatemsgmaxid(String parivatemsgmaxid) {
        this.parivatemsgmaxid = parivatemsgmaxid;
    }

    /**
     * Returns the class-wide list itself, so changes the caller makes to it show up in the next
     * serialization of any instance.
     */
    public ArrayList<HashMap<String, String>> getCumMap() {
        return cumMap;
    }

    /**
     * Replaces the class-wide list for every instance, not only this one; a null list makes
     * writeXmlStr leave out the cum key, since it checks for null before using it.
     */
    public void setCumMap(ArrayList<HashMap<String, String>> cumMap) {
        HeartbeatMsgInfo.cumMap = cumMap;
    }

    /**
     * Builds the whole document in memory through a StringWriter; on any exception it prints the
     * stack trace and returns the empty string, because newXmlStr is only reassigned after
     * endDocument has run.
     */
    public static String writeXmlStr(HeartbeatMsgInfo chb) {
        String newXmlStr = "";
        XmlSerializer serializer = Xml.newSerializer(); // by android.util.Xml
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);

            // Write <?xml declaration with encoding (if encoding not null)
            // and standalone flag (if standalone not null)
            serializer.startDocument("utf-8", null);
            // <zzSscmd>
            serializer.startTag(null, "zzSscmd");

            // Header fields go out as zzSscmd attributes in this fixed order, and unlike most JSON
            // keys below they are written with no null or empty check.
            serializer.attribute(null, "type", chb.getType());
            serializer.attribute(null, "version", chb.getVersion());
            serializer.attribute(null, "signCurrent", chb.getSignCurrent());
            serializer.attribute(null, "signParent", chb.getSignParent());
            serializer.attribute(null, "markCurrent", chb.getMarkCurrent());
            // <d0>
            JSONObject o = new JSONObject();
            // act, fuid, pageid and devicetype are put unconditionally, so their keys are added
            // even when the fields were never set.
            o.put("act", chb.getAct());
            o.put("fuid", chb.getFuid());
            o.put("pageid", chb.getPageid());
            o.put("devicetype", chb.getDevicetype());
            // Each optional key is put only when its value is neither null nor the empty string,
            // which is the state every such field starts in.
            if (chb.getIsfirst() != null && !chb.getIsfirst().equals("")) {
                o.put("isfirst", chb.getIsfirst());
            }
            if (chb.getIsfirstload() != null && !chb.getIsfirstload().equals("")) {
                o.put("isfirstload", chb.getIsfirstload());
                // cum is added only when isfirstload holds something other than "1" and the shared
                // list has entries; for example isfirstload "0" with a list holding one map of k
                // to v puts the JSON array text [{"k":"v"}] as a string value under cum.
                if (!chb.getIsfirstload().equals("1") && cumMap != null && cumMap.size() > 0) {
                    o.put("cum", JSON.toJSON(cumMap).toString());
                }
            }
            if (chb.getCl() != null && !chb.getCl().equals("")) {
                o.put("cl", chb.getCl());
            }
            if (chb.getCt() != null && !chb.getCt().equals("")) {
                o.put("ct", chb.getCt());
            }
            if (chb.getCoc() != null && !chb.getCoc().equals("")) {
                o.put("coc", chb.getCoc());
            }
            // cv and cqv skip the empty check, so with their empty-string defaults they are still
            // sent as empty values.
            o.put("cv", chb.getCv());
            o.put("cqv", chb.getCqv());
            if (chb.getUl() != null && !chb.getUl().equals("")) {
                o.put("ul", chb.getUl());
            }
            if (chb.getCg() != null && !chb.getCg().equals("")) {
                o.put("cg", chb.getCg());
            }
            if (chb.getQi() != null && !chb.getQi().equals("")) {
                o.put("qi", chb.getQi());
            }
            if (chb.getIh() != null && !chb.getIh().equals("")) {
                o.put("ih", chb.getIh());
            }
            if (chb.getFg() != null && !chb.getFg().equals("")) {
                o.put("fg", chb.getFg());
            }
            // gv is likewise put without a check, unlike the optional keys around it.
            o.put("gv", chb.getGv());
            if (chb.getGoc() != null && !chb.getGoc().equals("")) {
                o.put("goc", chb.getGoc());
            }
            if (chb.getGu() != null && !chb.getGu().equals("")) {
                o.put("gu", chb.getGu());
            }
            if (chb.getGs() != null && !chb.getGs().equals("")) {
                o.put("gs", chb.getGs());
            }
            if (chb.getOs() != null && !chb.getOs().equals("")) {
                o.put("os", chb.getOs());
            }
            if (chb.getOv() != null && !chb.getOv().equals("")) {
                o.put("ov", chb.getOv());
            }
            if (chb.getTqg() != null && !chb.getTqg().equals("")) {
                o.put("tqg", chb.getTqg());
            }
            if (chb.getIc() != null && !chb.getIc().equals("")) {
                o.put("ic", chb.getIc());
            }
            if (chb.getFs() != null && !chb.getFs().equals("")) {
                o.put("fs", chb.getFs());
            }
            if (chb.getCheckeduid() != null && !chb.getCheckeduid().equals("")) {
                o.put("checkeduid", chb.getCheckeduid());
            }
            if (chb.getPrivateguid() != null && !chb.getPrivateguid().equals("")) {
                o.put("privateguid", chb.getPrivateguid());
            }
            if (chb.getParivatemsgmaxid() != null && !chb.getParivatemsgmaxid().equals("")) {
                o.put("parivatemsgmaxid", chb.getParivatemsgmaxid());
            }
            // privateMaxSid is sent under the key mcs, so the JSON key does not match the field or
            // getter name.
            if (chb.getPrivateMaxSid() != null && !chb.getPrivateMaxSid().equals("")) {
                o.put("mcs", chb.getPrivateMaxSid());
            }
            if (chb.getIgpcs() != null && !chb.getIgpcs().equals("")) {
                o.put("igpcs", chb.getIgpcs());
            }
            // iimc is always put, whatever its value, and is the last key added before the JSON is
            // wrapped.
            o.put("iimc", chb.getIimc());
            // The d0 element holds nothing but the CDATA-wrapped JSON text.
            serializer.startTag(null, "d0");
            // The CDATA markers are passed as text, so the serializer escapes them to &lt; and
            // &gt;; the replacements below turn those back into a literal CDATA block.
            serializer.text("<![CDATA["+o.toString()+"]]>");// 转义符号加上<![CDATA[]]>
            serializer.endTag(null, "d0");
            // </d0>

            serializer.endTag(null, "zzSscmd");
            // </zzSscmd>

            serializer.endDocument();

            // Every apostrophe in the output becomes a double quote, including any inside
            // attribute values or JSON values.
            newXmlStr = writer.toString().replace("'", "\"");
            // Unescapes every &lt; and &gt;, not only the CDATA markers, so escaped angle brackets
            // in field values come out raw as well.
            newXmlStr = newXmlStr.replace("&lt;", "<");
            newXmlStr = newXmlStr.replace("&gt;", ">");
        } catch (Exception e) {
            // Errors are only printed here; the method still returns normally, with the empty
            // string it started with.
            e.printStackTrace();
        }
        return newXmlStr;
    }

    public String getIgpcs() {
        return igpcs;
    }

    public void setIgpcs(String igpcs) {
        this.igpcs = igpcs;
    }

    public String getPrivateMaxSid() {
        return privateMaxSid;
    }

    public void setPrivateMaxSid(String privateMaxSid) {
        this.privateMaxSid = privateMaxSid;
    }

    public String getIimc() {
        return iimc;
    }

    public void setIimc(String iimc) {
        this.iimc = iimc;
    }
}
