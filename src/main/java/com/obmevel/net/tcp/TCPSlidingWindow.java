/*
 * Base for the send and receive windows. It holds a ring buffer of 0xffff + 2*1460 = 68455 bytes,
 * an ISN, and an array of absolute sequence pointers whose count the subclass chooses. Pointers
 * are longs that keep growing past 2^32. getPointerDifference compares them with 32-bit wire
 * sequence numbers, and pointerToBufferIndex maps them to ring offsets counted from the ISN. The
 * read and write helpers split copies that cross the end of the ring.
 */
package com.obmevel.net.tcp;

import com.obmevel.util.log.JxLogger;

import java.security.SecureRandom;
import java.util.Random;

public abstract class TCPSlidingWindow {

	/**
	 * 日志
	 */
	protected final JxLogger log = new JxLogger(this);

	/**
	 * 默认最大分段大小 {@value}
	 */
	public static final int DEFAULT_MAX_SEGMENT_SIZE = 1460;

	/**
	 * 最大序号 {@value}
	 */
	public static final long SEQUENCE_MAX_VALUE = 0xffffffffL;
	/**
	 * 最大窗口字节数
	 */
	protected static final int MAX_WINDOW_SIZE = 0xffff;


	/**
	 * 缓冲区大小
	 */
	private int bufferSize = MAX_WINDOW_SIZE + 2 * DEFAULT_MAX_SEGMENT_SIZE;


	/**
	 * 最大字节窗口大小
	 */
	private int windowSize = MAX_WINDOW_SIZE;

	/**
	 * 起始序号
	 */
	private long isn = 0;

	/**
	 * 窗口缓冲区
	 */
	private byte[] buffer = null;

	/**
	 * 最大分段大小
	 */
	private int maxSegmentSize = DEFAULT_MAX_SEGMENT_SIZE;

	/**
	 * 指针
	 */
	private long[] pointers = null;

	private TCPConnection connection = null;

	/**
	 * 构造方法
	 * @param pointerSize 指针数量
	 */
	public TCPSlidingWindow(TCPConnection connection, int pointerSize) {
		this.connection = connection;
		pointers = new long[pointerSize];
		//分配缓冲区
		buffer = new byte[getBufferSize()];
		// The random int is masked to the unsigned 32-bit range 0..0xffffffff; setISN also moves
		// every pointer to it.
		setISN(random.nextInt() & 0xffffffffL);
	}

	/**
	 * 获得TCP连接
	 * @return
	 */
	public TCPConnection getTCPConnection() {
		return connection;
	}

	/**
	 * 获得最大分段大小
	 * @return
	 */
	public int getMaxSegmentSize() {
		return maxSegmentSize;
	}

	/**
	 * 设置起始序号
	 * @param isn
	 */
	public void setISN(long isn) {
		this.isn = isn;
		for(int index = 0; index < pointers.length; index++) {
			pointers[index] = isn;
		}
	}

	/**
	 * 获得起始序号
	 * @return
	 */
	public long getISN() {
		return isn;
	}

	/**
	 * 设置窗口大小
	 * @param size
	 */
	public void setSize(int size) {
		//窗口大小须大于最大分段大小
		if(size > maxSegmentSize && size < MAX_WINDOW_SIZE) {
			windowSize = size;
		}
	}

	/**
	 * 获得窗口大小
	 * @return
	 */
	public int getSize() {
		return windowSize;
	}

	private int getBufferSize() {
		return bufferSize;
	}

