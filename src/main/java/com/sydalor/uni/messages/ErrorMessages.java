/*
 * Maps one-byte result codes to Japanese message strings. The map is filled once in the static
 * block and read through getMessage.
 */
package com.sydalor.uni.messages;

import java.util.HashMap;

public class ErrorMessages {
	/**
	 * Codes are not contiguous: they run 0 to 12, then 20, 30 to 34, 50, 60, 70 and 100.
	 */
	public static final byte CONNECT_FAILED = 0;
	public static final byte EMPTY_INPUT = 1;
	public static final byte DB_ERROR = 2;
	public static final byte WRONG_PASSWORD = 3;
	public static final byte NOT_LOGGED_IN = 4;
	public static final byte ALREADY_LOGGED_IN = 5;
	public static final byte NOT_REGISTERED = 6;
	public static final byte REGISTERED = 7;
	public static final byte MAIL_SEND_ERROR = 8;
	public static final byte USER_NOT_CONNECTED = 9;
	public static final byte CHANNEL_ALREADY_ADDED = 10;
	public static final byte CHANNEL_NOT_ADDED = 11;
	public static final byte INVALID_CHANNEL = 12;
	public static final byte SERVER_MAINTENANCE = 20;
	public static final byte UNSUPPORTED_QUERY = 50;
	public static final byte SUCCESS = 60;
	public static final byte SERVER_ERROR = 30;
	public static final byte INVALID_CHANNEL_XML = 31;
	public static final byte IMAGE_NODE_NOT_FOUND = 32;
	public static final byte UNKNOWN_ERROR = 70;
	public static final byte ALREADY_SENT = 33;
	public static final byte INIT_FAILED = 34;
	public static final byte RESERVED_CODE_100 = 100;
	
	/**
	 * Raw map whose keys are boxed Byte values, because each put autoboxes a byte constant. A
	 * lookup with an Integer key, such as MESSAGES.get(2), would find nothing.
	 */
	public static HashMap MESSAGES = new HashMap();
	
	static {
		
		MESSAGES.put(CONNECT_FAILED, ".netクライアントとの接続ができません。");
		MESSAGES.put(EMPTY_INPUT, "入力内容が空文字です。");
		MESSAGES.put(DB_ERROR, "DB処理にエラーが発生しました。");
		MESSAGES.put(WRONG_PASSWORD, "パスワードが不正です。");
		MESSAGES.put(NOT_LOGGED_IN, "仮登録されていません。");
		MESSAGES.put(ALREADY_LOGGED_IN, "既に仮登録を行っているユーザです。");
		MESSAGES.put(NOT_REGISTERED, "本登録されていません。");
		MESSAGES.put(REGISTERED, "本登録されています。");
		MESSAGES.put(MAIL_SEND_ERROR, "メール配信中にエラーが発生しました。");
		MESSAGES.put(USER_NOT_CONNECTED, "ユーザと接続されていません.");
		// SERVER_MAINTENANCE is put out of numeric order, which has no effect on a hash map.
		MESSAGES.put(SERVER_MAINTENANCE, "ただ今サーバーメンテナンス中です。");
		MESSAGES.put(CHANNEL_ALREADY_ADDED, "チャンネルは既に追加されています。");
		MESSAGES.put(CHANNEL_NOT_ADDED, "チャンネルは追加されていません。");
		MESSAGES.put(INVALID_CHANNEL, "不正なチャンネル情報です。");
		MESSAGES.put(UNSUPPORTED_QUERY, "サポートしていないクエリが受信されました。");
		MESSAGES.put(SERVER_ERROR, "サーバでエラーが発生しました。");
		MESSAGES.put(INVALID_CHANNEL_XML, "チャンネルXMLファイルが不正です");
		MESSAGES.put(UNKNOWN_ERROR, "不明なエラーが発生しました。");
		MESSAGES.put(IMAGE_NODE_NOT_FOUND, "映像を取得するための上位ノードが見つかりません");
		MESSAGES.put(INIT_FAILED, "初期化に失敗しました");
		MESSAGES.put(ALREADY_SENT, "すでに配信しています");
	}

	/**
	 * Returns null for any code with no entry, such as SUCCESS and RESERVED_CODE_100.
	 */
	public static String getMessage(byte code) {
		// The byte parameter boxes to Byte and so matches the stored keys; for example,
		// getMessage(DB_ERROR) returns the text stored under code 2.
		return (String) MESSAGES.get(code);
	}
}
