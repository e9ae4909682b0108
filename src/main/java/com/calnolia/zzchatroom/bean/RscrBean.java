/*
 * Turns a JSON array of parent nodes, each with a cid and a child array, into RscrBean records.
 * praser flattens every child into one bean that also carries its parent's cid, while praserRscr
 * groups the child beans into a map keyed by parent cid. Both parse the outer array with fastjson,
 * then re-read each element through org.json from its string form.
 */
package com.calnolia.zzchatroom.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 类描述    资源包 模型
 */
@Table(name = "RscrBean")
public class RscrBean {
    /**
     * id : 2
     * Cid : CMT000001
     * child : 二级节点原信息
     */
    private Integer id;
    /**
     * Cid holds the parent's cid; childCid, childName and parentsid come from one child entry.
     */
    private String Cid;
    private String childName;
    private String childCid;
    private String parentsid;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCid() {
        return Cid;
    }

    public void setCid(String cid) {
        Cid = cid;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getChildCid() {
        return childCid;
    }

    public void setChildCid(String childCid) {
        this.childCid = childCid;
    }

    public String getParentsid() {
        return parentsid;
    }

    public void setParentsid(String parentsid) {
        this.parentsid = parentsid;
    }


    /**
     * Example: one parent with cid A and a child array of two entries gives two beans, both with
     * Cid A and each with its own childCid, childName and parentsid. A parent with an empty child
     * array adds nothing. On an error, such as a missing key, which org.json getters reject with
     * an exception, the beans added so far are returned.
     */
    public static ArrayList<RscrBean> praser(String json) {
        ArrayList<RscrBean> Rscrs = new ArrayList<RscrBean>();
        try {
            org.json.JSONArray js;

            JSONArray jsarr = JSON.parseArray(json);
            for (int i = 0; i < jsarr.size(); i++) {
                // 获得jsonarray子节点
                JSONObject js1 = new JSONObject(jsarr.get(i).toString());
                js = js1.getJSONArray("child");

                for (int j = 0; j < js.length(); j++) {
                    RscrBean repage = new RscrBean();

                    repage.setCid(js1.getString("cid"));

                    JSONObject innerObj = js.getJSONObject(j);
                    repage.setChildCid(innerObj.getString("cid"));
                    repage.setChildName(innerObj.getString("name"));
                    repage.setParentsid(innerObj.getString("parentsid"));
                    Rscrs.add(repage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Rscrs;
    }

    /**
     * Child beans here leave Cid null, since the parent cid is the map key. A repeated parent cid
     * replaces the earlier group.
     */
    public static HashMap<String, ArrayList<RscrBean>> praserRscr(String json) {
        HashMap<String, ArrayList<RscrBean>> rsmap = new HashMap<>();
        try {
            org.json.JSONArray js;

            JSONArray jsarr = JSON.parseArray(json);
            for (int i = 0; i < jsarr.size(); i++) {
                ArrayList<RscrBean> Rscrs = new ArrayList<RscrBean>();
                // 获得jsonarray子节点
                JSONObject js1 = new JSONObject(jsarr.get(i).toString());
                String key = js1.getString("cid");
                js = js1.getJSONArray("child");

                for (int j = 0; j < js.length(); j++) {
                    RscrBean repage = new RscrBean();

                    JSONObject innerObj = js.getJSONObject(j);
                    repage.setChildCid(innerObj.getString("cid"));
                    repage.setChildName(innerObj.getString("name"));
                    repage.setParentsid(innerObj.getString("parentsid"));
                    Rscrs.add(repage);
                }
                // The group is stored only after all its children parse, so a parent that fails
                // midway is absent from the returned map, along with every parent after it.
                rsmap.put(key,Rscrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rsmap;
    }
}
