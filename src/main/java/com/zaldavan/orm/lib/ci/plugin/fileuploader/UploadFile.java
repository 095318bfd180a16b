/*
 * Holds one upload task: its settings as filled in by the plugin, its byte ranges, and the state
 * shared with the plugin's threads for cancelling. splitChunks turns startOffset, length,
 * uploadType and chunkSize into an ordered list of Chunk ranges, and also sets chunkCount and md5.
 * It must run before buildParams, which sends those values as form fields for each chunk's
 * request.
 */
package com.zaldavan.orm.lib.ci.plugin.fileuploader;

import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传任务及其分片信息
 */
public class UploadFile {
    /**
     * Filled only by splitChunks. List order is upload order, and each chunk's index equals its
     * position.
     */
    public List<Chunk> chunks = new ArrayList<>();
    /**
     * Written by the plugin's handler thread when closing, and read by the worker between chunks
     * and after failures.
     */
    public boolean cancelled;
    public HttpURLConnection connection = null;
    public String url;
    public String fileId;
    public String filePath;
    public long fileSize;
    public long startOffset;
    /**
     * -1 means read from startOffset to the end of the file.
     */
    public long length;
    /**
     * 1 splits the range into chunkSize pieces. Any other value sends it as a single chunk.
     */
    public int uploadType;
    public long chunkSize;
    public int retryLimit;
    public String extraParams;
    public String md5;
    public int chunkCount;

    public UploadFile(String url) {
        this.url = url;
    }

    /**
     * A half-open byte range [start, end) of the file. index is its zero-based position, sent as
     * "chunk", and retryCount counts its failed attempts.
     */
    public class Chunk {
        public long start;
        public long end;
        public int index;
        public int retryCount;

        public long size() {
            return end - start;
        }
    }

    /**
     * The first chunk carries full file metadata, then the entries of the extraParams JSON, added
     * last so they can overwrite a standard key of the same name. Later chunks carry only fileId,
     * md5, chunks and chunk.
     */
    public LinkedHashMap<String, String> buildParams(Chunk chunk) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (chunk.index == 0) { // 第一分片，发送完整信息：
            params.put("fileId", fileId);
            params.put("chunks", "" + chunks.size());
            params.put("chunk", "" + chunk.index);
            params.put("fileExt", FileUtils.getExtensionName(filePath));
            params.put("fileName", FileUtils.getFileNameNoEx(FileUtils.getFileName(filePath)));
            params.put("fileSize", "" + fileSize);
            params.put("chunkSize", "" + chunkSize);
            params.put("md5", md5);
            params.put("httpType", "POST");
            /**
             * 额外的参数
             */
            try {
                logger.e(extraParams);
                Map<String, Object> extraMap = JsonUtils.parseJSON2Map(extraParams);
                if (extraMap != null && !extraMap.isEmpty()) {
                    for (String key : extraMap.keySet()) {
                        params.put(key, extraMap.get(key).toString());
                    }

                }
            } catch (Exception e) {
                logger.e(e);
            }
        } else {// 不是第一片，只发送标识信息，减少服务器处理的数据量：
            params.put("fileId", fileId);
            params.put("md5", md5);
            params.put("chunks", "" + chunks.size());
            params.put("chunk", "" + chunk.index);
        }
        return params;
    }

    /**
     * 文件拆分
     */
    public void splitChunks() {
        // With length -1, the range runs from startOffset to the end of the file. For fileSize
        // 1000, startOffset 0 and chunkSize 300: count 3, extra 100, giving [0,300), [300,600),
        // [600,900) and [900,1000). With startOffset 100: newSize 900, extra 0, giving three
        // chunks ending at 1000.
        if (uploadType == 1) {//分片上传
            if (this.length == -1) {
                if (fileSize > chunkSize) {
                    long newSize = fileSize - startOffset;
                    int count = (int) (newSize / chunkSize);
                    long extra = newSize % chunkSize;
                    for (int i = 0; i < count; i++) {
                        Chunk cp = new Chunk();
                        cp.index = i;
                        cp.start = startOffset + i * chunkSize;
                        cp.end = cp.start + chunkSize;
                        if (cp.end > fileSize) {
                            cp.end = fileSize;
                            chunks.add(cp);
                            break;
                        } else
                            chunks.add(cp);
                    }
                    if (extra > 0) {
                        Chunk lastCp = new Chunk();
                        lastCp.index = count;
                        lastCp.start = startOffset + count * chunkSize;
                        lastCp.end = fileSize;
                        chunks.add(lastCp);
                    }
                } else {
                    Chunk cp = new Chunk();
                    cp.index = 0;
                    cp.start = startOffset;
                    cp.end = fileSize;
                    chunks.add(cp);
                }
            } else {// 如果length有设置
                // The range is startOffset to startOffset + length, clamped to fileSize. For
                // fileSize 1000, startOffset 200, length 500 and chunkSize 200: count 2, extra
                // 100, giving [200,400), [400,600) and [600,700).
                if (length > chunkSize) { // 如果文件大于chunkSize
                    int count = (int) (length / chunkSize);
                    long extra = length % chunkSize;
                    for (int i = 0; i < count; i++) {
                        Chunk cp = new Chunk();
                        cp.index = i;
                        cp.start = startOffset + i * chunkSize;
                        cp.end = cp.start + chunkSize;
                        if (cp.end > fileSize) {
                            cp.end = fileSize;
                            chunks.add(cp);
                            break;
                        } else
                            chunks.add(cp);
                    }
                    if (extra > 0 && startOffset + count * chunkSize < fileSize) {
                        Chunk lastCp = new Chunk();
                        lastCp.index = count;
                        lastCp.start = startOffset + count * chunkSize;
                        lastCp.end = startOffset + length;
                        if (lastCp.end > fileSize) { // 如果end越界了
                            lastCp.end = fileSize;
                        }
                        chunks.add(lastCp);
                    }
                } else {// 如果文件不大于chunkSize
                    Chunk cp = new Chunk();
                    cp.index = 0;
                    cp.start = startOffset;
                    cp.end = startOffset + length;
                    if (cp.end > fileSize) {
                        cp.end = fileSize;
                    }
                    chunks.add(cp);
                }
            }
        }else {
            // A non-chunked upload is one chunk covering the whole requested range, clamped to
            // fileSize.
            Chunk cp = new Chunk();
            cp.index = 0;
            cp.start = startOffset;
            if (length==-1) {
                cp.end = fileSize;
            } else {
                cp.end = startOffset+length;
            }
            if (cp.end > fileSize) { // 如果end越界了
                cp.end = fileSize;
            }
            chunks.add(cp);
        }
        // md5 comes from FileUtils.getFileMD5 over the whole file at filePath, whatever the
        // offset, and is sent with every chunk.
        chunkCount = chunks.size();
        md5 = FileUtils.getFileMD5(new File(filePath));
        logger.e(md5);

    }
}
