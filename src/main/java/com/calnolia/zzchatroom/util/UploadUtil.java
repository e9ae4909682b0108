/*
 * Uploads one local file to the chat server's file handler over HTTP POST, in chunks of 0x10000
 * bytes, and can resume a partial upload. setUploadInfo stores the file and listener in the
 * singleton, and startUpload sends a type=1 probe. The probe's reply is either an UploadSuccess?
 * line or the byte count the server already holds, and it chooses fresh (type 2) or resumed (type
 * 3) sending. Each chunk is read and posted on a private looper thread; an Uploading reply queues
 * the next chunk and UploadSuccess? ends the run. All progress lives in shared instance fields, so
 * one upload is tracked at a time.
 */
package com.calnolia.zzchatroom.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.UploadInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * 发送文件管理类
 * 
 */
public class UploadUtil
{
    private final static String TAG = "UploadUtil";

    /**
     * Callbacks for one upload run; the index argument always receives the fileMark from
     * UploadInfo, so a caller can tell which file an event belongs to.
     */
    public interface UploadListener
    {
        /**
         * The progress value is a percentage computed in onLoading.
         */
        public void uploadProgress(int progress, String uploadIndex);

        /**
         * Receives the server's whole UploadSuccess? reply, with the receiver ID passed third and
         * the receiver name passed fourth.
         */
        public void uploadSuccess(String resultMessage, String index, String fromUserName, String targetUserName);

        /**
         * failMessage is the HttpException text, the server's UploadFailure reply or a probe reply
         * that is not a number.
         */
        public void uploadFail(String failMessage, String index);
    }

    /**
     * Every request goes to this endpoint with its parameters in the query string; hostUrl is read
     * when the singleton is built.
     */
    private final String URL = "http://" + AppContext.hostUrl + "/chatroom/filehandle.aspx";

    private static UploadUtil instance = null;

    /** 分包大小 **/
    private static long ONE_BLOCK_SIZE = 0x10000;

    /** 请求服务器模式：3-续传，2-分包传送，1-探参数 */
    private String modeType;

    /** 文件大小 **/
    private long fileLength;

    /** 文件名 **/
    private String fileName;

    /** 文件路径 **/
    private String filePath;

    /** 文件标识 **/
    private String fileMark;

    /** 文件可分包个数 **/
    private long blockNumber;

    /** 当前第几块 **/
    private long currentBlock = (long) 0;

    /** 文件包偏移量 **/
    private long offset = (long) 0;

    /** 是否发生上传 **/
    private boolean upload;

    /**
     * Must be set through setUploadInfo before startUpload, because every callback path calls it
     * directly.
     */
    private UploadListener uploadListener;

    /** 接收人用户名 **/
    private String receiverName;

    /** 接收人ID **/
    private String receiverId;

    /**
     * Replaced by a new HttpUtils before each request.
     */
    private HttpUtils httpUtils;

    public static synchronized UploadUtil getInstance()
    {
        if (instance == null)
        {
            instance = new UploadUtil();
        }

        return instance;
    }

    private UploadUtil()
    {

    }

    /**
     * Drops the previous instance and builds a new one, so each request gets its own HttpUtils and
     * the field keeps only the latest.
     */
    private HttpUtils getHttpUtils()
    {
        if (null != httpUtils)
        {
            httpUtils = null;
        }

        httpUtils = new HttpUtils();
        return httpUtils;
    }

    /**
     * Only stops sendDataPackage from queuing further chunks; a request already in flight still
     * completes and its callbacks still fire.
     */
    public void stopUpload()
    {
        upload = false;
    }

    /**
     * Does not call initData, so ONE_BLOCK_SIZE keeps its last value and the probe's fileBlock
     * carries it; the probe reply then sets offset and mode again.
     */
    public void continuUpload()
    {
        upload = true;
        sendExploreBlock(fileName, String.valueOf(fileLength));
    }

    /**
     * A null info leaves all previous values in place. The name is URL-encoded here because it is
     * appended raw to every query string.
     */
    public void setUploadInfo(UploadInfo info)
    {
        if (null == info)
        {
            return;
        }

        fileMark = info.getFileMark();
        fileName = URLCodedUtil.toURLEncoded(info.getFileName());
        filePath = info.getFilePath();
        uploadListener = info.getUploadListener();

        receiverId = info.getReceiverId();
        receiverName = info.getReceiverName();
    }

