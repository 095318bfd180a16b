/*
 * Uploads a local file to an HTTP(S) server as one or more multipart POST requests and reports
 * start, progress, completion and errors back to script through execJs callbacks. The upload and
 * closeUploader entry points only check the argument count and post a Message to mHandler, so
 * addUpload and cancelUpload run on the handler's thread. addUpload validates the id, path and
 * URL, registers an UploadFile under its id and starts one MyThread per task. The thread splits
 * the file into chunks and sends them in order, one request per chunk, with retries. The
 * uploadFiles map is shared by the handler thread and the workers, and every access locks the map
 * itself.
 */
package com.zaldavan.orm.lib.ci.plugin.fileuploader;

import android.os.Bundle;
import android.os.Message;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * 文件上传
 */
public class CIPFileUploader extends CIPlugin {

    /**
     * Worker for one task. splitChunks must run first, because startUpload iterates chunks and
     * each request sends chunkCount and md5. Any exception that escapes, such as the IOException
     * thrown once a chunk's retries run out, becomes an error status, which also drops the task
     * from uploadFiles.
     */
    class MyThread extends Thread {
        UploadFile uploadFile;
        public MyThread(UploadFile uploadFile) {
            super("ORM-cipUpload");
            this.uploadFile = uploadFile;
        }
        @Override
        public void run() {
            try {
                uploadFile.splitChunks();
                startUpload(uploadFile);

            } catch (Exception e) {
                logger.e(e);
                notifyStatus(uploadFile.fileId, STATUS_ERROR, finder.getString("cipfileuploader_error"));
            }


        }
    }

    /**
     * 缓冲大小
     */
    private int chunkSize = 1024 * 200;
    /**
     * 请求结束的分隔线
     */
    private final static byte[] boundaryBytes = ("------" + "WebKitFormBoundary" + "Dw" + "vX" + "SR" + "Ml0" + "TBsL" + "6kW--\r\n").getBytes();

    /**
     * Form field name given to the file part in its Content-Disposition header.
     */
    private String fieldName = "file";

    /**
     * 构造函数
     *
     * @param interfaces 调用对象
     */
    public CIPFileUploader(CIInterface interfaces) {
        super(interfaces);
    }

    private static final int MSG_UPLOAD = 2;
    private static final int MSG_CLOSE = 3;

    /**
     * Status codes passed as the second callback argument. "1" is also the model.status value the
     * server must return for a chunk to count as accepted.
     */
    private static final String STATUS_START = "0";
    private static final String STATUS_COMPLETE = "1";
    private static final String STATUS_ERROR = "2";




    /**
     * Active tasks by id. An entry is added in addUpload and removed by notifyStatus on completion
     * or error, or by cancelUpload. While it is present, the same id is refused.
     */
    private HashMap<String, UploadFile> uploadFiles = new HashMap<>();

    /**
     * The lifecycle hooks do nothing and return false, so pausing or destroying the host does not
     * stop running uploads.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    @Override
    public void onHandleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        Bundle bundle = msg.getData();
        String[] param = bundle.getStringArray("data");
        switch (msg.what) {

            case MSG_UPLOAD:
                // Parsing the optional numeric arguments in addUpload can throw
                // NumberFormatException. It is reported as an error against param[0], which
                // sendUploadMessage guarantees exists.
                try {
                    addUpload(param);
                } catch (NumberFormatException e) {
                    logger.e(e);
                    notifyStatus(param[0], STATUS_ERROR, finder.getString("cipfileuploader_error"));
                }
                break;

            case MSG_CLOSE:
                cancelUpload(param);
                break;
        }
    }

    /**
     * Every status goes to both the cb and on callbacks with the same arguments. Completion or
     * error also frees the id for reuse.
     */
    private void notifyStatus(String fileId, String status, String msg) {
        execJs(new CIArgs("cipFileUploader.cbUploadStatus"), fileId, status, msg);
        execJs(new CIArgs("cipFileUploader.onUploadStatus"), fileId, status, msg);
        if (status == STATUS_COMPLETE || status == STATUS_ERROR) {
            synchronized (uploadFiles) {
                uploadFiles.remove(fileId);
            }
        }


    }

    // --------------------- 插件接口函数

