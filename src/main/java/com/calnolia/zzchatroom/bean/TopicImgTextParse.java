/*
 * Turns a small markup fragment into one display string. The text inside txt elements is appended
 * and each br tag adds a newline. Each img or url tag that has a src adds a marker character, then
 * the src, then a comma. The instance map and its accessors are separate from the static parser,
 * which builds and discards a local map of its own.
 */
package com.calnolia.zzchatroom.bean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TopicImgTextParse {
	
	
	/**
	 * parseXmlStrPull never touches this map. It declares a local with the same name instead.
	 */
	private HashMap<String,ArrayList<String>> map = new HashMap<String,ArrayList<String>>();
	

	
	


	public HashMap<String, ArrayList<String>> getMap() {
		return map;
	}




	public void setMap(HashMap<String, ArrayList<String>> map) {
		this.map = map;
	}




	/**
	 * Example: <r><txt>Hi<BR>there</txt><img src="a.png"/></r> gives "Hi", a newline, "there",
	 * then the marker followed by "a.png,". Input with more than one top-level element makes the
	 * parser throw. The exception is caught, and the text gathered up to that point is returned.
	 */
	public static  String parseXmlStrPull(String xml){
		// BR and &nbsp; are rewritten before parsing because the pull parser would reject the
		// unclosed HTML-style tag and the undeclared entity.
		xml = xml.replace("<BR>", "\n").replace("&nbsp;", " ");
		// getBytes uses the platform default charset, which on Android is UTF-8, matching the
		// encoding passed to setInput below.
		InputStream xmlStream = new ByteArrayInputStream(xml.getBytes());
		String tmpName = "";
		HashMap<String,ArrayList<String>> map = new HashMap<String,ArrayList<String>>();
		ArrayList<String> listText = new ArrayList<String>() ;
		ArrayList<String> listImg = new ArrayList<String>() ;
		String msgText = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
		    XmlPullParser xmlParser = factory.newPullParser();
		    xmlParser.setInput(xmlStream, "UTF-8");
            int evtType = xmlParser.getEventType();  
              
            while(evtType != XmlPullParser.END_DOCUMENT){   
                tmpName = xmlParser.getName();   
                switch (evtType)   
                {   
                case XmlPullParser.START_DOCUMENT :   
                    break;   
                case XmlPullParser.START_TAG:   
                  if("txt".equalsIgnoreCase(tmpName)){
                	  // nextText leaves the parser on the txt end tag, so the next() at the bottom
                	  // of the loop resumes after it. A txt that contains child elements makes
                	  // nextText throw.
                	  msgText += xmlParser.nextText();
                  }else 
						if("br".equalsIgnoreCase(tmpName)) {//<br/>
                	msgText += "\n";
                } else if("img".equalsIgnoreCase(tmpName)) {
                	if(xmlParser.getAttributeValue(null, "src")!=null){
                		
                		// An img or url tag without a src adds nothing, so the number of markers
                		// equals the number of sources found.
                		msgText += "\u3278" + xmlParser.getAttributeValue(null, "src") + ",";

                		
                	}
                   
                }else if ("url".equalsIgnoreCase(tmpName)) {
                	if(xmlParser.getAttributeValue(null, "src")!=null){
                		msgText += "\u3278" + xmlParser.getAttributeValue(null, "src") + ",";
                		
                	}
					

				}                   break;   
                 
                case XmlPullParser.END_TAG:   
                   
                    break;   
                }   
                evtType=xmlParser.next();   
            }   
              
        } catch(Exception e) {   
            e.printStackTrace();   
        } finally {
        	try {
        		listText.remove(listText);
        		listImg.remove(listImg);
    			xmlStream.close();

    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
		
		// Unescapes &amp; last, after parsing, so it applies to the combined text.
		return msgText.replace("&amp;", "&");
    }   
}
