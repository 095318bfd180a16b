/*
 * Wraps zip4j to extract a whole archive into a directory, and to create an archive from one file
 * or one folder. Extraction checks validity first, then sets the password if one was given.
 * Creation deflates at normal level. With a non-null password it also encrypts with AES-256;
 * without one, entries are stored unencrypted.
 */
package com.zaldavan.orm.base.utils;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtils {

    /**
     * 解压缩
     * @param zipFilePath
     * @param targetDirPath
     * @param password
     * @throws Exception
     */
    private static void extractZip(String zipFilePath,String targetDirPath,String password)throws Exception {

        try {
            // Validation runs before any password is set, so a missing or malformed file fails
            // with the same message whatever the password.
            ZipFile mZipFile = new ZipFile(zipFilePath);
            if (!mZipFile.isValidZipFile()) {
                throw new ZipException("文件不合法或不存在");
            }

            if (StringUtils.notNull(password)) {
                mZipFile.setPassword(password);
            }
            mZipFile.extractAll(targetDirPath);

        } catch (ZipException e) {
            logger.e(e);
            throw new Exception(e.getMessage());

        }

    }

    /**
     * 创建zip
     * @param zipFilePath
     * @param targetDirPath
     * @param password
     * @throws CloneNotSupportedException
     * @throws ZipException
     */
    private  static void createZip(String zipFilePath,String targetDirPath,String password)throws CloneNotSupportedException, ZipException {

        // Despite the names, targetDirPath is the archive to write and zipFilePath is the source
        // to add.
        ZipFile mZipFile = new ZipFile(targetDirPath);

        File tarFile=mZipFile.getFile();

        // Missing parent directories are created so the archive can be written. An existing
        // archive is deleted so it is rebuilt rather than having entries added to it.
        if (!tarFile.getParentFile().exists()) {
            tarFile.getParentFile().mkdirs();
        }
        if(tarFile.exists()){
            tarFile.delete();
        }


        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // 压缩方式
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // 压缩级别
        // A null-like password leaves entries unencrypted. Any other value turns on AES with a
        // 256-bit key using that password.
        if (StringUtils.isNull(password)) {
            parameters.setEncryptFiles(false);
        } else {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); // 加密方式
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256); // 加密位数强度

            parameters.setPassword(password);
        }


        File fileOrDirFile=new File(zipFilePath);
        // A directory goes through addFolder; any other path goes through addFile.
        if(fileOrDirFile.isDirectory()){
            mZipFile.addFolder(fileOrDirFile,parameters);
        }else {
            mZipFile.addFile(fileOrDirFile,parameters);
        }


    }

    /**
     * 解压zip文件
     * @param sourceZipPath
     * @param toPath
     * @param unzipPassword
     */
    public static void unZip(String sourceZipPath, String toPath, String unzipPassword) throws Exception {
        // Arguments keep their order: archive path, destination directory, password.
        extractZip(sourceZipPath,toPath,unzipPassword);

    }

    /**
     * 压缩文件
     * @param from
     * @param to
     * @param zipPassword
     * @throws CloneNotSupportedException
     * @throws ZipException
     */
    public static void zip(String from, String to, String zipPassword)
            throws CloneNotSupportedException, ZipException {
        createZip(from,to,zipPassword);
    }

}