    /**
     * upload 上传文件，参数说明见 addUpload
     */
    @ORMPluginInteface
    public void upload(String[] param, CIArgs ciArgs) {
        // Returns at once. The upload itself is queued and runs later on the handler's thread.
        sendUploadMessage(param);
    }

    @ORMPluginInteface
    public void closeUploader(String[] param, CIArgs ciArgs) {
        sendCloseMessage(param);

    }


    @Override
    public String getPluginName() {

        // Matches the prefix of every callback name passed to execJs in this class.
        return "cipFileUploader";
    }

    /**
     * 启动上传任务
     *
     * @param params 入参
     *               ①id      上传任务的唯一标识，作为参数提供给回调函数，以便程序识别任务
     *               ②path   文件在设备中的路径，如/file/temp/sss.jpg，/file/movies/sss.mp4
     *               ③url     服务端地址
     *               ④startOffset  对文件进行截取的起始偏移量，小于0时修正为0
     *               ⑤length    截取的总长度，目前始终截取到文件结尾
     *               ⑥uploadType  上传方式 1 表示分片上传，其他表示普通上传
     *               ⑦chunkSize 如果采用文件分片则 表示每段数据大小，单位byte
     *               ⑧retryLimit 每段数据失败后自动重试的次数
     *               ⑨extraParams  额外的表单参数，JSON格式
     *               ⑩httpType  传输类型，目前未使用，始终使用POST
     *               <p/>
     *               eg: upload('111','/file/temp/www.jpg','http://upload.example/upload/',0,-1,0,0,2,'{"name":"sample"}','0')
     */
    private void addUpload(String[] params) {
        // The first three arguments are always present because sendUploadMessage rejects shorter
        // arrays, but they may still be empty.
        String id = params[0];
        String path = params[1];
        String url = params[2];
        if (StringUtils.isNull(id)) {
            notifyStatus(id, STATUS_ERROR, finder.getString("cipfileuploader_upload_error_id_null"));
            return;
        }
        // 如果id已经存在，则退出
        synchronized (uploadFiles) {
            if (uploadFiles.containsKey(id)) {
                notifyStatus(id, STATUS_ERROR, finder.getString("cipfileuploader_upload_error_id_null"));
                return;
            }
        }

        if (StringUtils.isNull(path)) {
            notifyStatus(id, STATUS_ERROR, finder.getString("cipfileuploader_error_file_path"));
            return;
        }
        long fileSize = 0;
        try {
            // A missing file reports length 0, so both the existence check and the zero-size check
            // send the same path error. Empty files are refused too.
            path = UrlChange.formatURLForLocalAndNet(path);
            File file = new File(path);
            fileSize = file.length();
            if (!file.exists() || fileSize == 0) {
                notifyStatus(id, STATUS_ERROR, finder.getString("cipfileuploader_error_file_path"));
                return;
            }
        } catch (Exception e) {
            logger.e(e);
        }
        if (StringUtils.isNull(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            notifyStatus(id, STATUS_ERROR, finder.getString("cipfileuploader_error_upload_path"));
            return;
        }
        UploadFile task;
        synchronized (uploadFiles) {
            task = uploadFiles.get(id);
        }
        if (task != null) {
            notifyStatus(id, STATUS_ERROR, finder.getString("cipfileuploader_error_task_exist"));
            return;
        }

        UploadFile uploadFile = new UploadFile(url);

        uploadFile.fileId = id;
        uploadFile.url = url;

        uploadFile.filePath = path;
        uploadFile.fileSize = fileSize;
        // Optional arguments are read by position and defaults are kept when the array is shorter.
        // A five-element call parses startOffset and length, then uses uploadType 0, chunkSize 5,
        // retryLimit 2, extraParams "" and httpType 1. A negative startOffset is clamped to 0.
        long startOffset = 0;
        if (params.length > 3) {
            startOffset = Long.parseLong(params[3]);
            if (startOffset < 0) {
                logger.e("-----修正---startOffset---[0]------");
                startOffset = 0;
            }
        }
        long length = -1;
        if (params.length > 4) {
            length = Long.parseLong(params[4]);
            if (length != -1 && length < 0) {
                logger.e("-----修正---length---[-1]------");
            }
        }
        int uploadType = 0;
        if (params.length > 5) {
            uploadType = Integer.parseInt(params[5]);
        }

        long chunkSize = 5;
        if (params.length > 6) {
            // chunkSize is parsed as an int, so a value outside the int range throws
            // NumberFormatException and is reported as an error.
            chunkSize = Integer.parseInt(params[6]);
        }
        int retryLimit = 2;
        if (params.length > 7) {
            retryLimit = Integer.parseInt(params[7]);
        }
        String extraParams = "";
        if (params.length > 8) {
            extraParams = params[8];
        }
        int httpType = 1;
        if (params.length > 9) {
            httpType = Integer.parseInt(params[9]);
        }
        uploadFile.startOffset = startOffset;
        uploadFile.length = -1;
        uploadFile.uploadType = uploadType;
        uploadFile.chunkSize = chunkSize;
        uploadFile.retryLimit = retryLimit;
        uploadFile.extraParams = extraParams;
        // The task is registered before its thread starts, so a close request can find it as soon
        // as the upload begins.
        synchronized (uploadFiles) {
            uploadFiles.put(id, uploadFile);
        }
        MyThread myThread = new MyThread(uploadFile);
        myThread.start();
    }

    /**
     * Sends the START status and then uploads the chunks one at a time. It stops before the next
     * chunk once the task is cancelled or a chunk returns false. An IOException from uploadChunk
     * propagates to MyThread after the file is closed in the finally block.
     */
    private void startUpload(UploadFile uploadFile) throws IOException {
        File file = new File(uploadFile.filePath);
        if (!file.exists()) {
            notifyStatus(uploadFile.fileId, STATUS_ERROR, finder.getString("cipfileuploader_error_file_path_null"));
            return;
        }
        notifyStatus(uploadFile.fileId, STATUS_START, finder.getString("cipfileuploader_start"));
        logger.e("start uploading");
        // One read handle serves every chunk. uploadChunk seeks to each chunk's start, so chunks
        // and retries can reread any range.
        RandomAccessFile uploadInputStream = new RandomAccessFile(file, "r");

        // 根据网络类型调整缓冲大小
        if (NetworkUtil.getNET_TYPE() == "2") {
            // This only sets the read buffer size used by uploadChunk. Chunk boundaries come from
            // UploadFile.chunkSize, set in splitChunks.
            chunkSize = 1024 * 30;
        } else if (NetworkUtil.getNET_TYPE() == "3") {
            chunkSize = 1024 * 100;
        } else {
            chunkSize = 1024 * 200;
        }

        try {
            for (UploadFile.Chunk chunk : uploadFile.chunks) {
                if (uploadFile.cancelled || !uploadChunk(uploadFile, chunk, uploadInputStream)) {
                    break;
                }
            }
        } finally {
            try {
                uploadInputStream.close();
            } catch (Exception e) {
                logger.e(e);
            }
        }

    }

    /**
     * Sends one chunk as a complete multipart POST. The body holds a delimiter line, the file part
     * headers, the chunk bytes, CRLF, one part per buildParams entry, and then the closing
     * delimiter. The reply is parsed as JSON, and model.status "1" means the chunk was accepted.
     * Returns true to continue, false to stop quietly, or throws when retries are used up.
     */
    private boolean uploadChunk(UploadFile formFile, UploadFile.Chunk chunk, RandomAccessFile inStream) throws IOException {
        OutputStream outStream = null;
        try {
            // Seeking first makes a retry resend exactly the same bytes.
            inStream.seek(chunk.start);
            // The connection is stored on the task so closeConnection, running on the handler
            // thread, can disconnect it during a transfer.
            formFile.connection = openConnection2(formFile);
            outStream = formFile.connection.getOutputStream();

            StringBuffer fileContentInfo = new StringBuffer();

            fileContentInfo.append("Content-Disposition: form-data;")
                    .append("name=\"").append(fieldName).append("\";")
                    .append("filename=\"").append(formFile.filePath).append("\"\r\n");

            fileContentInfo.append("Content-Type: application/octet-stream\r\n\r\n");

            // The part delimiter is the Content-Type boundary with two extra leading hyphens.
            // boundaryBytes also adds two trailing hyphens to close the body.
            byte[] fileBytes = ("------" + "WebKitFormBoundary" + "Dw" + "vX" + "SR" + "Ml0" + "TBsL" + "6kW\r\n").getBytes();
            outStream.write(fileBytes);
            outStream.write(fileContentInfo.toString().getBytes());

            byte[] buffer = new byte[+chunkSize];
            int len;
            logger.d("----write---start-");
            // Writes exactly chunk.size() bytes. With a 200 KB buffer, a 150 KB chunk takes one
            // read. A 500 KB chunk is read as 200 KB, then 200 KB (total 400), and on the third
            // read 200 + 400 > 500, so only the remaining 100 KB is written.
            if (chunk.size() <= chunkSize) {
                // 单片不足一个chunk
                len = inStream.read(buffer, 0, (int) chunk.size());
                outStream.write(buffer, 0, len);
            } else {
                // 多片，先取chunkSize大小写入
                long total = 0;
                while ((len = inStream.read(buffer)) != -1) {
                    if (len + total > chunk.size()) {
                        outStream.write(buffer, 0, (int) (chunk.size() - total));
                        break;
                    } else {
                        total += len;
                        outStream.write(buffer, 0, len);
                        logger.e(total);
                    }
                }
            }
            // CRLF ends the file data before the next part's delimiter.
            outStream.write("\r\n".getBytes());
            StringBuffer sb = new StringBuffer();
            // 普通的表单数据
            Map<String, String> params = formFile.buildParams(chunk);
            for (String key : params.keySet()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Content-Disposition: form-data; name=\"").append(key).append("\"");

                byte[] textBytes = ("------" + "WebKitFormBoundary" + "Dw" + "vX" + "SR" + "Ml0" + "TBsL" + "6kW\r\n" + stringBuilder.toString() + "\r\n\r\n" + params.get(key) + "\r\n").getBytes();

                outStream.write(textBytes);

                sb.append(key).append("=").append(params.get(key)).append("||");

            }
            logger.e(sb.toString());
            // 请求结束标志
            outStream.write(boundaryBytes);
            outStream.flush();
            logger.d("----write---end-");
            logger.d("----read----");

            // Asking for the content encoding makes HttpURLConnection finish the request and read
            // the response headers. The server is asked for gzip, so a gzip reply is unwrapped
            // before it is read.
            String contentEncoding = formFile.connection.getContentEncoding();
            logger.e(contentEncoding);
            String body = null;
            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                GZIPInputStream gzin = new GZIPInputStream(formFile.connection.getInputStream());
                body = readStream(gzin);
            } else {
                body = readStream(formFile.connection.getInputStream());

            }
            logger.d("----read----end-");
            logger.e(body);

            // If the reply is missing, is not JSON, or has no model.status, tempStatus stays empty
            // and the chunk counts as rejected.
            String tempStatus = "";
            try {
                if (StringUtils.notNull(body)) {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONObject model = jsonObject.optJSONObject("model");
                    tempStatus = JsonUtils.getString(model, "status");
                    logger.e(tempStatus + "---" + JsonUtils.getString(model, "message"));
                }
            } catch (Exception e) {
                logger.e(e);
            }

            // Progress is index × 100 / chunkCount, truncated. With four chunks the successive
            // reports are 0, 25 and 50, and after the last chunk, 100. Intermediate chunks send
            // only progress. The final or only chunk sends 100 and then COMPLETE, with the server
            // reply as its message.
            if (STATUS_COMPLETE.equals(tempStatus)) {
                if (formFile.chunkCount > 1) {
                    if (chunk.index < formFile.chunkCount - 1) {
                        execJs(new CIArgs("cipFileUploader.cbUploadProgress"), formFile.fileId, "" + (int) ((chunk.index * 1.0 * 100 / formFile.chunkCount)));
                        execJs(new CIArgs("cipFileUploader.onUploadProgress"), formFile.fileId, "" + (int) ((chunk.index * 1.0 * 100 / formFile.chunkCount)));
                        // 中间分片只通知进度
                        return true;
                    } else {
                        execJs(new CIArgs("cipFileUploader.cbUploadProgress"), formFile.fileId, "100");
                        execJs(new CIArgs("cipFileUploader.onUploadProgress"), formFile.fileId, "100");
                    }
                } else {
                    execJs(new CIArgs("cipFileUploader.cbUploadProgress"), formFile.fileId, "100");
                    execJs(new CIArgs("cipFileUploader.onUploadProgress"), formFile.fileId, "100");
                }

                notifyStatus(formFile.fileId, STATUS_COMPLETE, body);
            } else {
                // A reply the server rejects ends the task without retrying. Only exceptions
                // trigger retries.
                notifyStatus(formFile.fileId, STATUS_ERROR, finder.getString("cipfileuploader_error"));
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.e(e);
            if (formFile.cancelled) {
                return false;
            }
            if (++chunk.retryCount > formFile.retryLimit) {
                throw new IOException();
            } else {
                logger.e("---重试 " + chunk.retryCount + " 次---");
                return uploadChunk(formFile, chunk, inStream);
            }
        } finally {
            // Every attempt closes its stream and disconnects, so each chunk and each retry opens
            // a fresh connection.
            if (outStream != null) {
                outStream.close();
            }
            HttpURLConnection conn = formFile.connection;
            if (conn != null) {
                conn.disconnect();
            }

        }

    }

