/*
 * Turns an XML stream from the server into one message object: root-level counts and interval
 * settings as raw strings, categories with their chatrooms, chat messages and users. parseXml
 * reads the full push document, while parseMoreXml reads a document whose root directly holds
 * message nodes and fills only the message list. Both get their parser from createReader and close
 * the stream they are given. Both also return an object even when parsing fails, with unset fields
 * left at their defaults.
 */
package com.calnolia.zzchatroom.bean;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 服务器全局推送消息
 */
public class ResponPublicMsg implements Serializable {
    private static final long serialVersionUID = -780820723226505053L;

    /**
     * Holds the root "count" attribute as raw text. Like the other string fields it stays null
     * when the attribute is absent, and it is not checked as a number.
     */
    private String count;

    private String usercount;
    private String serverIntervel; // 服务器接收消息发送的时间间隔
    private String outServerIntervel; // 客户端向服务器发服务其它消息的时间间隔
    private String statusIntervel;  // 轮询信息的时间间隔

    /**
     * These lists start empty, so a caller gets an empty list rather than null when the document
     * has no matching elements. The parse methods swap in a new list only when at least one node
     * was found.
     */
    private ArrayList<ResponCategoryMsg> categoryMsgs  = new ArrayList<ResponCategoryMsg>();
    private ArrayList<TopicInfoContent> chatroomMsgs = new ArrayList<TopicInfoContent>();
    private ArrayList<UserInfo> userMsgs = new ArrayList<UserInfo>();

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getUsercount() {
        return usercount;
    }

    public void setUsercount(String usercount) {
        this.usercount = usercount;
    }

    public String getServerIntervel() {
        return serverIntervel;
    }

    public void setServerIntervel(String serverIntervel) {
        this.serverIntervel = serverIntervel;
    }

    public String getOutServerIntervel() {
        return outServerIntervel;
    }

    public void setOutServerIntervel(String outServerIntervel) {
        this.outServerIntervel = outServerIntervel;
    }

    public String getStatusIntervel() {
        return statusIntervel;
    }

    public void setStatusIntervel(String statusIntervel) {
        this.statusIntervel = statusIntervel;
    }

    public ArrayList<ResponCategoryMsg> getCategoryMsgs() {
        return categoryMsgs;
    }

    public void setCategoryMsgs(ArrayList<ResponCategoryMsg> categoryMsgs) {
        this.categoryMsgs = categoryMsgs;
    }

    public ArrayList<TopicInfoContent> getChatroomMsgs() {
        return chatroomMsgs;
    }

    public void setChatroomMsgs(ArrayList<TopicInfoContent> chatroomMsgs) {
        this.chatroomMsgs = chatroomMsgs;
    }

    public ArrayList<UserInfo> getUserMsgs() {
        return userMsgs;
    }

    public void setUserMsgs(ArrayList<UserInfo> userMsgs) {
        this.userMsgs = userMsgs;
    }

