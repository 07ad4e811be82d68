/*
 * Turns log lines whose message is hex-encoded between two backslashes back into readable text.
 * Each line is split into its leading text and the hex run, and the hex is decoded to bytes that
 * become a string in the platform's default charset. The constructor does this for a whole string
 * held in memory and keeps the result for getText. main streams one file into another, echoing
 * each decoded line to standard output.
 */
package com.sydalor.diag.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

public class DecryptLogger {
	private String text ;

	public DecryptLogger(String input) {
		text = "";
		String line;
		String[] texts = {"",""};
		BufferedReader br = new BufferedReader(new StringReader(input));
		try {
			while ((line = br.readLine()) != null) {
				texts = splitLine(line);
				// Lines are joined with CRLF whatever the platform; a line with fewer than two
				// backslashes keeps its text and gains nothing decoded.
				text += texts[0] + new String(hexToBytes(texts[1])) + "\r\n";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public String getText(){
		return text;
	}
	
	private static byte[] hexToBytes(String hex) {
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		// Fills the array from its end while reading pairs from the end of the string, e.g. "4142"
		// gives len 2: j starts at 2, puts 0x42 in bytes[1], then 0x41 in bytes[0]. An odd-length
		// string loses its last character ("414" yields only 0x41), and a non-hex pair makes
		// parseInt throw NumberFormatException.
		for (int i = 0, j = (len - 1) * 2; i < len; i++, j -= 2) {
			bytes[len - 1 - i] = (byte) (Integer.parseInt(hex.substring(j, j + 2), 16) & 0xFF);
		}
		return bytes;
	}

	/**
	 * Splits a line into the text before the first backslash and the text between the first and
	 * second backslash. A line without two backslashes is returned whole, with an empty hex part.
	 */
	private static String[] splitLine(String line) {
		int pos = 0;
		int pos2 = 0;
		String[] texts = new String[2];
		if ((pos = line.indexOf("\\")) != -1 && (pos2 = line.indexOf("\\", pos + 1)) != -1) {
			texts[0] = line.substring(0, pos);
			texts[1] = line.substring(pos + 1, pos2);
		} else {
			texts[0] = line;
			texts[1] = "";
		}
		return texts;
	}

	private static void printUsage() {
		System.out
				.println("Usage:\n%java -cp . com.sydalor.uni.util.DecryptLogger <input file> <output file>");
	}

	public static void main(String args[]) {
		BufferedReader br = null;
		BufferedWriter bw = null;
		String line;
		String strB;
		String[] texts = new String[2];

		// Both an input and an output path are required; with fewer arguments only the usage text
		// is printed.
		if (args.length < 2) {
			printUsage();
			return;
		}

		try {
			br = new BufferedReader(new FileReader(args[0]));
			bw = new BufferedWriter(new FileWriter(args[1]));
			while ((line = br.readLine()) != null) {
				texts = splitLine(line);
				strB = texts[0] + new String(hexToBytes(texts[1]));
				System.out.println(strB);
				bw.write(strB, 0, strB.length());
				bw.newLine();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Any exception while closing is swallowed, so the method always ends quietly once the
			// streams are released.
			try {
				if (br != null) {
					br.close();
				}
				if (bw != null) {
					bw.flush();
					bw.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