    /**
     * Resets per-run state, including the static ONE_BLOCK_SIZE that the last chunk of a previous
     * run may have shrunk.
     */
    private void initData()
    {
        modeType = "";
        blockNumber = 0;
        currentBlock = (long) 0;
        offset = (long) 0;
        upload = false;

        ONE_BLOCK_SIZE = 0x10000;
    }

    /**
     * Returns null once the probe has been sent, or an error text when there is no path. The first
     * call starts the looper thread, which later uploads reuse.
     */
    public String startUpload()
    {
        String result = null;
        initData();

        // The thread is created once and kept for the singleton's lifetime; its handler is
        // assigned inside run(), after start returns.
        if (looperThread == null)
        {
            looperThread = new LooperThread();
            looperThread.start();
        }

        if (filePath == null)
        {
            result = "文件路径错误";
        }
        else
        {
            // Fills fileLength and blockNumber, which the probe and the chunk math use.
            initFileInfomation(filePath, fileName);
            upload = true;
            // Sent from the calling thread; chunks only start when the probe's reply posts message
            // 0 to the looper.
            sendExploreBlock(fileName, String.valueOf(fileLength));
        }

        return result;
    }

    private void sendDataPackage()
    {
        // With the flag cleared by stopUpload nothing is queued, and the run waits for
        // continuUpload.
        if (upload)
        {
            looperThread.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Chunk k starts at offset + k * 0x10000. Example: fileLength 150000 and
                    // offset 0 give blockNumber 3; chunks 0 and 1 carry 65536 bytes and chunk 2
                    // carries 150000 - 131072 = 18928.
                    currentBlock++;
                    long blockByte = ONE_BLOCK_SIZE;
                    // On the last chunk the size shrinks to the remaining bytes and ONE_BLOCK_SIZE
                    // follows, so the fileBlock parameter reports the real length.
                    if (currentBlock + 1 == blockNumber)
                    {
                        blockByte = fileLength - offset - currentBlock * 0x10000;
                        ONE_BLOCK_SIZE = blockByte;
                    }

                    // getInputstream caps its read at the bytes remaining after this position,
                    // matching blockByte.
                    InputStream is = getInputstream(filePath, offset + currentBlock * 0x10000, fileLength);
                    StringBuilder sb = new StringBuilder(URL);
                    // sendTimes is the chunk count, subTimes the chunk index, and offset the
                    // resume base reported by the server, not this chunk's position.
                    sb.append("?type=").append(modeType).append("&act=upload").append("&username=chatroom/zzedit")
                            .append("&fileBlock=").append(ONE_BLOCK_SIZE).append("&sendTimes=").append(blockNumber)
                            .append("&subTimes=").append(currentBlock).append("&offset=").append(offset).append("&fileName=")
                            .append(fileName).append("&fileLen=").append(fileLength);

                    Log.d(TAG, "分片上传------" + sb.toString());

                    xutilUploadFile(sb.toString(), is, blockByte);
                }
            });
        }
    }

    /**
     * Sends chunk 0 at the server-reported offset after message 0; posting the Runnable runs it as
     * a separate message on the looper thread.
     */
    private void sendFirstDataPackeg()
    {
        looperThread.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                long blockByte = ONE_BLOCK_SIZE;
                // Example: resuming a 150000-byte file at offset 100000 leaves 50000 bytes, so one
                // 50000-byte chunk is sent; a remainder of 65536 or more sends a full chunk.
                if (fileLength - offset < 0x10000)
                {
                    blockByte = fileLength - offset;
                    ONE_BLOCK_SIZE = blockByte;
                }
                else if (fileLength < 0x10000)
                {
                    blockByte = fileLength;
                    ONE_BLOCK_SIZE = blockByte;
                }
                else
                {
                    blockByte = 0x10000;
                    ONE_BLOCK_SIZE = blockByte;
                }

                InputStream is = getInputstream(filePath, offset, fileLength);
                StringBuilder sb = new StringBuilder(URL);
                sb.append("?type=").append(modeType).append("&act=upload").append("&username=chatroom/zzedit")
                        .append("&fileBlock=").append(ONE_BLOCK_SIZE).append("&sendTimes=").append(blockNumber)
                        .append("&subTimes=").append(currentBlock).append("&offset=").append(offset).append("&fileName=")
                        .append(fileName).append("&fileLen=").append(fileLength);

                Log.d(TAG, "第一次上传-----" + sb.toString());

                xutilUploadFile(sb.toString(), is, blockByte);
            }
        });
    }

    /**
     * The probe always uses type=1 with sendTimes=1, subTimes=0 and offset=0; name and length
     * arrive as strings.
     */
    private void sendExploreBlock(String fileNameParam, String fileLengthParam)
    {
        StringBuilder sb = new StringBuilder(URL);
        sb.append("?type=1").append("&act=upload").append("&username=chatroom/zzedit").append("&fileBlock=")
                .append(ONE_BLOCK_SIZE).append("&sendTimes=1").append("&subTimes=0").append("&offset=0")
                .append("&fileName=").append(fileNameParam).append("&fileLen=").append(fileLengthParam);

        Log.d(TAG, sb.toString());

        httpUtils = getHttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, sb.toString(), new RequestCallBack<String>()
        {

            @Override
            public void onFailure(HttpException arg0, String arg1)
            {
                Log.d(TAG, "失败了" + arg1);
                uploadListener.uploadFail(arg0.toString(), fileMark);
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0)
            {
                // This reply means the server already holds the whole file, so no chunks are sent.
                if (arg0.result.startsWith("UploadSuccess?"))
                {
                    Log.d(TAG, "试探返回，所有文件上传成功--------------");

                    if (fileLength == 0)
                    {
                        Log.d(TAG, "文件长度0");
                    }

                    currentBlock = (long) 0;
                    uploadListener.uploadSuccess(arg0.result, fileMark, receiverId, receiverName);
                }
                else if (!arg0.result.equals("") && arg0.result != null)
                {
                    Log.d(TAG, "已上传文件长度*****" + arg0.result);
                    try
                    {
                        // Any other reply must be the count of bytes already stored; text that
                        // doesn't parse is reported as a failure and the run stops.
                        offset = Long.valueOf(arg0.result);
                    }
                    catch (NumberFormatException e)
                    {
                        uploadListener.uploadFail(arg0.result, fileMark);
                        return;
                    }

                    // At offset 0 the blockNumber from initFileInfomation, counted over the whole
                    // file, stays in use.
                    if (offset == 0)
                    {
                        modeType = "2";
                        currentBlock = (long) 0;
                    }
                    else
                    {
                        modeType = "3";
                        currentBlock = (long) 0;
                        // A resume counts chunks over the remaining bytes only, rounding up: 50000
                        // remaining gives 1 chunk, 131072 gives exactly 2.
                        blockNumber = (fileLength - offset) % 0x10000 == 0 ? (fileLength - offset) / 0x10000
                                : (fileLength - offset) / 0x10000 + 1;
                    }

                    // Message 0 makes the looper thread call sendFirstDataPackeg.
                    Message msg = Message.obtain();
                    msg.what = 0;
                    looperThread.handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Reads at most one 0x10000-byte chunk from sendFileOffset into memory and closes the file.
     * Any exception is logged and null is returned; xutilUploadFile then sends nothing and no
     * listener callback fires.
     */
    private InputStream getInputstream(String filePath, long sendFileOffset, long fileLength)
    {
        InputStream is = null;
        try
        {
            RandomAccessFile randomAccessFile = new RandomAccessFile(new File(filePath), "r");
            randomAccessFile.seek(sendFileOffset);
            if ((fileLength - sendFileOffset) < 0x10000)
            {
                byte[] data = new byte[(int) (fileLength - sendFileOffset)];
                randomAccessFile.read(data, 0, (int) (fileLength - sendFileOffset));
                is = new ByteArrayInputStream(data);
            }
            else
            {
                byte[] data = new byte[0x10000];
                randomAccessFile.read(data, 0, 0x10000);
                is = new ByteArrayInputStream(data);
            }

            randomAccessFile.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "捕获流异常");
        }

        return is;
    }

    /**
     * POSTs one chunk as the raw request body with the given length; the server's reply decides
     * whether another chunk follows.
     */
    public void xutilUploadFile(String urlStr, final InputStream is, long contentLength)
    {
        if (null != is)
        {
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            HttpEntity reqEntity = new InputStreamEntity(is, contentLength);
            params.setBodyEntity(reqEntity);

            httpUtils = getHttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, urlStr, params, new RequestCallBack<String>()
            {
                @Override
                public void onFailure(HttpException arg0, String arg1)
                {
                    Log.d("UploadFile", "上传失败的日志:" + arg1);
                    uploadListener.uploadFail(arg0.toString(), fileMark);

                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                /**
                 * 按已发送的块数和偏移量报告总体进度
                 */
                @Override
                public void onLoading(long total, long current, boolean isUploading)
                {
                    super.onLoading(total, current, isUploading);

                    // Progress counts only whole chunks before the current one, not bytes inside
                    // it: chunk 1 of a 150000-byte file at offset 0 reports 65536 * 100 / 150000 =
                    // 43.
                    uploadListener.uploadProgress((int) (((currentBlock * 0x10000) + offset) * 100 / fileLength), fileMark);
                }

                @Override
                public void onSuccess(ResponseInfo<String> arg0)
                {
                    // UploadFailure as a prefix fails, exactly Uploading continues, UploadSuccess?
                    // as a prefix completes; any other reply is only logged and no further chunk
                    // is queued.
                    if (arg0.result.startsWith("UploadFailure"))
                    {
                        Log.d("UploadFile", "回调成功，上传失败");
                        uploadListener.uploadFail(arg0.result, fileMark);
                    }
                    else if (arg0.result.equals("Uploading"))
                    {
                        Log.d("UploadFile", "发送消息继续上传");

                        Log.d("UploadFile", "第" + currentBlock + "个包发送成功");
                        // Message 1 leads to sendDataPackage, which increments currentBlock before
                        // reading.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        looperThread.handler.sendMessage(msg);
                    }
                    else if (arg0.result.startsWith("UploadSuccess?"))
                    {
                        Log.d("UploadFile", "所有文件上传成功");
                        uploadListener.uploadSuccess(arg0.result, fileMark, receiverId, receiverName);
                    }
                    else
                    {
                        Log.d(TAG, arg0.result);
                    }

                    // The chunk stream is closed whatever the reply was.
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void initFileInfomation(String filePath, String fileName)
    {
        File fileInfo = new File(filePath);

        fileLength = fileInfo.length();
        // Chunk count rounds up: 150000 bytes gives 3 chunks, 131072 gives 2, and a zero-length
        // file gives 0.
        blockNumber = fileLength % 0x10000 == 0 ? fileLength / 0x10000 : fileLength / 0x10000 + 1;
    }

    /**
     * 通过路径获得文件信息
     * 
     * @param filePath
     * @return
     */
    public static String getFileDescrube(String filePath)
    {
        StringBuilder sb = new StringBuilder();
        // This path is taken relative to external storage, while upload paths in filePath are used
        // as given.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + filePath);
        sb.append("文件长度[" + file.length() + "]\n");
        sb.append("文件路径[" + file.getAbsolutePath() + "]\n");
        // Same rounded-up chunk count as initFileInfomation.
        long block = file.length() % 0x10000 == 0 ? file.length() / 0x10000 : file.length() / 0x10000 + 1;
        sb.append("文件分的总块数[" + block + "]\n");

        return sb.toString();
    }

    /**
     * Created by the first startUpload and reused; handleMessage and the posted Runnables both run
     * on it, so file reads happen off the caller's thread.
     */
    LooperThread looperThread;

    class LooperThread extends Thread
    {
        public Handler handler;

        @Override
        public void run()
        {
            super.run();
            // Looper.prepare must come before the Handler is built so the handler binds to this
            // thread's queue; Looper.loop then processes messages for the life of the thread.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    switch (msg.what)
                    {
                    // Message 0 comes from the probe reply and message 1 from an Uploading reply.
                    case 0:
                        sendFirstDataPackeg();
                        break;
                    case 1:
                        sendDataPackage();
                        break;

                    default:
                        break;
                    }
                };
            };

            Looper.loop();
        }
    }
}
