/*
 * Carries one tray notification from a posting thread to the BalloonTray event loop, which reads
 * its fields directly: either a message with an icon kind, an optional link and a blocking flag,
 * or a list of choices.
 */
package com.sydalor.og.gui;

// タスクトレイで表示する通知
public class Notification {

	String message;
	int kind;
	String url;
	String[] args;
	
	Notification(String[] args, int kind) {
		this.args = args;
		this.kind = kind;
	}

	Notification(String message, int kind) {
		this.message = message;
		this.kind = kind;

	}
	
	/** 
	 * メッセージに添えるリンクを設定します。
	 * @param link
	 */
	void setUrl(String link) {
		this.url = link;
	}
    

	private boolean blocking = false;
	/**
	 * trueに設定すると，メッセージボックスで表示し、閉じられるまで呼び出し側を待たせます。
	 * @param value
	 */
	void setBlocking(boolean value) {
		blocking = value;
	}
    
	boolean isBlocking() {
		return blocking;
	}
}
