/*
 * Runs chat text, error pushes and the login password through the app's own helpers and checks
 * what comes out. The helpers covered are StrDecodeAndEncod entity escaping, the path from
 * ZZChatMessageBean.writeXmlStr back through ZZChatMsgRespon.parseXml, StringUtil.friendlyTime
 * labels, ChatMsgErrorInfo parsing, and AES with hex encoding. The tests share only the TRICKY
 * constant, and each builds its other inputs itself. The Robolectric runner provides the Android
 * classes these helpers call.
 */
package com.calnolia.zzchatroom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calnolia.zzchatroom.bean.ChatMsgErrorInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBean;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.encrypt.AES;

import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The conversions that chat text, error pushes and the login password go through (Robolectric for android.util.Xml). */
@RunWith(RobolectricTestRunner.class)
public class ConversionRulesTest {
    /**
     * Mixes raw markup characters, both quote kinds and already-escaped entities, so escaping or
     * unescaping one level too many or too few changes the string.
     */
    private static final String TRICKY = "Tom & \"Jerry\" <b>&lt;i&gt; 5&amp;6 it's&nbsp;&#39;";

    @Test
    public void entityEscapingAddsAndRemovesExactlyOneLevel() {
        String once = StrDecodeAndEncod.encode(TRICKY);
        // After one encode, no <, >, double quote or apostrophe may remain. (?s) lets the dot
        // match across line breaks, and the encoded string itself serves as the failure message.
        assertFalse(once, once.matches("(?s).*[<>\"'].*"));
        assertEquals(TRICKY, StrDecodeAndEncod.decode(once));
        // Encoding twice is undone by a single decodeTwo, so decodeTwo removes two levels in one
        // call.
        assertEquals(TRICKY, StrDecodeAndEncod.decodeTwo(StrDecodeAndEncod.encode(once)));
        assertEquals(TRICKY, StrDecodeAndEncod.decode(StrDecodeAndEncod.encodeAmp(TRICKY)));
        // Here &apos; becomes an apostrophe and &nbsp; a plain space, while &amp;lt; unescapes
        // only one level, to &lt;.
        assertEquals("' <&lt;", StrDecodeAndEncod.decode("&apos;&nbsp;&lt;&amp;lt;"));
        // The concatenation must be empty, so each of the three calls turns null into an empty
        // string rather than "null".
        assertEquals("", StrDecodeAndEncod.encode(null) + StrDecodeAndEncod.decode(null) + StrDecodeAndEncod.encodeAmp(null));
    }

    /**
     * Typed text → ZZChatMessageBean.writeXmlStr (as the chat room sends it) → the body an XML reader
     * takes out of it → content_mobile of the message the server hands back → ZZChatMsgRespon.
     */
    @Test
    public void typedTextComesBackThroughWriterAndReader() throws Exception {
        // Each line becomes a txt element followed by br. CRLF and LF each count as one break, and
        // an empty line gives a lone br. < and > are escaped, but an existing &amp; stays as it
        // is.
        assertEquals("<txt>a</txt><br/><txt>b</txt><br/><br/><txt>c&lt;d&gt;&amp;</txt><br/>",
                StringUtil.jointStr("a\r\nb\n\nc<d>&amp;\n"));
        String typed = "Tom & Jerry <b>&lt;\r\nsecond line\n\n\"third\"";
        ZZChatMessageBean sent = new ZZChatMessageBean();
        sent.setText(typed);
        String body = body(ZZChatMessageBean.writeXmlStr(sent));
        JSONObject reply = new JSONObject();
        // Filling all ten other fields with "1" leaves content_mobile as the only field the
        // assertion depends on.
        for (String key : "guid,type,headicon,senderid,sendername,queueid,createdate,receivername,chatroomguid,receiverid".split(",")) {
            reply.put(key, "1");
        }
        reply.put("content_mobile", body);
        ZZChatMsgRespon back = ZZChatMsgRespon.parseXml(reply.toJSONString());
        // The text survives the round trip intact except that CRLF comes back as LF. This includes
        // the blank line, the quotes, the bare & and the already-escaped &lt;.
        assertEquals(typed.replace("\r\n", "\n"), back.getContent_mobile().getText());
    }

    /**
     * Returns the text of the root element, which must be zzChatMessage. nextText throws if that
     * element holds child tags, so the writer has to embed the body as escaped text.
     */
    private static String body(String zzChatMessage) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(zzChatMessage));
        parser.nextTag();
        assertEquals("zzChatMessage", parser.getName());
        return parser.nextText();
    }

    @Test
    public void friendlyTimeLabels() {
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        assertEquals("刚刚", StringUtil.friendlyTime(full.format(c.getTime())));
        c.add(Calendar.MINUTE, -5);
        // Five minutes back may fall before midnight, and then the label is the yesterday form
        // with the time of day.
        boolean sameDay = c.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertEquals(sameDay ? "5分钟前" : "昨天 " + hm.format(c.getTime()), StringUtil.friendlyTime(full.format(c.getTime())));
        // Going forward five minutes returns to the present before stepping back whole days.
        c.add(Calendar.MINUTE, 5);
        c.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("昨天 " + hm.format(c.getTime()), StringUtil.friendlyTime(full.format(c.getTime())));
        c.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("前天 " + hm.format(c.getTime()), StringUtil.friendlyTime(full.format(c.getTime())));
        // Older times show the date with the seconds dropped. Unparseable text comes back
        // unchanged, and null gives an empty string.
        assertEquals("2001-02-03 04:05", StringUtil.friendlyTime("2001-02-03 04:05:06"));
        assertEquals("not a date", StringUtil.friendlyTime("not a date"));
        assertEquals("", StringUtil.friendlyTime(null));
    }

    /** protocol.md 4.4: the unescaped type-4 text; anything else (a JSON reply) gives no state. */
    @Test
    public void errorPushGivesStateAndError() {
        ChatMsgErrorInfo kick = ChatMsgErrorInfo.parseXml("<zzError><state>1</state><error>此账号已在其他设备登录！ &amp; x</error></zzError>");
        assertEquals("1", kick.getState());
        // The escaped &amp; in the error text comes back as a single &.
        assertEquals("此账号已在其他设备登录！ & x", kick.getError());
        ChatMsgErrorInfo json = ChatMsgErrorInfo.parseXml("{\"state\":\"2\",\"error\":\"e\"}");
        // JSON input yields an object whose state and error are null, not an exception. Null input
        // likewise yields an object.
        assertNull(json.getState());
        assertNull(json.getError());
        assertNull(ChatMsgErrorInfo.parseXml(null).getState());
    }

    /** The login password as LoginActivity.login sends it, and back as the server reads it. */
    @Test
    public void loginPasswordRoundTripsThroughAes() {
        // Joins a timestamp, the get32MD5Str digest of the password and one more field with ~
        // separators.
        String plain = "20240102030405~" + EncryptUtil.get32MD5Str("alice123") + "~123456";
        String sent = new String(Hex.encode(new AES().encryptNoPwd(plain.getBytes())));
        assertFalse(sent.contains(EncryptUtil.get32MD5Str("alice123")));
        // Hex uses two characters per byte, so the length must be a multiple of 32 characters,
        // that is, whole 16-byte blocks.
        assertEquals(0, sent.length() % 32);
        // A separate AES instance decrypts, so decryption cannot rely on state left by the one
        // that encrypted.
        assertEquals(plain, new String(new AES().decryptNoPwd(Hex.decode(sent))));
    }
}
