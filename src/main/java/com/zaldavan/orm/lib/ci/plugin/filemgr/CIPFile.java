/*
 * Wraps one file, asset or folder for the file-manager plugin. The constructor does all the
 * opening and reports problems only through errorCode, so callers must check it before use. Reads
 * share readerOffset and move it to the end of what they return, while writes leave it alone.
 * Files use a RandomAccessFile, assets are loaded whole into memory and are read-only, and folders
 * hold neither. With a password, crypt runs on every read and write at the data's absolute byte
 * position.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.content.Context;

import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.ORMBase64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * cipFileMgr 按id打开的文件或文件夹。读写以字节偏移计，readerOffset 是读指针；
 * 带密码打开/创建的文件，内容按字节位置以 AES/CTR 加密，所以可以随机读写。
 */
public class CIPFile {
	/** 打开方式：1 只读，4 不存在时新建；其余可读写 */
	private static final int MODE_READ = 1;
	/**
	 * Tested as a bit flag, unlike MODE_READ, which must match exactly. For example, mode 5
	 * creates a missing file and opens it read-write.
	 */
	private static final int MODE_CREATE = 4;
	private static final String ASSET_BASE = "file:///android_asset/";

	/** 0 成功，1 参数错误，2 文件不存在 */
	public int errorCode = 0;
	/**
	 * close() resets this to 0; nothing in this class sets it to anything else.
	 */
	public int openState = 0;

	private String filePath;
	private RandomAccessFile raf;
	private byte[] assetData;
	/**
	 * 16-byte MD5 digest of the UTF-8 password, used as an AES-128 key; null means no encryption.
	 */
	private byte[] key;
	private long readerOffset = 0;

