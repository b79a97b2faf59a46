package com.gallelio.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class EpubManipulator {

    /**
     * The whole file at the given path as UTF-8 text, or "" when it cannot be read.
     */
    public static String readPage(String absoluteFilePath) {
        try (InputStream in = new FileInputStream(absoluteFilePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
