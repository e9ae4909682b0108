/*
 * Builds framed, checksummed command strings and a hex-encoded AES machine key.
 * getEncryptMsgString pads the command id and byte length to fixed widths and signs them with
 * get32MD5Str. It appends the logged-in user's eternal id when present and inserts a header length
 * that counts itself. getMachineKey joins device, time and random fields with ~ before encrypting.
 */
package com.calnolia.zzchatroom.util;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.encrypt.AES;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import org.bouncycastle.util.encoders.Hex;

public class EncryptUtil {


    /**
     * 获取加密后的消息体
     *
     * @param commandId
     * @param mode
     * @param message
     * @return
     */
    public static String getEncryptMsgString(int commandId, String mode, String message) {

        //版本
        String headVersion = Constants.HEAD_VERSION;

        // Zero-padded to eight digits, e.g. command 12 gives 00000012.
        String commandIdStr = String.format(Locale.CHINESE, "%08d", commandId);


        try {
            //内容长度
            int commandLen = message.getBytes("UTF-8").length;
            // Length counts UTF-8 bytes, not characters, padded to ten digits: a message of two
            // Chinese characters is 6 bytes, giving 0000000006.
            String commandLenStr = String.format(Locale.CHINESE, "%010d", commandLen);

            //密码verifycode
            String verifycode = get32MD5Str("CalnoLia%" + commandId * 12 + message + "ZZSscmd&" + commandLen * 8);

            //eternalId
            String eternalId = "";
            if(AppContext.appContext.getLoginUser()!=null&&AppContext.appContext.getLoginUser().getUserEternalId()!=null
                    ){
                eternalId=AppContext.appContext.getLoginUser().getUserEternalId();
            }

            String addParameter = "";

            if (eternalId != null && !eternalId.isEmpty()) {
                addParameter = "uid=" + eternalId;
            }

            //用于计算消息头长度的内容
            String headLenInfo = headVersion + mode + commandIdStr + commandLenStr + verifycode.toUpperCase(Locale.CHINESE) + addParameter;

            // The four added characters are the length field itself. With a one-character mode and
            // no uid: 6 + 1 + 8 + 10 + 32 = 57, plus 4 gives 0061.
            String headLenStr = String.format(Locale.CHINESE, "%04d", headLenInfo.length() + 4);

            String msgHead = headVersion + headLenStr + mode + commandIdStr + commandLenStr + verifycode.toUpperCase(Locale.CHINESE) + addParameter;
            // The head differs from headLenInfo only by the length field inserted after the
            // version; the message sits between fixed start and end markers.
            return "<Z->B>" + msgHead + message + "<Z<-E>";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only when UTF-8 is unsupported; callers get this placeholder text rather than an
        // exception.
        return "错误消息。。。";
    }


    /**
     * @param str 待计算MD5的字符串
     * @return 32位小写十六进制MD5
     */
    public static String get32MD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();

        for (byte aByteArray : byteArray) {
            // Each byte is masked to 0 to 255; values below 16 give one hex digit and get a
            // leading 0, e.g. 0x0A becomes 0a, so 16 bytes yield 32 characters.
            if (Integer.toHexString(0xFF & aByteArray).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & aByteArray));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & aByteArray));
        }

        return md5StrBuff.toString();
    }

    /**
     * 生成加密键
     */
    public static String getMachineKey() throws UnsupportedEncodingException {
        String sec = "~";

        String mac = SystemUtils.getDeviceId(AppContext.appContext);
        // Keeps the proxy time up to its first dot and removes dashes, spaces and colons.
        String time = AppContext.appContext.getProxyDate().split("\\.")[0].replace("-","").replace(" ","").replace(":","");
        String unknow = "3";
        // nextInt(1000000) plus 100000 gives a value from 100000 to 1099999.
        String rand = new SecureRandom().nextInt(1000000) + 100000 + "";  //随机数
        //设备型号
        String mod = SystemUtils.getDeviceModel();
        //操作系统版本
        String osv = SystemUtils.getOSVersion();
        //应用版本名
        String browser = SystemUtils.getVersionName();
        String key = mac + sec + time + sec + unknow + sec + rand + sec + mod + sec + osv + sec + browser;

        AES aes = new AES();
        byte[] bytes = aes.encryptNoPwd(key.getBytes());

        return new String(Hex.encode(bytes));

    }
}