	/**
	 * 获得缓冲区
	 * @return
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * 计算指针和相对指针的差值
	 * @param index
	 * @param relativePointer
	 * @return
	 */
	public int getPointerDifference(int index, long relativePointer) {
		long value = pointers[index];
		// The result is the wire value minus the pointer, narrowed to int. For example, with the
		// pointer at 0xffffff00 and wire 0x10, the narrowing yields 272, the distance across the
		// 2^32 wrap.
		long diff = relativePointer - value;
		// The correction applies only when the pointer is within one buffer length of the 32-bit
		// limit and the raw difference is below -Integer.MAX_VALUE; it then shifts the wire value
		// up by 2^32.
		if(diff < 0 && value + getBufferSize() > SEQUENCE_MAX_VALUE) {
			//绝对指针超过最大值，计算差值
			if(diff < - Integer.MAX_VALUE) {	//这个都超过最大负值了，应该是正确的
				diff = relativePointer - value - SEQUENCE_MAX_VALUE - 1;
			}
		}
		return (int)diff;
	}

	/**
	 * x为绝对指针，返回x，如果x大于最大值，返回x-最大值
	 * @param pointer
	 * @return
	 */
	public static long computeRelativePointer(long pointer) {
		// Subtracts 2^32 once, for example 0x100000005 becomes 5.
		if(pointer > SEQUENCE_MAX_VALUE) {
			pointer -= (SEQUENCE_MAX_VALUE + 1);
		}
		return pointer;
	}

	/**
	 * 指针移动，正数前移，负数后移
	 * @param index
	 * @param incrementLength
	 */
	public void incAbsolutePointer(int index, long incrementLength) {
		pointers[index] += incrementLength;
	}

	/**
	 * 设置指针
	 * @param index
	 * @param value
	 */
	public void setAbsolutePointer(int index, long value) {
		pointers[index] = value;
	}

	/**
	 * 获得指针
	 * @param index
	 * @return
	 */
	public long getAbsolutePointer(int index) {
		return pointers[index];
	}

	/**
	 * 将绝对指针转化为缓冲区指针
	 * @param pointer
	 * @return
	 */
	public int pointerToBufferIndex(long pointer) {
		long isn = getISN();
		int bufferSize = getBufferSize();
		// Computes (pointer - ISN) modulo the buffer size. For example, with ISN 1000, the pointer
		// 1000 + 68455 + 10 maps to index 10.
		return (int)(pointer - isn - ((int)((pointer - isn) / bufferSize)) * bufferSize);
	}

	/**
	 * 将数据写入缓冲区
	 * @param data
	 * @param offset
	 * @param length
	 * @param pointer
	 */
	protected void writeToBuffer(byte[] data, int offset, int length, long pointer) {
		byte[] buffer = getBuffer();
		//缓冲区位置
		int bufferPointer = pointerToBufferIndex(pointer);
		// A copy that would reach the end of the buffer is split. For example, index 68400 with
		// length 100 writes 55 bytes at the end and 45 at the start; length must not exceed the
		// buffer size.
		if(bufferPointer + length < buffer.length) {
			try {
				System.arraycopy(data, offset, buffer, bufferPointer, length);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw e;
			}
		}
		else {
			//分两段写入
			int seg1Len = buffer.length - bufferPointer;
			System.arraycopy(data, offset, buffer, bufferPointer, seg1Len);
			System.arraycopy(data, offset + seg1Len, buffer, 0, length - seg1Len);
		}
	}

	/**
	 * 从缓冲区读取数据
	 * @param data
	 * @param offset
	 * @param pointer
	 * @param readSize
	 */
	public int readFromBuffer(byte[] data, int offset, long pointer, int readSize) {
		int bufferPointer = pointerToBufferIndex(pointer);

		// A zero or negative size copies nothing and is returned unchanged.
		if(readSize > 0) {

			//读取到数据
			byte[] buffer = getBuffer();

			if(bufferPointer + readSize < buffer.length) {
				System.arraycopy(buffer, bufferPointer, data, offset, readSize);
			} else {
				//分两段读取
				int seg1len = buffer.length - bufferPointer;
				System.arraycopy(buffer, bufferPointer, data, offset, seg1len);
				System.arraycopy(buffer, 0, data, offset + seg1len, readSize - seg1len);
			}
		}

		return readSize;
	}

	/**
	 * Shared by all windows to pick initial sequence numbers.
	 */
	static final private Random random = new SecureRandom();

}
