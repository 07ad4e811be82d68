/*
 * Builds a 62-character table of letters and digits once, in the static initializer, and draws
 * characters from it at random to form strings.
 */
package com.sydalor.og.routing;

/**
 * 英数文字列を生成するためのクラス
 * 
 */
public class AlphanumericGenerator {

    /** 英数字が格納されているテーブル */
    private static char[] ALPHABET = null;

    static {
        // The table holds a–z at indexes 0–25, A–Z at 26–51 and 0–9 at 52–61.
        ALPHABET = new char[26 + 26 + 10];
        int index = 0;

        // 小文字のアルファベット: 26文字
        char alphabet = 'a';
        for (int i = 0; i < 26; i++) {
            ALPHABET[index++] = alphabet++;
        }

        // 大文字のアルファベット: 26文字
        alphabet = 'A';
        for (int i = 0; i < 26; i++) {
            ALPHABET[index++] = alphabet++;
        }

        // 数字: 10文字
        alphabet = '0';
        for (int i = 0; i < 10; i++) {
            ALPHABET[index++] = alphabet++;
        }
    }

    /**
     * 設定されているアルファベットを出力する。
     * コンソールに文字が出力される。
     * デバッグ用。
     */
    public static final void printAlphabet() {
        for (int i = 0; i < ALPHABET.length; i++) {
            System.out.println(ALPHABET[i]);
        }
    }

    /**
     * ランダム文字列を作成して返す
     * @param length 作成される文字数
     * @return ランダム生成された文字列
     */
    public static final String randomString(int length) {
        String str = "";
        // A length of zero or less skips the loop.
        for (int i = 0; i < length; i++) {
            // アルファベットテーブルの索引をランダムに取得し、その値から文字を取得して結合
            char alpha = ALPHABET[(int) (Math.random() * (double) ALPHABET.length)];
            str += alpha;
        }
        return str;
    }
}
