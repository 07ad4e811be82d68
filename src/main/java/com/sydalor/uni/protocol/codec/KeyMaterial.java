package com.sydalor.uni.protocol.codec;

/**
 * コーデックで使われるキー情報を示します。<br>
 *
 */
public class KeyMaterial {
	private byte[] data;


	/**
	 * キーの生のバイトデータ(Keyspecを作るときに利用する)を指定してオブジェクトを構築します
	 * @param data キーの生バイト
	 */
	public KeyMaterial(byte[] data) {
		super();
		this.data = data;
	}
	
	
	/**
	 * なにもないキー情報を作成します。<br>
	 * これはコーデック実装にてデフォルトのキー情報を使う場合に使われます。
	 */
	public KeyMaterial(){
		
	}
	
	/**
	 * 生バイトを取得します
	 * @return 生バイトデータ
	 */
	public byte[] getData() {
		return data;
	}
}
