/*
 * Gives BundleBridge its file primitives: verify checks a package before use, and copyDirectory
 * and deleteTree walk trees without following symbolic links. replaceDirectory builds on both to
 * swap a directory through a staged copy, so a failed swap leaves the old content in place.
 */
package com.zl.zlfw.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hash-checked package validation and staged directory replacement. */
public final class BundleFiles {
    private BundleFiles() {
    }

    public static void verify(File file, long size, String sha256) throws IOException {
        // Rejected before hashing unless the file exists, holds 1 byte to 100 MiB (104857600
        // bytes), has exactly the stated length, and the expected hash is 64 lowercase hex digits;
        // uppercase hex fails the pattern.
        if (!file.isFile() || size < 1 || size > 100L * 1024L * 1024L || file.length() != size
                || sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("资源包长度无效");
        }
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) {
                actual.append(String.format("%02x", value & 0xff));
            }
            // The digest is hex-encoded in lowercase to match that form, and MessageDigest.isEqual
            // does not stop at the first differing byte.
            if (!MessageDigest.isEqual(
                    actual.toString().getBytes("UTF-8"), sha256.getBytes("UTF-8"))) {
                throw new IOException("资源包SHA-256校验失败");
            }
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Merges source into target without clearing target first, so files already in target stay;
     * each copied file is synced to disk.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        if (!source.isDirectory()) {
            throw new IOException("资源目录不存在");
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("无法创建资源目录");
        }
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("资源目录无法读取");
        }
        for (File child : children) {
            // A child whose canonical path is not source/name resolves elsewhere, which is how a
            // symbolic link shows up, so the copy stops.
            if (!child.getCanonicalFile().equals(new File(source.getCanonicalFile(), child.getName()))) {
                throw new IOException("不支持符号链接");
            }
            File copied = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, copied);
            } else {
                try (InputStream input = new FileInputStream(child);
                        FileOutputStream output = new FileOutputStream(copied)) {
                    byte[] buffer = new byte[65536];
                    for (int size; (size = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, size);
                    }
                    output.getFD().sync();
                }
            }
        }
    }

    /**
     * Copies source to target.restore, moves target aside to target.failed, renames the copy into
     * place and then deletes the old content; source itself is left intact.
     */
    public static void replaceDirectory(File source, File target) throws IOException {
        File staged = new File(target.getParentFile(), target.getName() + ".restore");
        File failed = new File(target.getParentFile(), target.getName() + ".failed");
        deleteTree(staged);
        copyDirectory(source, staged);
        deleteTree(failed);
        if (target.exists() && !target.renameTo(failed)) {
            throw new IOException("无法隔离旧资源");
        }
        if (!staged.renameTo(target)) {
            // If the final rename fails, the old content is moved back before the error, so target
            // is not left missing.
            if (failed.exists()) {
                failed.renameTo(target);
            }
            throw new IOException("资源原子切换失败");
        }
        deleteTree(failed);
    }

    public static void deleteTree(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        // For a symbolic link the canonical path differs from parent/name, so only the link itself
        // is deleted and its target is never entered; file must have a parent directory.
        boolean singleEntry = file.getCanonicalFile().equals(new File(file.getParentFile().getCanonicalFile(), file.getName()));
        if (file.isDirectory() && singleEntry) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("目录无法读取");
            }
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("无法删除临时资源");
        }
    }
}
