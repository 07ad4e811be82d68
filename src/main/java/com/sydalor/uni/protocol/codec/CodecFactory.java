/*
 * Builds packet codecs from a fixed list of codec classes. A static initializer instantiates each
 * listed class once, reads its name and maps that name to the class. create and
 * createWithDefaultKey look up a class by name and return a new instance set up with either the
 * given key or the codec's own default key. createRegistry instead builds one keyed instance per
 * class and gives CodecRegistry an id map and a name map of those shared instances.
 */
package com.sydalor.uni.protocol.codec;

import com.sydalor.uni.protocol.codec.aes.AesCodec;
import com.sydalor.uni.protocol.codec.plain.RawCodec;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * コーデックのインスタンスを生成するためのファクトリ
 * ユニバーサル通信が提供するコーデックを生成するにはこのクラスを利用します。<br>
 * 新しくコーデックを作成・登録したい場合、このクラス内部の設定をします。
 *
 * @see PacketCodec
 */
public class CodecFactory {

    private static Logger logger = Logger.getLogger("packet");

    /**
     * Maps a codec name to its Class, not to an instance, so every create call makes a new codec
     * object.
     */
    private static Map codecsByName;

    /**
     * Order matters here: if two classes report the same name or id, the later entry overwrites
     * the earlier one in the maps.
     */
    private static final Class[] codecTypes = new Class[]{
            RawCodec.class
            , AesCodec.class
    };

    static{
        codecsByName = new ConcurrentHashMap();
        for(Class type : codecTypes){
        	Object obj = null;
            try {
				obj = type.newInstance();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Could not instantiate an object of the class: " + type, e);
				continue;
			}
            // A listed class that is not a PacketCodec is skipped and cannot be created by name.
            if (obj instanceof PacketCodec) {
            	PacketCodec codec = (PacketCodec) obj;
            	codecsByName.put(codec.getName(), type);
            }
        }
    }
    
	/**
	 * コーデック名を指定してコーデックのインスタンスを生成します。
	 * この時に、このファクトリで持つ名前リストから推測したコーデッククラスのインスタンスを生成し、与えられたキーを設定します。
	 *
	 * @param name コーデック名
	 * @param key キー情報
	 * @return 生成されたコーデック
	 */
	public static final PacketCodec create(String name,KeyMaterial key) throws NoSuchProviderException{
		// A name not registered in the static initializer gives a null class and
		// NoSuchProviderException. ConcurrentHashMap.get throws NullPointerException for a null
		// name.
		Class type = (Class) codecsByName.get(name);
		if(type == null){
			throw new NoSuchProviderException();
		}

		PacketCodec codec = null;
		try {
			codec = (PacketCodec)type.newInstance();
			codec.setKey(key);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not instantiate an object of the class: " + type, e);
		}
		// codec is null here only when newInstance threw. After logging, that case reaches the
		// caller as NoSuchProviderException.
		if(codec == null){
			throw new NoSuchProviderException();
		}
		return codec;
	}

	public static final PacketCodec createWithDefaultKey(String name) throws NoSuchProviderException{
		Class type = (Class) codecsByName.get(name);
		if(type == null){
			throw new NoSuchProviderException();
		}

		PacketCodec codec = null;
		try {
			codec = (PacketCodec)type.newInstance();
			// The instance supplies its own default key, such as AesCodec's 16-byte default or
			// RawCodec's data-less KeyMaterial, which RawCodec ignores.
			codec.setKey(codec.getDefaultKey());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not instantiate an object of the class: " + type, e);
		}
		if(codec == null){
			throw new NoSuchProviderException();
		}
		return codec;
	}
    
	/**
	 * コーデックレジストリを作成します。<br>
	 * 実装ではこのファクトリで持つリストにあるコーデッククラスのインスタンスを生成し、そのID→インスタンスのディクショナリーを作成します。<br>
	 * デフォルトキーが設定された状態でreadyの状態になるように実装されます。
	 *
	 *@return 作成されたコーデックレジストリ
	 */
	public static final CodecRegistry createRegistry(){
		CodecRegistry registry = new CodecRegistry();
		Map codecsById = new ConcurrentHashMap();
		// This local map hides the static field and maps a name to a codec instance rather than to
		// a Class.
		Map codecsByName = new ConcurrentHashMap();

		for(Class type : codecTypes){
			Object obj = null;
			try {
				obj = type.newInstance();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Could not instantiate an object of the class: " + type, e);
				continue;
			}
            if (obj instanceof PacketCodec) {
            	PacketCodec codec = (PacketCodec) obj;
            	codec.setKey(codec.getDefaultKey());	//デフォルトのキーを設定する
            	// getTypeId is autoboxed to Byte, which is the same key type CodecRegistry.decode
            	// uses when it looks up src[2].
            	codecsById.put(codec.getTypeId(), codec);
            	codecsByName.put(codec.getName(), codec);
            }
        }
		registry.setCodecsByName(codecsByName);
		registry.setCodecsById(codecsById);
		return registry;
	}

}