	public CIPFile(int type, String path, int mode, Context context, String pwd) {
		filePath = path;
		// A missing path fails with code 1 before any file is touched.
		if (StringUtils.isNull(path)) {
			errorCode = 1;
			return;
		}
		try {
			// type 1 means a folder: it is created if needed and nothing is opened, so reads
			// return empty and writes fail.
			if (type == 1) {
				File dir = new File(path);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					errorCode = 1;
				}
				return;
			}
			if (path.startsWith(ASSET_BASE)) {
				// assets 只读，路径存为相对 assets 的路径
				filePath = path.substring(ASSET_BASE.length());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole asset is read into memory, and reads then copy slices from this array.
				FileUtils.copyStream(context.getAssets().open(filePath), out);
				assetData = out.toByteArray();
			} else {
				File file = new File(path);
				if (!file.exists()) {
					// Without the create bit, a missing file fails with code 2.
					if ((mode & MODE_CREATE) == 0) {
						errorCode = 2;
						return;
					}
					if (file.getParentFile() != null) {
						// Parent folders are created so the RandomAccessFile below can create the
						// file.
						file.getParentFile().mkdirs();
					}
				}
				// Only a mode of exactly 1 opens read-only; any other value, including 0, opens
				// read-write.
				raf = new RandomAccessFile(file, mode == MODE_READ ? "r" : "rw");
			}
			if (StringUtils.notNull(pwd)) {
				key = MessageDigest.getInstance("MD5").digest(pwd.getBytes("UTF-8"));
			}
		} catch (FileNotFoundException e) {
			logger.e(e);
			// A FileNotFoundException gives code 2; any other error gives code 1.
			errorCode = 2;
		} catch (Exception e) {
			logger.e(e);
			errorCode = 1;
		}
	}

	/**
	 * @param off 起始偏移，小于0时从读指针开始
	 * @param count 字节数，小于等于0时读到文件尾
	 */
	public String read(int off, int count) {
		// Example: off -1, count 10, readerOffset 20 and size 25 read bytes 20–24 and leave the
		// pointer at 25. A count of 0 reads to the end.
		long start = off < 0 ? readerOffset : off;
		long size = getSize();
		return readRange(start, count > 0 ? Math.min(start + count, size) : size);
	}

	public String readNext(int count) {
		return readRange(readerOffset, Math.min(readerOffset + count, getSize()));
	}

	/** 读出读指针之前的 count 个字节，读指针退到它们的开头 */
	public String readPrevious(int count) {
		// Example: pointer 5 and count 10 read bytes 0–4 and leave the pointer at 0.
		long start = Math.max(0, readerOffset - count);
		long end = readerOffset;
		String data = readRange(start, end);
		// Must come after readRange, which has just moved the pointer to end.
		readerOffset = start;
		return data;
	}

	/** 从文件的 percent% 处读 count 个字节 */
	public String readPercent(int count, int percent) {
		long size = getSize();
		// Example: size 1000 and percent 25 start at byte 250. Multiplying before dividing keeps
		// small files from rounding to 0.
		long start = size * percent / 100;
		return readRange(start, Math.min(start + count, size));
	}

	/** 读 [start, end)，读指针移到 end */
	private String readRange(long start, long end) {
		// An empty range, a folder or closed object, or a negative start gives an empty string
		// without moving the pointer.
		if ((raf == null && assetData == null) || start < 0 || start >= end) {
			return "";
		}
		try {
			byte[] buf = new byte[(int) (end - start)];
			if (assetData != null) {
				System.arraycopy(assetData, (int) start, buf, 0, buf.length);
			} else {
				raf.seek(start);
				raf.readFully(buf);
			}
			// Decrypts in place using the absolute start, matching how write encrypted those same
			// bytes.
			crypt(start, buf);
			readerOffset = end;
			return new String(buf, "UTF-8");
		} catch (Exception e) {
			logger.e(e);
			return "";
		}
	}

	/**
	 * @param offset 写入的字节偏移，小于0时追加到文件尾
	 * @param type "base64" 时 data 是 base64 编码的字节
	 */
	public boolean write(String data, int offset, String type) {
		if (raf == null || data == null) {
			return false;
		}
		try {
			byte[] buf = "base64".equalsIgnoreCase(type) ? ORMBase64.decode(data) : data.getBytes("UTF-8");
			long start = offset < 0 ? raf.length() : offset;
			// Encryption is tied to the absolute target offset, so the bytes can later be read
			// back from that offset in slices of any size.
			crypt(start, buf);
			raf.seek(start);
			// Writing does not move readerOffset.
			raf.write(buf);
			return true;
		} catch (Exception e) {
			logger.e(e);
			return false;
		}
	}

	/** AES/CTR，计数器取字节位置所在的块，加密与解密相同 */
	private void crypt(long position, byte[] buf) throws Exception {
		if (key == null) {
			return;
		}
		// The last 8 IV bytes hold the 16-byte block number in big-endian order. This equals the
		// counter AES/CTR would reach at that block when starting from 0.
		byte[] iv = new byte[16];
		long block = position / 16;
		for (int i = 0; i < 8; i++) {
			iv[15 - i] = (byte) (block >>> (8 * i));
		}
		// Example: position 37 is block 2 with skip 5. Five filler bytes go in front so the data
		// lines up with byte 5 of that block's keystream, and they are dropped again afterwards.
		int skip = (int) (position % 16);
		byte[] in = new byte[skip + buf.length];
		System.arraycopy(buf, 0, in, skip, buf.length);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] out = cipher.doFinal(in);
		System.arraycopy(out, skip, buf, 0, buf.length);
	}

	public boolean seek(String pos) {
		try {
			long p = Long.parseLong(pos.trim());
			// The end of the file is a valid position. Positions past it, negatives and
			// non-numbers return false.
			if (p < 0 || p > getSize()) {
				return false;
			}
			readerOffset = p;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean seekBegin() {
		readerOffset = 0;
		// The pointer moves even on a closed object; the return value only tells whether a file or
		// asset is open.
		return raf != null || assetData != null;
	}

	public boolean seekEnd() {
		readerOffset = getSize();
		return raf != null || assetData != null;
	}

	public long getSize() {
		try {
			if (assetData != null) {
				return assetData.length;
			}
			// Folders and closed objects report a size of 0.
			return raf != null ? raf.length() : 0;
		} catch (IOException e) {
			logger.e(e);
			return 0;
		}
	}

	public long getReaderOffset() {
		return readerOffset;
	}

	public String getFilePath() {
		return filePath;
	}

	public void close() {
		openState = 0;
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (IOException e) {
			logger.e(e);
		}
		// With both sources cleared, every later read returns empty and every write fails.
		raf = null;
		assetData = null;
	}

	/**
	 * 复制文件或文件夹
	 * @param overwrite false 时目标已存在就不复制
	 */
	public static boolean copyFile(String from, String to, boolean overwrite) {
		File src = new File(from);
		File dest = new File(to);
		// A missing source, or an existing target without overwrite, returns false before anything
		// is copied.
		if (!src.exists() || (dest.exists() && !overwrite)) {
			return false;
		}
		try {
			copy(src, dest);
			return true;
		} catch (IOException e) {
			logger.e(e);
			return false;
		}
	}

	private static void copy(File src, File dest) throws IOException {
		// Folders are copied recursively and merged into an existing target folder.
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(dest, child.getName()));
				}
			}
			return;
		}
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		// A file overwrites the target; its parent folders are created first.
		FileUtils.copyStream(new FileInputStream(src), new FileOutputStream(dest));
	}

}
