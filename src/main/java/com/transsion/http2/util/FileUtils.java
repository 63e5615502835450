package com.transsion.http2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class FileUtils {

    /**
     * The file as UTF-8 text, or null when there is no such file.
     */
    public static String read(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(String path, byte[] bytes) throws IOException {
        Files.write(new File(path).toPath(), bytes);
    }

    /**
     * The md5 of the file in lowercase hex, or null when it can't be read.
     */
    public static String getFileMD5String(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Deletes the file at path and its siblings named after it plus ".", such as its temp,
     * slice and block files.
     */
    public static boolean deleteFiles(String path) {
        File file = new File(path);
        boolean deleted = deleteFile(path);
        File[] siblings = file.getAbsoluteFile().getParentFile().listFiles();
        if (siblings != null) {
            for (File sibling : siblings) {
                if (sibling.getName().startsWith(file.getName() + ".")) {
                    deleted &= sibling.delete();
                }
            }
        }
        return deleted;
    }

    /**
     * Writes the files one after another into dest, then deletes them. False on any error.
     */
    public static boolean mergeFiles(String[] paths, String dest) {
        try (OutputStream out = new FileOutputStream(dest)) {
            for (String path : paths) {
                Files.copy(new File(path).toPath(), out);
            }
        } catch (IOException e) {
            return false;
        }
        for (String path : paths) {
            deleteFile(path);
        }
        return true;
    }
}
