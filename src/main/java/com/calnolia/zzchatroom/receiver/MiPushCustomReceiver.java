/*
 * Handles Mi push callbacks. Tapping a notification opens a one-to-one chat, a group topic chat or
 * the login screen, chosen by its extras and by whether the user is logged out. Successful alias
 * and registration results are rebroadcast with the action "success". The pass-through and arrival
 * callbacks only call the SDK superclass and log through showToast.
 */
package com.calnolia.zzchatroom.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.activity.LoginActivity;
import com.calnolia.zzchatroom.activity.SingleChatRoomActivityNew;
import com.calnolia.zzchatroom.activity.TopicSiChatActivity;

import java.util.Map;

public class MiPushCustomReceiver extends PushMessageReceiver {
		
	@Override
	  public void onReceivePassThroughMessage(Context arg0, MiPushMessage arg1) {
	    //透传消息的处理，小米推送SDK不做任何动作
		super.onReceivePassThroughMessage(arg0, arg1);
		// Logged only; pass-through payloads are not acted on here.
		showToast(arg0, "这是透传消息---"+arg1.toString());
	  }
	  
	  
	  @Override
	  public void onNotificationMessageClicked(Context arg0, MiPushMessage arg1) {
	    //某条通知消息被点击时的事件
		  Log.i("TAG", "频道的消息");
		  super.onNotificationMessageClicked(arg0, arg1);
		 
		  Map<String, String> obj = arg1.getExtra();
		  // The "extra.type" value picks the target screen: "2" opens the single chat, "3" the
		  // topic chat, and any other value opens nothing.
		  String type = obj.get("extra.type");
		   // When the app is marked logged out, the login screen opens whatever the type.
		   if(!AppContext.islogout){
			   if("2".equals(type)){
				   //两人聊天
				   String receiveId = obj.get("extra.receiveId");
				   String receiveName = obj.get("extra.receiveName");	   				  					     
			       Intent intent = new Intent(arg0,SingleChatRoomActivityNew.class);
			       // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP
			       // closes any activities above an existing instance of the target.
			       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			       intent.putExtra("receiveId", receiveId);
			       intent.putExtra("receiveName", receiveName);
			       arg0.startActivity(intent);
			   
			   }
			   if("3".equals(type)){
				   //多人聊天
				   String sendid = obj.get("extra.sendid");
			   	   String sendName = obj.get("extra.sendName");
			   	   String qguid = obj.get("extra.qguid");
			   	   
			   	   // The group chat screen receives the sender id, sender name and qguid taken
			   	   // from the notification extras.
			   	   Intent intent = new Intent(arg0,TopicSiChatActivity.class);
			   	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   	   intent.putExtra("sendid", sendid);
			   	   intent.putExtra("sendName", sendName);
			   	   intent.putExtra("qguid", qguid);
			   	   arg0.startActivity(intent);
				   
			   }
		    }else{
		    	Intent intent = new Intent(arg0,LoginActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	arg0.startActivity(intent);
		    }
	    
	    
	    // Runs after any activity start, including for types that opened nothing.
	    showToast(arg0, "这是点击了---"+arg1.getContent()+"---"+arg1.getMessageType());
	  }
	  
	  @Override
	  public void onNotificationMessageArrived(Context arg0, MiPushMessage arg1) {
	  //消息到达的处理，小米推送SDK不做任何动作
		  Log.i("TAG", "通知栏接收的消息="+arg1);
	    	super.onNotificationMessageArrived(arg0, arg1);
	    	showToast(arg0, "这是通知消息---"+arg1.toString());
	  }
	 
	  @Override
	  public void onCommandResult(Context arg0, MiPushCommandMessage arg1) {
	    super.onCommandResult(arg0, arg1);
	    showToast(arg0, "onCommandResult---"+arg1.toString());
	    //调用别名命令的回调
	    //set-alias 设置别名
	    //unset-alias 取消别名
	    if (arg1.getCommand().equals("set-alias")) {
	    	// A successful set-alias broadcasts "success" with extra key "alias", while a
	    	// successful unset-alias uses key "unset-alias", so the two are distinguished only by
	    	// which extra is present.
	    	if (arg1.getResultCode() == 0) {
	    		Intent intent = new Intent("success");
	    		intent.putExtra("alias", "alias");
	    		arg0.sendBroadcast(intent);
	    	}
	    }else if (arg1.getCommand().equals("unset-alias") && arg1.getResultCode() == 0) {
	    	Intent intent = new Intent("success");
	    	intent.putExtra("unset-alias", "unset-alias");
	    	arg0.sendBroadcast(intent);
	    }
	  }
	  
	  @Override
	  public void onReceiveRegisterResult(Context arg0, MiPushCommandMessage arg1) {
	    //注册的结果返回
	    super.onReceiveRegisterResult(arg0, arg1);
	    showToast(arg0, "onReceiveRegisterResult----"+arg1.toString());
	    // Result code 0 means registration succeeded; the broadcast carries the command argument
	    // list, turned into one string, under "regid".
	    if (arg1.getResultCode()==0) {
	    	showToast(arg0, "接入push 成功");
	    	Intent intent = new Intent("success");
	    	intent.putExtra("regid",arg1.getCommandArguments().toString());
	    	arg0.sendBroadcast(intent);
	    }else if (arg1.getResultCode()==70000001) {
	    	showToast(arg0, "由于网络原因导致的push连接失败");
	    }else if (arg1.getResultCode()==70000004) {
	    	showToast(arg0, "push内部状态错误，遇到此类错误请联系开发人员");
	    }else if (arg1.getResultCode()==70000002) {
	    	showToast(arg0, "push连接的认证失败。");
	    }else if (arg1.getResultCode()==70000003) {
	    	showToast(arg0, "客户端的发给PUSH通道的消息格式不合法。");
	    }
	  
	  }
	  
	  // Only logs the message; no toast is shown
	  public void showToast(Context con,String msg){
		  Log.e("TPush", msg);
	  }
	  
	 
}
