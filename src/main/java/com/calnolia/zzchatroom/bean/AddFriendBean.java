/*
 * Holds the fields of an add-friend request and serializes them into a zzSscmd XML envelope.
 * Routing fields become root attributes. The request fields go into a JSON object inside a d0
 * element, wrapped in CDATA markers.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class AddFriendBean {

	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	private String fuid;
	private String devicetype;
	private String pageid;
	private String act;
	/**
	 * Sent under the JSON key "checkuid", not "userid".
	 */
	private String userid;
	private String groupsid;

	/**
	 * Reads every value from the entity argument, not from this instance, so a caller may pass
	 * another bean. Returns "" if any step throws.
	 */
	public String writeAddFriendXml(AddFriendBean entity) {

		String result = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startDocument("utf-8", null);

			serializer.startTag(null, "zzSscmd");

			serializer.attribute(null, "type", entity.getType());
			serializer.attribute(null, "version", entity.getVersion());
			serializer.attribute(null, "signCurrent", entity.getSignCurrent());
			serializer.attribute(null, "signParent", entity.getSignParent());
			serializer.attribute(null, "markCurrent", entity.getMarkCurrent());

			JSONObject ob = new JSONObject();

			ob.put("pageid", entity.getPageid());
			ob.put("fuid", entity.getFuid());
			ob.put("act", entity.getAct());
			ob.put("devicetype", entity.getDevicetype());
			ob.put("checkuid", entity.getUserid());
			ob.put("groupsid", entity.getGroupsid());

			serializer.startTag(null, "d0");
			// The CDATA markers are written as plain text, so the serializer escapes their angle
			// brackets; the replacements below turn &lt; and &gt; back so the markers appear
			// literally.
			serializer.text("<![CDATA[" + ob.toString() + "]]>");
			serializer.endTag(null, "d0");

			serializer.endTag(null, "zzSscmd");

			serializer.endDocument();
			// Every single quote in the output becomes a double quote, and the "\/" that org.json
			// writes for each slash in a string becomes "/"; for example a JSON value a/b is
			// serialized as a\/b and restored to a/b.
			result = writer.toString().replace("'", "\"")
					.replace("&lt;", "<").replace("&gt;", ">")
					.replace("\\/", "/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}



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

	public String getFuid() {
		return fuid;
	}

	public void setFuid(String fuid) {
		this.fuid = fuid;
	}

	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}

	public String getPageid() {
		return pageid;
	}

	public void setPageid(String pageid) {
		this.pageid = pageid;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getGroupsid() {
		return groupsid;
	}

	public void setGroupsid(String groupsid) {
		this.groupsid = groupsid;
	}

	
}
