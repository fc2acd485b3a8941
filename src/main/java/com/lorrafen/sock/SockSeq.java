package com.lorrafen.sock;

/*
 * 序列类
 * 用于产生全局唯一的序列号
 */
public class SockSeq {
	/* 上次序列号 */
	private static int nSeq = 0;
	
	/* 锁，保证使用一致 */
	private static Object lock = new Object();
	
	/*
	 * 功    能：获取序列号
	 * 输    入：
	 * 输    出：序列号
	 */
	public static int getSeq(){
		synchronized (lock) {	
			// Wraps from Integer.MAX_VALUE to 0, so numbers repeat but never go negative.
			if(Integer.MAX_VALUE > nSeq){
				nSeq++;
			} else {
				nSeq = 0;
			}
			
			return nSeq;
		}
	}
	
}
