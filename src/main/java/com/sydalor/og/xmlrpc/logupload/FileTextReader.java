/*
 * Reads a whole text file into one string, ending each line with CRLF whatever endings the file
 * used. The constructor opens the file with the platform default charset and readAll closes it, so
 * only the first readAll call returns the content.
 */
package com.sydalor.og.xmlrpc.logupload;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileTextReader {

    private BufferedReader reader;

    public FileTextReader(String filePath) {
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filePath)));
        } catch (FileNotFoundException e) {
            // A missing file leaves reader null; readAll then catches the resulting exception and
            // returns an empty string.
            System.out.println(filePath + " is not exist.");
        }
    }

    public String readAll() {
        String line = "";
        String allLine = "";
        try {
            while ((line = reader.readLine()) != null) {
                allLine += line + "\r\n";
            }
        } catch (Exception e) {
            return allLine;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return allLine;
    }

}