    /**
     * Builds an unopened POST connection. setDoOutput is needed before getOutputStream can be
     * used. The Content-Type boundary must match the delimiters written in uploadChunk.
     */
    private HttpURLConnection openConnection2(final UploadFile formFile) throws IOException {

        logger.e(formFile.url);
        URL url = new URL(formFile.url);

        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);// 允许对外输出数据
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setRequestProperty("user-agent", "Android WYJ");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");

        conn.setRequestProperty("Content-Type", "multipart/form-data;charset=UTF-8;boundary=----WebKitFormBoundary" + "Dw" + "vX" + "SR" + "Ml0" + "TBsL" + "6kW");

        return conn;
    }

    /**
     * readStream
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    public String readStream(InputStream inputStream) throws IOException {
        // Reads until read returns 0 or -1, holds the whole body in memory, and decodes it as
        // UTF-8.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int len = 0;
        while ((len = inputStream.read(buffer)) > 0) {
            bout.write(buffer, 0, len);
        }
        bout.flush();
        byte[] data = bout.toByteArray();
        String res = new String(data, "UTF-8");
        return res;
    }


    /**
     * Sets cancelled before disconnecting. The worker's resulting I/O exception is then treated as
     * a cancel rather than retried, and startUpload stops before the next chunk.
     */
    private void closeConnection(UploadFile formFile) {
        if (formFile != null) {
            formFile.cancelled = true;
            try {
                if (formFile.connection != null) {
                    formFile.connection.disconnect();
                    formFile.connection = null;
                }
            } catch (Exception e) {
                logger.e(e);
            }

        } else {
            logger.e("--formFile--is null---");
        }
    }


    /**
     * 关闭文件上传
     *
     * @param params 入参 ①id 唯一标识
     *               eg: closeUploader('111')
     */
    private void cancelUpload(String[] params) {
        // The task is removed from the map before its connection is closed, and no status callback
        // is sent for a cancel.
        String id = params[0];
        if (StringUtils.isNull(id)) {
            notifyStatus(id, STATUS_ERROR, finder.getString("cipfileuploader_upload_error_id_null"));
            return;
        }
        UploadFile formFile;
        synchronized (uploadFiles) {
            formFile = uploadFiles.remove(id);
        }
        if (formFile != null) {
            closeConnection(formFile);
        }
    }

    /**
     * Rejects arrays shorter than three at once through errorCallback. Otherwise it copies the
     * arguments into a Bundle under "data", where onHandleMessage reads them.
     */
    private void sendUploadMessage(String[] param) {
        if (param == null || param.length < 3) {
            errorCallback("upload", "error params!");
            return;
        }
        Message msg = new Message();
        msg.what = MSG_UPLOAD;
        msg.obj = this;
        Bundle bundle = new Bundle();
        bundle.putStringArray("data", param);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Needs only the id. Otherwise it works like sendUploadMessage, with MSG_CLOSE.
     */
    private void sendCloseMessage(String[] param) {
        if (param == null || param.length < 1) {
            errorCallback("closeUploader", "error params!");
            return;
        }
        Message msg = new Message();
        msg.what = MSG_CLOSE;
        msg.obj = this;
        Bundle bundle = new Bundle();
        bundle.putStringArray("data", param);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

}
