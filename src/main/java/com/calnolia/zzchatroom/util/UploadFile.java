/*
 * Uploads one local file to the chat-room file handler over HTTP POST in 65536-byte packages and
 * can resume an interrupted upload. startUpload or continuUpload first sends a probe request. The
 * server replies with a success marker, an empty body, or the byte count it already holds. A
 * numeric reply sets offset and mode and sends message 0 to a private looper thread. From then on,
 * each "Uploading" reply sends message 1, which reads and posts the next package. Every outcome
 * goes to the IUploadFile listener.
 */
package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calnolia.zzchatroom.AppContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class UploadFile {
	private final static String TAG = UploadFile.class.getSimpleName();
	/**
	 * Every probe and package request appends its own query string to this handler address.
	 */
	private final static String URL = "http://" + AppContext.hostUrl + "/chatroom/filehandle.aspx";
	public final static String GET_URL = "http://" + AppContext.hostUrl + "/chatroom/";
	//分享缩略图
	public final static String SHARE_THUMB_URL = "http://"+AppContext.hostUrl+"/system/filehandle.aspx?act=getimg&m=2&h=90&w=90&f=";
	//商铺展示缩略图
	public final static String STORE_THUMB_URL = "http://"+AppContext.hostUrl+"/zzstore/filehandle.aspx?act=getsmallimg&width=90&height=90&mode=2&sid=";
	//章节图片
	public final static String SHARE_CHAPTER_IMG_URL = "http://"+AppContext.hostUrl+"/system/filehandle.aspx?act=getimg&";
	// 当前包的大小，单位（B）
	private long ONE_BLOCK_SIZE = 65536;
	private Context mContext;
	// 上传文件的总长度
	private long fileLength;
	// 上传文件名
	private String fileName;
	// 文件路径
	private String filePath;
	//上传文件的标记
	private String fileMark;
	// 文件分的总块数
	private long blockNumber;
	// 当前块数
	private long currentBlock = 0;
	//服务器返回的已上传文件长度（断点位置）
	private long offset = 0;
	//发送类型，主要是上传和断点续传，用于服务器判断
	private String modeType;
	//上传的时候会用到一个子线程的Looper
	private LooperThread looperThread;
	private HttpUtils httpUtils;
	//上传的标志
	private boolean upload;
	private DbUtils dbUtils;
	/**
	 * This must be set with setUploadFileListern before startUpload, because every HTTP callback
	 * calls it without a null check.
	 */
	private IUploadFile iUploadFile;
	/**
	 * This is null when the four-argument constructor is used; it is only passed through to
	 * uploadSuccess.
	 */
	private String receiverId;// 接收者ID
	private String receiverName;//接收者名称

	/**
	 * 上传文件的构造方法
	 * 
	 * @param context
	 * @param filePath
	 *            上传文件的完整路径名
	 * @param fileName
	 *            需要上传的文件名
	 * @param fileMark
	 *            需要上传文件的标记，用于给上传的文件分类
	 */
	public UploadFile(Context context, String filePath, String fileName, String fileMark) {
		this.mContext = context;
		this.filePath = filePath;
		this.fileName = fileName;
		this.fileMark = fileMark;

	}
	/**
	 * 上传文件的构造方法,发送至指定人
	 * 
	 * @param context
	 * @param filePath
	 *            上传文件的完整路径名
	 * @param fileName
	 *            需要上传的文件名
	 * @param fileMark
	 *            需要上传文件的标记，用于给上传的文件分类
	 */
	public UploadFile(Context context, String filePath, String fileName, String fileMark,String receiverId,String receiverName) {
		this.mContext = context;
		this.filePath = filePath;
		//对文件名进行URL编码
		this.fileName = URLCodedUtil.toURLEncoded(fileName);
		this.fileMark = fileMark;
		this.receiverId = receiverId;
		this.receiverName = receiverName;
	}
	/**
	 * 发送每次上传包的方法
	 */
	private void sendDataPackage() {
		// After stopUpload clears the flag, the package already in flight still completes, but no
		// further package is read or sent.
		if (upload) {
			looperThread.handler.post(new Runnable() {
				@Override
				public void run() {
					// currentBlock counts packages sent after offset, so this package starts at
					// byte offset + currentBlock * 65536.
					currentBlock++;
					// Example: fileLength 150000 and offset 0 give 3 blocks. At currentBlock 2 the
					// test holds, and the size becomes 150000 - 2*65536 = 18928.
					if (currentBlock + 1 == blockNumber) {
						// 判断当前块是否是最后一块
						ONE_BLOCK_SIZE = (fileLength - offset) - (currentBlock) * 65536;
					}

					// getInputstream caps the read at 65536 bytes or the bytes left, so it matches
					// the ONE_BLOCK_SIZE set above.
					InputStream in = getInputstream(filePath, offset + (currentBlock) * 65536, fileLength);
					StringBuilder sb = new StringBuilder(URL).append("?type=").append(modeType).append("&act=upload").append("&username=chatroom/zzedit").append("&fileBlock=").append(ONE_BLOCK_SIZE).append("&sendTimes=").append(blockNumber)
							.append("&subTimes=").append(currentBlock).append("&offset=").append(offset).append("&fileName=").append(fileName).append("&fileLen=").append(fileLength);
					Log.d(TAG, sb.toString());
					xutilUploadFile(sb.toString(), in, ONE_BLOCK_SIZE);
				}

			});
		}
	}

	/**
	 * 发送首个上传包的方法
	 */
	private void sendFirstDataPackeg() {
		looperThread.handler.post(new Runnable() {

			@Override
			public void run() {
				// Example resume: fileLength 150000 and offset 65536 leave 84464 bytes, so the
				// first package is 65536. The final one is then 84464 - 65536 = 18928.
				if ((fileLength - offset) < 65536) {
					//剩余一个包的长度
					ONE_BLOCK_SIZE = (fileLength - offset);
				} else if (fileLength < 65536) {
					//文件长度为1个包长度的情况
					ONE_BLOCK_SIZE = fileLength;
				} else {
					//初始块大小
					ONE_BLOCK_SIZE = 65536;
				}

				InputStream in = getInputstream(filePath, offset, fileLength);
				StringBuilder sb = new StringBuilder(URL).append("?type=").append(modeType).append("&act=upload").append("&username=chatroom/zzedit").append("&fileBlock=").append(ONE_BLOCK_SIZE).append("&sendTimes=").append(blockNumber)
						.append("&subTimes=").append(currentBlock).append("&offset=").append(offset).append("&fileName=").append(fileName).append("&fileLen=").append(fileLength);
				Log.d(TAG, sb.toString());
				xutilUploadFile(sb.toString(), in, ONE_BLOCK_SIZE);

			}
		});
	}

	public void setUploadFileListern(IUploadFile iUploadFile) {
		this.iUploadFile = iUploadFile;
	}

	/**
	 * One HttpUtils instance is created lazily and reused by the probe and by every package.
	 */
	private HttpUtils getHttpUtils() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
		}
		return httpUtils;
	}

	/**
	 * This stops the looper thread and drops it, so a later continuUpload starts a fresh one. It
	 * runs on every success and failure outcome.
	 */
	private void quitLooper() {
		if (looperThread != null && looperThread.handler != null) {
			looperThread.handler.getLooper().quit();
			looperThread = null;
		}
	}

	/**
	 * 开始上传的方法
	 * 
	 * @return 文件路径错误时返回错误信息，否则为null
	 */
	public String startUpload() {
		// The handler is only assigned inside the thread's run, so the thread must be started
		// before any message is sent to it.
		looperThread = new LooperThread();
		looperThread.start();
		initFileInfomation(filePath, fileName);
		String result = null;
		if (null != filePath) {
			upload = true;
			sendExploreBlock(fileName, String.valueOf(fileLength));
		} else {
			result = "文件路径错误";
		}
		return result;
	}

	/**
	 * 停止上传文件的方法
	 */
	public void stopUpload() {
		upload = false;
	}

	/**
	 * 继续上传文件的方法
	 */
	public void continuUpload() {
		upload = true;
		// The looper is null after any terminal outcome has called quitLooper.
		if (looperThread == null) {
			looperThread = new LooperThread();
			looperThread.start();
		}
		// Resuming asks the server for its stored length again instead of relying on the local
		// currentBlock.
		sendExploreBlock(fileName, String.valueOf(fileLength));
	}

	/**
	 * 探测上传包的方法，在上传的最初，用于判断已经传了多少文件，方便进行断点续传
	 * 
	 * @param fileNameParam
	 * @param fileLengthParam
	 */
	private void sendExploreBlock(String fileNameParam, String fileLengthParam) {
		// The probe always uses type 1, sendTimes 1, subTimes 0 and offset 0, and it carries no
		// body.
		StringBuilder sb = new StringBuilder(URL).append("?type=").append(1).append("&act=upload").append("&username=chatroom/zzedit").append("&fileBlock=").append(ONE_BLOCK_SIZE).append("&sendTimes=1").append("&subTimes=0")
				.append("&offset=0").append("&fileName=").append(fileNameParam).append("&fileLen=").append(fileLengthParam);
		Log.d(TAG, sb.toString());
		httpUtils = getHttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, sb.toString(), new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String message) {
				Log.d(TAG, "失败了" + message);
				quitLooper();
				iUploadFile.uploadFail(arg0.toString(), fileMark);
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				//试探返回，表示所有文件上传成功
				if (arg0.result.startsWith("UploadSuccess?")) {
					Log.d(TAG, "试探返回，所有文件上传成功--------------");
					if (fileLength == 0) {
						Log.d(TAG, "文件长度0");
					}
					currentBlock = 0;
					quitLooper();
					iUploadFile.uploadSuccess(arg0.result, fileMark,receiverId,receiverName);
				} else if ("".equals(arg0.result) || (null == arg0.result)) {
					//服务器没有返回已上传文件长度，不做处理
				} else {
					//返回已上传文件长度给offset
					Log.d(TAG, "已上传文件长度*****" + arg0.result);
					long uploadedLength;
					try {
						// A reply that is not a number becomes -1, so the range check below
						// rejects it.
						uploadedLength = Long.parseLong(arg0.result);
					} catch (NumberFormatException e) {
						uploadedLength = -1;
					}
					// A stored length above the local file length means the file no longer matches
					// the server copy.
					if (uploadedLength < 0 || uploadedLength > fileLength) {
						quitLooper();
						iUploadFile.uploadFail(arg0.result, fileMark);
						return;
					}
					offset = uploadedLength;
					// Mode 2 is a fresh upload, and blockNumber keeps the whole-file count. Mode 3
					// resumes, and blockNumber counts only the remaining bytes.
					if (0 == offset) {
						modeType = "2";
						currentBlock = 0;
					} else {
						modeType = "3";
						currentBlock = 0;
						// This is ceiling division of the remaining bytes. Example: 84464
						// remaining gives 1 with a remainder, so 2 blocks.
						blockNumber = ((fileLength - offset) % 65536 == 0) ? ((fileLength - offset) / 65536) : ((fileLength - offset) / 65536) + 1;
					}
					Message msg = Message.obtain();
					// Message 0 makes the looper thread run sendFirstDataPackeg.
					msg.what = 0;
					looperThread.handler.sendMessage(msg);
				}
			}

		});
	}

	/**
	 * 初始化数据的方法，包括对文件基本信息的获取
	 * 
	 * @param filePath
	 *            文件路径
	 * @param fileName
	 *            文件名称
	 */
	private void initFileInfomation(String filePath, String fileName) {
		File file = new File(filePath);
		// Example: 150000 bytes gives 150000/65536 = 2 with remainder 18928, so 3 blocks. An empty
		// file gives 0 blocks.
		fileLength = file.length();
		// 块数 = 总长度/每一个包的长度
		blockNumber = (fileLength % 65536 == 0) ? (fileLength / 65536) : (fileLength / 65536) + 1;
	}

	/**
	 * 获取外部存储中文件的描述信息
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getFileDescrube(String fileName) {
		StringBuilder sb = new StringBuilder();
		// The name is resolved against the root of external storage, not against filePath.
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
		sb.append("文件长度[" + file.length() + "]" + "\n");
		sb.append("文件路径[" + file.getAbsolutePath() + "]" + "\n");
		sb.append("文件分的总块数[" + (file.length() % 65536 == 0 ? file.length() / 65536 : file.length() / 65536 + 1) + "]" + "\n");

		return sb.toString();
	}

	/**
	 * 从偏移量处读取一个包的文件数据，剩余不足一个包时读取剩余部分
	 * 
	 * @param filePath
	 * @param offset
	 *            偏移量
	 * @param fileLength
	 *            文件长度
	 * @return
	 */
	private InputStream getInputstream(String filePath, long offset, long fileLength) {
		InputStream is = null;
		try {
			RandomAccessFile raf = new RandomAccessFile(new File(filePath), "r");
			raf.seek(offset);
			// Each read returns at most one 65536-byte package, whole or as the tail of the file.
			if ((fileLength - offset) < 65536) {
				byte[] dataLessthanTenMb = new byte[(int) (fileLength - offset)];
				raf.read(dataLessthanTenMb, 0, (int) (fileLength - offset));
				is = new ByteArrayInputStream(dataLessthanTenMb);
			} else {
				byte[] dataMoreThanTenMb = new byte[65536];
				raf.read(dataMoreThanTenMb, 0, 65536);
				is = new ByteArrayInputStream(dataMoreThanTenMb);
			}
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "捕获流异常");
		}
		// This returns null if opening, seeking or reading throws.
		return is;

	}

	/**
	 * 用xUtils进行每一次包的上传
	 * 
	 * @param dataUrl
	 * @param in
	 */
	public void xutilUploadFile(String dataUrl, final InputStream in, final long length) {
		// With a null stream no request is sent and no listener method is called, so the package
		// chain stops silently.
		if (null != in) {

			RequestParams params = new RequestParams();
			// The entity length is the current ONE_BLOCK_SIZE, which the callers set to match the
			// bytes read.
			HttpEntity inputStreamEntity = new InputStreamEntity(in, length);
			params.setBodyEntity(inputStreamEntity);
			httpUtils = getHttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, dataUrl, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					Log.d("UploadFile", "上传失败的日志:" + arg1);
					quitLooper();

					iUploadFile.uploadFail(arg0.toString(), fileMark);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Progress counts whole packages, not current. Example: currentBlock 1, offset
					// 0 and fileLength 150000 give 65536*100/150000 = 43.
					iUploadFile.uploadProgress((int) ((currentBlock * 65536 + offset) * 100 / fileLength), fileMark);
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if (arg0.result.startsWith("UploadFailure")) {
						Log.d("UploadFile", "回调成功，上传失败");
						quitLooper();
						iUploadFile.uploadFail(arg0.result, fileMark);
					} else if (arg0.result.equals("Uploading")) {
						// 回调继续上传消息
						Log.d("UploadFile", "发送消息继续上传");
						Log.d("UploadFile", "第" + currentBlock + "个包发送成功");
						Message msg = Message.obtain();
						// Message 1 makes the looper thread run sendDataPackage for the next
						// block.
						msg.what = 1;
						looperThread.handler.sendMessage(msg);
					} else if (arg0.result.startsWith("UploadSuccess?")) {
						Log.d("UploadFile", "所有文件上传成功");
						quitLooper();
						iUploadFile.uploadSuccess(arg0.result, fileMark,receiverId,receiverName);
					} else {
						// Any other reply is only logged. No further message is sent, so the
						// upload halts without a listener callback.
						Log.d(TAG, arg0.result);
					}
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	// 上传在子线程的Looper中进行，避免阻塞主线程
	class LooperThread extends Thread {
		public Handler handler;

		@Override
		public void run() {
			super.run();
			// Looper.prepare must run before the Handler is created so that the handler binds to
			// this thread's queue.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Code 0 sends the first package after a probe, and code 1 sends each
					// following package after an "Uploading" reply.
					switch (msg.what) {
					case 0:
						sendFirstDataPackeg();
						break;
					case 1:
						sendDataPackage();
						break;
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * fileMark is echoed in every callback so one listener can tell several uploads apart.
	 */
	public interface IUploadFile {
		public void uploadProgress(int precentage, String fileMark);

		public void uploadFail(String errorMsg, String fileMark);

		public void uploadSuccess(String sucessMsg, String fileMark,String receiverId,String receiverName);
	}
}
