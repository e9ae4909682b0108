/*
 * Reads raw bytes from a connected socket and turns them into framed server messages posted on the
 * EventBus. InputThread polls the stream every 10 ms and pushes each non-empty chunk into the
 * synchronized msgQueue. ParseThread pops chunks on the same 10 ms cadence and joins each to any
 * leftover in receiveBufferWait. It cuts out every span that runs from the six-byte start marker
 * through the six-byte end marker and hands each span as a string to dealWithReceivedMsg. The
 * single isStart flag stops both loops, and only start() needs calling because InputThread
 * launches ParseThread itself.
 */
package com.calnolia.zzchatroom.client;

import android.widget.Toast;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.activity.MainActivity;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class ClientInputThread {
	private Socket socket;
	/**
	 * Hand-off between the two threads; it is synchronized because InputThread adds to it while
	 * ParseThread removes from it.
	 */
	private List<byte[]> msgQueue = Collections.synchronizedList(new LinkedList<byte[]>());
	private InputThread inputThread;
	private ParseThread parseThread;
	/**
	 * Shared stop flag for both loops; once it is cleared, InputThread closes the stream and the
	 * socket after its current pass.
	 */
	private boolean isStart = true;
	private InputStream inStream;
	/**
	 * Bytes kept between calls of SocketReceiveStrParseToSscmd, such as an unfinished frame or
	 * data not yet split; only ParseThread reads or writes it.
	 */
	private byte[] receiveBufferWait = null;
	/**
	 * responStr holds the last guid seen, while guid keeps its value across messages, so a message
	 * without a guid reuses the previous one.
	 */
	private String responStr = "";
	private String guid = "";
	
	public ClientInputThread(Socket socket) {
		this.socket = socket;
		inputThread = new InputThread();
		parseThread = new ParseThread();
	}
	
	public void stop() {
		isStart = false;
	}
	
	public void start() {
		inputThread.start();
	}
	
	/**
	 * Zero-length chunks are dropped, so polling an idle stream puts nothing in the queue.
	 */
	private void push(byte[] o) {
		if (o != null && o.length > 0)
			msgQueue.add(o);
	}
	
	@SuppressWarnings("unused")
	private byte[] peek() {
		return !isEmpty() ? msgQueue.get(0) : null;
	}
	
	/**
	 * Returns null on an empty queue, which SocketReceiveStrParseToSscmd treats as nothing to do.
	 */
	private byte[] pop() {
		return !isEmpty() ? msgQueue.remove(0) : null;
	}
	
	private boolean isEmpty() {
		return msgQueue.isEmpty();
	}

	class InputThread extends Thread {
		@Override
		public void run() {
			try {
				// ParseThread is started here rather than in start(), so it begins only once the
				// reader thread is running.
				parseThread.start();
				inStream = socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				while (isStart) {
					Thread.sleep(10);
					//读取当前可用的全部字节，放入队列交给解析线程
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] b;
					// available() may be 0; then b is empty and push discards it.
					int avai = inStream.available();
					b = new byte[avai];
					// read may return fewer bytes than asked for, so the loop keeps filling from
					// offset len until all avai bytes are in b.
					for (int len = 0; len < avai;) {
						int l = inStream.read(b, len, avai - len);
						len += l;
					}
					baos.write(b);
					push(baos.toByteArray());
					baos.close();
				}
				// Reached only after stop(); the socket, which is shared with ClientOutputThread,
				// is closed here.
				if (inStream != null)
					inStream.close();
				if (socket != null)
					socket.close();
			} catch (ConnectTimeoutException e) {
				Toast.makeText(AppContext.getContext(), "请求超时", Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 将新到的Socket输入流合并到暂存队列receiveBufferWait，从中切分出以开始标记开头、
	 * 以结束标记结尾的完整sscmd，逐个交给dealWithReceivedMsg处理；
	 * 不完整的数据留在暂存队列中，等待后续数据到达后合并解析。
	 * @param receiveBufferNew 新接收到的Socket输入流
	 */
	private void SocketReceiveStrParseToSscmd(byte[] receiveBufferNew) {
		//最终输入流为空；完成退出函数操作
		if (receiveBufferNew == null || receiveBufferNew.length == 0) {
			return;
		}
		//结尾的字节0只是补齐用的，真正数据到最后一个非0字节为止
		int myBufferNewLastIndex = receiveBufferNew.length - 1;
		//Socket流中有效流的结束索引，因为可能字节0只是为了补齐而存在的字节0；
		int myBufferNewEndIndex = -1;
		//如果Socket流没有正真结尾的结束字符0，那么结束索引=Socket流最后的数组索引地址，
		//如果Socket流有正真结尾的结束字符0，那么找出真正数据的结束索引
		if (receiveBufferNew[myBufferNewLastIndex] == 0x00) {
			// Example: a 10-byte chunk ending in two zero bytes has last index 9; the scan stops
			// at index 7, so 8 bytes are kept when the wait buffer is empty.
			for (int i = myBufferNewLastIndex; i > 0; --i) {
				//找出结尾数据段0x00以前的第一个非结束字符的数据地址索引
				if (receiveBufferNew[i] != 0x00) {
					//找到了，保存最后一个非0字节的索引
					myBufferNewEndIndex = i;
					//找到了，退出循环
					break;
				}
			}
		} else {
			myBufferNewEndIndex = myBufferNewLastIndex;
		}
		// This happens when every byte from index 1 onward is zero, and the chunk is then ignored.
		if (myBufferNewEndIndex == -1) {
			//没有找到有效数据的结束位置，直接返回
			return;
		}
		// When leftover bytes exist, the whole new chunk is appended after them in arrival order.
		if (receiveBufferWait != null && receiveBufferWait.length != 0) {
			//暂存队列不为空，说明暂存队列中有未处理的输入流，或存在只有部分数据的输入流，
			//暂存队列都需要合并最终处理；暂存队列优先处理，且为先到先处理，新到数据放在暂存队列之后；
			byte[] myNewReceiveBuffer = 
					new byte[receiveBufferWait.length + receiveBufferNew.length];
			System.arraycopy(receiveBufferWait, 0, 
					myNewReceiveBuffer, 0, receiveBufferWait.length);
			System.arraycopy(receiveBufferNew, 0, myNewReceiveBuffer, 
					receiveBufferWait.length, receiveBufferNew.length);
			receiveBufferWait = myNewReceiveBuffer;
		} else {
			//暂存队列为空，新数据去掉结尾补齐的字节0后存入暂存队列
			if (myBufferNewEndIndex + 1 == receiveBufferNew.length) {
				//结尾没有补齐的字节0，直接赋值
				receiveBufferWait = receiveBufferNew;
			} else {
				byte[] myNewReceiveBuffer = new byte[myBufferNewEndIndex + 1];
				System.arraycopy(receiveBufferNew, 0, myNewReceiveBuffer, 0, (myBufferNewEndIndex + 1));
				receiveBufferWait = myNewReceiveBuffer;
			}
		}
		List<byte[]> mySscmdBufferList = new ArrayList<>();
		int myNextWhileIndex = 0, mySscmdBeginIndex = -1, mySscmdEndIndex = -1;
		byte[] zbBit = new byte[6], zeBit = new byte[6], mySscmdBinary;
		//sscmd开始标记 <Z->B>
		zbBit[0] = 0x3C;
		zbBit[1] = 0x5A;
		zbBit[2] = 0x2D;
		zbBit[3] = 0x3E;
		zbBit[4] = 0x42;
		zbBit[5] = 0x3E;
		//sscmd结束标记 <Z<-E>
		zeBit[0] = 0x3C;
		zeBit[1] = 0x5A;
		zeBit[2] = 0x3C;
		zeBit[3] = 0x2D;
		zeBit[4] = 0x45;
		zeBit[5] = 0x3E;
		// Each pass finds the next start marker from myNextWhileIndex, then the first end marker
		// after it, and cuts out the frame with both markers included.
		while (receiveBufferWait != null && receiveBufferWait.length - myNextWhileIndex > 0) {
			//开始分析
			mySscmdBeginIndex = -1;
			mySscmdEndIndex = -1;
			//第一个开始标记循环
			for (int i = myNextWhileIndex; i < receiveBufferWait.length; ++i) {
				// The length check keeps i + j inside the buffer, so a marker cut off at the end
				// of the data is not matched yet.
				if (receiveBufferWait[i] == zbBit[0] && receiveBufferWait.length >= i + zbBit.length) {
					mySscmdBeginIndex = i;
					for (int j = 1; j < zbBit.length; ++j) {
						if (receiveBufferWait[i + j] != zbBit[j]) {
							mySscmdBeginIndex = -1;
							break;
						}
					}
					//后面的字符有不相等的，跳过当前位，继续循环
					if (mySscmdBeginIndex == -1) {
						continue;
					} else {
						//找到了
						break;
					}
				}
			}
			// Bytes from myNextWhileIndex onward stay in the buffer; any frames already taken are
			// trimmed off after the loop.
			if (mySscmdBeginIndex == -1) {
				//没有sscmd开始标记，剩余数据留在暂存队列
				break;
			}
			//从开始标记之后查找结束标记
			myNextWhileIndex = mySscmdBeginIndex + zbBit.length;
			//查找第一个sscmd结束标记
			for (int i = myNextWhileIndex; i < receiveBufferWait.length; ++i) {
				if (receiveBufferWait[i] == zeBit[0] && receiveBufferWait.length >= i + zeBit.length) {
					mySscmdEndIndex = i;
					for (int j = 1; j < zeBit.length; ++j) {
						if (receiveBufferWait[i + j] != zeBit[j]) {
							mySscmdEndIndex = -1;
							break;
						}
					}
					//后面的字符有不相等的，跳过当前位，继续循环
					if (mySscmdEndIndex == -1) {
						continue;
					} else {
						//找到了
						break;
					}
				}
			}
			// When a frame has no end yet, the bytes before its start marker are dropped, and
			// resetting myNextWhileIndex to 0 keeps the trim after the loop from cutting again.
			if (mySscmdEndIndex == -1) {
				//没有sscmd结束标记，去掉开始标记前的所有数据，退出循环
				if (mySscmdBeginIndex != 0) {
					//从开始标记到结尾都是有效数据，存储数据准备下次后续数据到达后合并处理
					mySscmdBinary = new byte[receiveBufferWait.length - mySscmdBeginIndex];
					System.arraycopy(receiveBufferWait, mySscmdBeginIndex, 
							mySscmdBinary, 0, mySscmdBinary.length);
					receiveBufferWait = mySscmdBinary;
				}
				//下次从零开始
				myNextWhileIndex = 0;
				break;
			} else {
				//找到结束标记，结束索引移到标记之后
				mySscmdEndIndex += zeBit.length;
			}
			// Example: in a 40-byte buffer with a start marker at 0 and an end marker at 34, the
			// end becomes 40, which equals the length, so the buffer itself is taken and then
			// cleared.
			if (mySscmdBeginIndex == 0 && mySscmdEndIndex == receiveBufferWait.length) {
				//暂存数据正好是一个完整的sscmd
				mySscmdBinary = receiveBufferWait;
				//将此条字符串加入列表集合sscmd命令集合
				mySscmdBufferList.add(mySscmdBinary);
				//如果完整的sscmd占据了一个维护Socket流的全部内存，就让最终Socket流变为空，重新开始
				receiveBufferWait = null;
				//如果开始位置为0，这次切分完毕；仅有一条SSCMD
				myNextWhileIndex = 0;
			} else {
				// Example: an 80-byte buffer holding frames at 0..39 and 40..79 gives a 40-byte
				// copy and myNextWhileIndex 40; the second pass ends at 80, which equals the
				// length, and clears the buffer.
				mySscmdBinary = new byte[mySscmdEndIndex - mySscmdBeginIndex];
				System.arraycopy(receiveBufferWait, mySscmdBeginIndex, 
						mySscmdBinary, 0, mySscmdBinary.length);
				//将此条字符串加入列表集合sscmd命令集合
				mySscmdBufferList.add(mySscmdBinary);
				//检查是否已到数据末尾
				if (mySscmdEndIndex == receiveBufferWait.length) {
					//是以sscmd结束字符结束，重新开始
					receiveBufferWait = null;
					myNextWhileIndex = 0;
				} else {
					//不是以sscmd结束字符结束，设置好下次循环开始的索引地址，重新分析
					myNextWhileIndex = mySscmdEndIndex;
				}
			}
		}
		// Drops the bytes already consumed; trailing bytes after the last frame that hold no start
		// marker are kept for the next chunk.
		if (myNextWhileIndex != 0) {
			//去掉已经分析过的数据，剩余数据等待后续数据到达后合并解析
			if (receiveBufferWait != null) {
				byte[] mySscmdSaveBinary = 
						new byte[receiveBufferWait.length - myNextWhileIndex];
				System.arraycopy(receiveBufferWait, myNextWhileIndex, 
						mySscmdSaveBinary, 0, mySscmdSaveBinary.length);
				receiveBufferWait = mySscmdSaveBinary;
			}
		}

		// Frames are dispatched only after receiveBufferWait is settled, in the order they were
		// found.
		for (byte[] buffer : mySscmdBufferList) {
			if (buffer != null && buffer.length > 0) {
				// Decoded with the platform default charset.
				String receiveStr = new String(buffer);
				dealWithReceivedMsg(receiveStr);
			}
		}
	}
	
	class ParseThread extends Thread {
		@Override
		public void run() {
			// A pass runs even when the queue is empty; pop returns null and the parser returns at
			// once.
			while (isStart) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				byte[] receiveBufferNew = null;
				receiveBufferNew = pop();
				SocketReceiveStrParseToSscmd(receiveBufferNew);
			}
		}
	}
	
	public void dealWithReceivedMsg(String receiveStr) {
		//先把guid取出来，并判断是否与成员变量responStr 存的的一样；
		//如果不一样，记录新的guid并设置MainActivity.flag
		if (receiveStr.contains("\"guid\":\"")) {
			// The guid is the text between the "guid":" key and the following ","title" text; if
			// no ","title" follows, the rest of the string after the key is taken.
			String[] guidParts = receiveStr.split("\"guid\":\"");
			if (guidParts.length > 1) {
				guid = guidParts[1].split("\",\"title\"")[0];
			}
		}
		// A guid that differs from the last one sets MainActivity.flag; a repeated guid leaves the
		// flag as it is.
		if (guid != null) {	
			if (!responStr.equals(guid)) {
				responStr = guid;
				MainActivity.flag = true;
			}
		}

		LogUtil.v("服务器原消息:" + receiveStr);
		// Fixed layout: characters 26 to 33 hold the message type, and the payload runs from index
		// 76 up to the last six characters, which the end marker occupies, so 82 is the shortest
		// usable length. For example, 100 characters give an 18-character payload.
		if (receiveStr.length() < 82) {
			LogUtil.v("服务器消息长度不足，已丢弃");
			return;
		}
		String typeStr = receiveStr.substring(26, 34);
		int type;
		try {
			type = Integer.parseInt(typeStr);
		} catch (NumberFormatException e) {
			LogUtil.v("服务器消息类型无法解析，已丢弃");
			return;
		}
		TranObject<String> o = new TranObject<>(type);
		o.setObject(receiveStr.substring(76, receiveStr.length()-6));
		//推送
		EventBus.getDefault().post(new MessageEvent(o));
		// Records when the message arrived; ClientOutputThread compares this time against the
		// heartbeat interval to decide whether to reconnect.
		AppContext.systemTime = System.currentTimeMillis();
	}
}