    // 禁止解析外部实体，防止 XXE
    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser rejects a feature, the stack trace is printed and the reader is still
            // returned with whichever features were applied.
            e.printStackTrace();
        }
        return reader;
    }

    /**
     * Reads the whole push document. It maps root attributes, then each category with its
     * chatrooms, then messages and users from the first matching branch under chatroomuserstate.
     */
    public static ResponPublicMsg parseXml(InputStream is) {
        Element mRoot;
        SAXReader reader;
        Element category;
        Element chatroom;
        List<Element> categorys ;
        Document doc;
        ResponPublicMsg mMessage = new ResponPublicMsg();

        try {
            reader = createReader();
            // read parses the entire stream before any field is set. A malformed document
            // therefore jumps to the catch and returns an object with null strings and empty
            // lists.
            doc = reader.read(is);
            mRoot = doc.getRootElement();

            mMessage.setCount(mRoot.attributeValue("count"));
            mMessage.setUsercount(mRoot.attributeValue("usercount"));
            mMessage.setServerIntervel(mRoot.attributeValue("server_intervel"));
            mMessage.setOutServerIntervel(mRoot.attributeValue("out_server_intervel"));
            mMessage.setStatusIntervel(mRoot.attributeValue("status_intervel"));

            // The relative path selects only direct child category elements of the root, not
            // deeper ones.
            categorys = mRoot.selectNodes("category");
            if(categorys != null && categorys.size() > 0)
            {
                ArrayList<ResponCategoryMsg> categoryMsgs = new ArrayList<ResponCategoryMsg>();

                for(Iterator it = categorys.iterator(); it.hasNext();) {
                    category = (Element) it.next();
                    ResponCategoryMsg categoryMsg = new ResponCategoryMsg();
                    categoryMsg.setName(category.attributeValue("name"));
                    categoryMsg.setGuid(category.attributeValue("guid"));
                    categoryMsg.setType(category.attributeValue("type"));
                    categoryMsg.setCreatedate(category.attributeValue("createdate"));

                    ArrayList<ChatroomInfo> chatroomInfos = new ArrayList<ChatroomInfo>();
                    // There is no null or size check here because the result is used directly. A
                    // category without chatroom children gets an empty chatroomInfos list.
                    List<Element> chatrooms = category.selectNodes("chatroom");
                    for(Iterator itchatroom = chatrooms.iterator(); itchatroom.hasNext();) {
                        chatroom = (Element) itchatroom.next();
                        ChatroomInfo info = new ChatroomInfo();
                        info.setName(chatroom.attributeValue("name"));
                        info.setRoomid(chatroom.attributeValue("roomid"));
                        info.setGuid(chatroom.attributeValue("guid"));

                        info.setCount(chatroom.attributeValue("count"));
                        info.setMaxcount(chatroom.attributeValue("maxcount"));

                        info.setAddress(chatroom.attributeValue("address"));
                        info.setOrderSid(chatroom.attributeValue("order_sid"));
                        info.setAdminGroupSid(chatroom.attributeValue("admin_group_sid"));
                        info.setLastoperatordate(chatroom.attributeValue("lastoperatordate"));
                        info.setClosed(chatroom.attributeValue("closed"));

                        chatroomInfos.add(info);
                    }

                    categoryMsg.setChatroomInfos(chatroomInfos);
                    categoryMsgs.add(categoryMsg);
                }
                mMessage.setCategoryMsgs(categoryMsgs);
            }


            // Only the first chatroomuserstate child is used; any later ones are ignored.
            Node chatroomuserstate = mRoot.selectSingleNode("chatroomuserstate");
            Node msglist = null; // 只取第一个结点
            Node userlist = null;
            if(chatroomuserstate != null)
            {
                // pub is checked before pro, so when both exist only pub is read. The "//" step
                // matches msglist or userlist at any depth below that branch and takes the first
                // in document order. For example, pub/x/msglist is found, and a pro branch beside
                // it is ignored.
                if(chatroomuserstate.selectSingleNode("pub") != null)
                {
                    msglist = chatroomuserstate.selectSingleNode("pub//msglist");
                    userlist = chatroomuserstate.selectSingleNode("pub//userlist");
                }
                else if(chatroomuserstate.selectSingleNode("pro") != null)
                {
                    msglist = chatroomuserstate.selectSingleNode("pro//msglist");
                    userlist = chatroomuserstate.selectSingleNode("pro//userlist");
                }
            }

            if (msglist != null) {

                // Messages are read only from the msgs child of msglist. Node elements placed
                // directly under msglist are not picked up.
                Node msgs = msglist.selectSingleNode("msgs");

                if(msgs != null) {
                    List<Element> nodes = msgs.selectNodes("node");

                    if (nodes != null && nodes.size() > 0) {
                        ArrayList<TopicInfoContent> chatroomMsgs = new ArrayList<TopicInfoContent>();

                        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
                            Element node = (Element) it.next();

                            TopicInfoContent getMessageInfo = new TopicInfoContent();
                            getMessageInfo.setGuid(node.attributeValue("guid"));

                            getMessageInfo.setQueueid(node.attributeValue("queueid"));
                            getMessageInfo.setSenderid(node.attributeValue("senderid"));
                            getMessageInfo.setReceiverid(node.attributeValue("receiverid"));
                            getMessageInfo.setReceivername(node.attributeValue("receivername"));
                            getMessageInfo.setChatroomguid(node.attributeValue("chatroomguid"));

                            getMessageInfo.setHeadicon(node.attributeValue("headicon"));
                            getMessageInfo.setSendername(node.attributeValue("sendername"));
                            getMessageInfo.setType(node.attributeValue("type"));
                            getMessageInfo.setCreatedate(node.attributeValue("createdate"));

                            getMessageInfo.setContent_mobile(node.attributeValue("content_mobile"));
                            // The element's text content becomes the message text, alongside the
                            // attribute-based fields.
                            getMessageInfo.setText(node.getText());

                            chatroomMsgs.add(getMessageInfo);
                        }
                        mMessage.setChatroomMsgs(chatroomMsgs);
                    }
                }
            }

            if(userlist != null) {
                // Unlike messages, user nodes sit directly under userlist with no msgs wrapper.
                List<Element> nodes = userlist.selectNodes("node");

                if (nodes != null && nodes.size() > 0) {
                    ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();

                    for (Iterator it = nodes.iterator(); it.hasNext(); ) {
                        Element node = (Element) it.next();

                        UserInfo userInfo = new UserInfo();
                        userInfo.setUid(node.attributeValue("uid"));
                        userInfo.setUsername(node.attributeValue("username"));
                        userInfo.setUsertype(node.attributeValue("usertype"));

                        userInfo.setType(node.attributeValue("type"));
                        userInfo.setHeadicon(node.attributeValue("headicon"));
                        userInfo.setState(node.attributeValue("state"));

                        userInfo.setSys_score(node.attributeValue("sys_score"));
                        userInfo.setMerits_score(node.attributeValue("merits_score"));
                        userInfo.setProfessional_score(node.attributeValue("professional_score"));
                        userInfo.setZz_score(node.attributeValue("zz_score"));
                        userInfo.setIsonline(node.attributeValue("isonline"));

                        userInfos.add(userInfo);
                    }
                    mMessage.setUserMsgs(userInfos);
                }
            }
        } catch (DocumentException e) {
            // Only the stack trace is printed. The caller cannot tell a failed parse from an empty
            // document except by the null fields.
            e.printStackTrace();
        }finally{
            try {
                // The stream is closed on every path, so the caller must not reuse it afterwards.
                // A failure to close is only printed.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mMessage;
    }


    /**
     * Parses a document whose root directly contains node elements. Only the message list is
     * filled; counts, intervals, categories and users stay at their defaults.
     */
    public static ResponPublicMsg parseMoreXml(InputStream is) {
        Element mRoot;
        SAXReader reader;
        ResponPublicMsg mMessage = new ResponPublicMsg();

        try {
            reader = createReader();
            Document doc = reader.read(is);
            mRoot = doc.getRootElement();

            if(mRoot != null) {
                // The attribute-to-field mapping matches the message loop in parseXml. A new
                // message attribute must be added in both places to be read by both paths.
                List<Element> nodes = mRoot.selectNodes("node");

                if (nodes != null && nodes.size() > 0) {
                    ArrayList<TopicInfoContent> chatroomMsgs = new ArrayList<TopicInfoContent>();

                    for (Iterator it = nodes.iterator(); it.hasNext(); ) {
                        Element node = (Element) it.next();

                        TopicInfoContent getMessageInfo = new TopicInfoContent();
                        getMessageInfo.setGuid(node.attributeValue("guid"));

                        getMessageInfo.setQueueid(node.attributeValue("queueid"));
                        getMessageInfo.setSenderid(node.attributeValue("senderid"));
                        getMessageInfo.setReceiverid(node.attributeValue("receiverid"));
                        getMessageInfo.setReceivername(node.attributeValue("receivername"));
                        getMessageInfo.setChatroomguid(node.attributeValue("chatroomguid"));

                        getMessageInfo.setHeadicon(node.attributeValue("headicon"));
                        getMessageInfo.setSendername(node.attributeValue("sendername"));
                        getMessageInfo.setType(node.attributeValue("type"));
                        getMessageInfo.setCreatedate(node.attributeValue("createdate"));

                        getMessageInfo.setContent_mobile(node.attributeValue("content_mobile"));
                        getMessageInfo.setText(node.getText());

                        chatroomMsgs.add(getMessageInfo);
                    }
                    mMessage.setChatroomMsgs(chatroomMsgs);
                }
            }

        } catch (DocumentException e) {
            e.printStackTrace();
        }finally{
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mMessage;
    }
}
