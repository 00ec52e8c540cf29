/*
 * Gathers static file helpers for a plugin library: reading, writing, copying, hashing, renaming
 * and deleting files, recognising image formats by their header bytes and package types by
 * extension, and listing storage volumes through hidden StorageManager APIs reached by reflection.
 * isValidPath draws most of these together. It screens the path text, checks the suffix, and then
 * accepts the path only under the plugin directory, one of the gartelixDirs roots, or a volume path
 * returned by getStorageType. getStorageType in turn relies on getSDCardDir and getOTGNameByPath.
 * No mutable state is shared, so every method can be called on its own and in any order.
 */
package com.gartelix.supernote.pluginlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.molihuan.utilcode.util.LogUtils;
import com.gartelix.supernote.plugincommon.data.common.trail.Element;
import com.gartelix.supernote.pluginlib.bean.ExternalStorageBean;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Tag for the android.util.Log warnings and errors in isValidPath, isValidSuffix and
     * renameFileWithTimestamp; the LogUtils calls elsewhere carry no tag.
     */
    private final static String TAG = "FileUtils";

    /**
     * system directories (relative to the storage root) that plugins may access
     */
    public final static String[] gartelixDirs = new String[] {
            "Document/",
            "EXPORT/",
            "INBOX/",
            "MyStyle/",
            "Note/",
            "SCREENSHOT/"
    };

    /**
     * read file
     *
     * @param filePath file path
     * @return String
     * @description read file content and return it
     */
    public static String readFile(String filePath) {
        // Returns the whole file with every line ending in "\n", so "a\r\nb" becomes "a\nb\n": a
        // final newline is always added and CR-LF endings are normalised. Bytes are decoded with
        // the platform default charset, and null is returned when the file cannot be opened or
        // read.
        try (FileInputStream fileInputStream = new FileInputStream(filePath);
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * delete all files in a dir, return true if success
     *
     * @param dirPath dir path
     * @return boolean
     * @description delete all files in a dir, return true if success
     */
    public static boolean deleteDir(String dirPath) {
        // A null or empty path counts as already deleted and reports success without touching the
        // filesystem.
        if (TextUtils.isEmpty(dirPath)) {
            return true;
        }
        File dir = new File(dirPath);
        return deleteDir(dir);
    }

    /**
     * delete all files in a dir, return true if success
     *
     * @param dir dir
     * @return boolean
     * @description delete all files in a dir, return true if success
     */
    public static boolean deleteDir(File dir) {
        // A missing path counts as success, so deleting twice is harmless. A directory is emptied
        // depth-first before it is deleted, because File.delete fails on a non-empty directory.
        if (!dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // delete all files in the dir
            for (int i = 0; i < children.length; i++) {
                // Plain files skip the isDirectory branch in the recursive call and go straight to
                // delete. The first failing child stops the walk and returns false, leaving the
                // remaining entries and this directory in place.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Reached for plain files and for directories whose children were all removed; its result
        // is the overall success flag.
        return dir.delete();
    }

    /**
     * delete a file, return true if success
     *
     * @param filePath file path
     * @return boolean
     * @description delete a file, return true if success
     */
    public static boolean deleteFile(String filePath) {
        // Returns false only when an existing entry fails to delete, for example a non-empty
        // directory; a null, empty or missing path returns true.
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * check if zip
     *
     * @param zipPath file path
     * @return boolean
     * @description check if zip
     */
    public static boolean checkZip(String zipPath) {
        if (TextUtils.isEmpty(zipPath)) {
            return false;
        }
        // Checks only the name and is case-sensitive: "a.ZIP" gives false, and the file contents
        // are never inspected.
        return zipPath.endsWith(".zip");
    }

    /**
     * check if plugin package (.snplg)
     */
    public static boolean checkSnx(String snxPath) {
        if (TextUtils.isEmpty(snxPath)) {
            return false;
        }
        // Same extension-only, case-sensitive test as checkZip, for ".snplg" packages.
        return snxPath.endsWith(".snplg");
    }

    /**
     * get the part of the path after the last slash
     *
     * @param path file path
     * @return the file name, or null
     * @description get the part of the path after the last slash
     */
    public static String getFileNameSuffix(String path) {
        // Returns the text after the last "/", or the whole string when there is no slash:
        // "/a/b.txt" gives "b.txt", "b.txt" gives "b.txt", and "/a/" gives "". A null path throws
        // at contains.
        boolean isPathContainsSlash = path.contains("/");
        int startIndex = 0;
        if (isPathContainsSlash) {
            startIndex = path.lastIndexOf("/");
        }

        if (startIndex != -1) {
            if (isPathContainsSlash) {
                return path.substring(startIndex + 1);
            }
            return path.substring(startIndex);
        } else {
            return null;
        }
    }

    /**
     * get file name without extension
     *
     * @param path file path
     * @return the file name without extension, or null if there is no extension
     * @description get file name without extension
     */
    public static String getFileName(String path) {
        // Returns the text between the last "/" and the last ".", so "/a/b.tar.gz" gives "b.tar"
        // and a path with no dot gives null. The last dot must come after the last slash; "/a.b/c"
        // makes begin exceed end and substring throws.
        boolean isPathContainsSlash = path.contains("/");
        int startIndex = 0;
        if (isPathContainsSlash) {
            startIndex = path.lastIndexOf("/");
        }
        int endIndex = path.lastIndexOf(".");

        if (startIndex != -1 && endIndex != -1) {
            if (isPathContainsSlash) {
                return path.substring(startIndex + 1, endIndex);
            }
            return path.substring(startIndex, endIndex);
        } else {
            return null;
        }
    }

    /**
     * Twelve bytes cover both the 8-byte PNG signature and the RIFF test, which reads the first
     * four and the last four of these bytes.
     */
    private static final int FILE_HEADER_SIZE = 12;

    /**
     * get image format
     *
     * @param filePath file path
     * @return string
     * @description get image format
     */
    public static String getImageFormat(String filePath) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            byte[] fileHeader = new byte[FILE_HEADER_SIZE];

            // Only end-of-stream returns early. A short read leaves the unread header bytes at
            // zero, and the checks below still run over them.
            if (fileInputStream.read(fileHeader, 0, FILE_HEADER_SIZE) == -1) {
                return "";
            }

            // The text form, decoded with the default charset, serves only the RIFF/WEBP prefix
            // and suffix tests; the JPEG and PNG tests compare the raw bytes.
            String fileHead = new String(fileHeader, 0, FILE_HEADER_SIZE);
            // The binary signatures are tested before the RIFF text test. A RIFF header whose last
            // four bytes are not "WEBP" matches no branch and falls through to the final "".
            if (isJPEG(fileHeader)) {
                return "JPEG";
            } else if (isPNG(fileHeader)) {
                return "PNG";
            } else if (!fileHead.startsWith("RIFF")) {
                return "";
            } else if (fileHead.endsWith("WEBP")) {
                return "WEBP";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Also reached after an IOException, so callers get "" both for unreadable files and for
        // unrecognised formats.
        return "";
    }

    /**
     * is JPEG
     *
     * @description check if the file is a JPEG image
     * @param magicNumber
     * @return boolean
     */
    private static boolean isJPEG(byte[] magicNumber) {
        // the hexadecimal value of jpeg
        final byte[] JPEG_MAGIC_NUMBER = { (byte) 0xFF, (byte) 0xD8 };
        // Compares only the first two bytes, so the array must hold at least two.
        if (magicNumber[0] != JPEG_MAGIC_NUMBER[0] || magicNumber[1] != JPEG_MAGIC_NUMBER[1]) {
            return false;
        }
        return true;
    }

    /**
     * is PNG
     *
     * @description check if the file is a PNG image
     * @param magicNumber
     * @return boolean
     */
    private static boolean isPNG(byte[] magicNumber) {
        // the hexadecimal value of png
        final byte[] PNG_MAGIC_NUMBER = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
        // Compares the full 8-byte signature byte by byte; the 12-byte header array always holds
        // enough bytes.
        for (int i = 0; i < PNG_MAGIC_NUMBER.length; i++) {
            if (magicNumber[i] != PNG_MAGIC_NUMBER[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * get bundle file name
     *
     * @param dir directory
     * @return bundle file
     * @description get bundle file name
     */
    public static String getBundleFileName(String dir) {
        // Returns the bare name, not the path, of the first regular file ending in ".bundle".
        // Returns null for an empty argument, a missing directory, a failed listing or no match.
        // listFiles gives no fixed order, so with several bundles the one chosen is not fixed.
        if (TextUtils.isEmpty(dir)) {
            return null;
        }

        File directory = new File(dir);
        if (!directory.exists()) {
            return null;
        }

        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return null;
        }

        for (File file : files) {
            if (file.isFile()) {
                String fileName = file.getName();
                if (fileName.endsWith(".bundle")) {
                    return fileName;
                }
            }
        }

        return null;
    }

    /**
     * check if the file exists
     *
     * @param filePath the file path
     * @return the boolean of the file exists
     * @description check if the file exists
     */
    public static boolean isFileExists(String filePath) {
        // Returns true for directories as well as files; a null or empty path is false.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * copy a file from one place to another
     *
     * @param srcPath the file path
     * @param desPath the file path
     * @exception IOException
     * @description copy a file from one place to another
     */
    public static void copyFile(String srcPath, String desPath) throws IOException {
        // Copies in 1 KB chunks and creates or truncates the destination. Parent directories are
        // not created, and any IOException reaches the caller after the finally block has tried to
        // close both streams.
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            fileInputStream = new FileInputStream(srcPath);
            // 根据源文件名来创建目标文件的输出流
            fileOutputStream = new FileOutputStream(desPath);

            // 每次读取源文件的部分写入目标文件
            byte[] buffer = new byte[1024];
            int byteRead;
            // The loop ends when read returns -1; FileInputStream returns 0 only for a zero-length
            // buffer, which never occurs here.
            while ((byteRead = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, byteRead);
            }
        } finally {
            // close the input and output stream
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * a function to get hash value of a file
     *
     * @param filePath the file path
     * @return md5 value
     * @description a function to get hash value of a file
     */
    public static String getFileMD5(String filePath) {
        // Hashes the file in 1 KB chunks and returns 32 lowercase hex characters. Any failure,
        // including a missing file, is printed and gives null.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int numOfBytesRead;
            while ((numOfBytesRead = inputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, numOfBytesRead);
            }

            byte[] md5Bytes = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair.
                // For example, byte 0x0A gives 10+256=266, which is "10a" and becomes "0a".
                stringBuilder.append(Integer.toString((md5Byte & 0xFF) + 0x100, 16).substring(1));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * save a bitmap instance to a PNG file.
     *
     * @param bitmap
     * @param filePath
     * @return
     * @description save a bitmap instance to a PNG file.
     */
    public static boolean saveBitmapToPng(Bitmap bitmap, String filePath) {
        // PNG is lossless, so Bitmap.compress ignores the quality of 100. Its boolean result is
        // not checked, so true only means the stream opened, flushed and closed without an
        // exception. The parent directory must already exist.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

            fileOutputStream.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * get the parent dir path of a file path e.g. the parent dir path of the file path
     * "/home/user/file.txt" is "/home/user"
     *
     * @param filePath e.g. "/home/user/file.txt"
     * @return parent dir path e.g. "/home/user"
     * @description get the parent dir path of a file path e.g. the parent dir path of the file path
     *              "/home/user/file.txt" is "/home/user"
     */
    public static String getParentDirPath(String filePath) {
        // Cuts at the last "/": "/home/user/file.txt" gives "/home/user" and "/file.txt" gives "".
        // The path must contain a slash, otherwise lastIndexOf returns -1 and substring throws.
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        return filePath.substring(0, filePath.lastIndexOf("/"));
    }

    /**
     * create a dir
     *
     * @param dirPath dir path
     * @description create a dir
     */
    public static void mkdir(String dirPath) {
        // mkdirs also creates missing ancestors, and its result is ignored. An existing path, even
        // a plain file, is left untouched.
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * save text to file
     *
     * @param toPath the file path to save
     * @param content the text
     * @description save text to file
     * @return true if the text was written and the file closed successfully
     */
    public static boolean saveTextToFile(String toPath, String content) {
        // The old file is deleted before the parent directory is ensured and the new content is
        // written, so a failed write leaves no file at all. Content is encoded with the platform
        // default charset.
        deleteFile(toPath);
        FileOutputStream out = null;
        boolean isSucceed = false;
        try {
            String parentDirPath = FileUtils.getParentDirPath(toPath);
            FileUtils.mkdir(parentDirPath);
            out = new FileOutputStream(toPath);
            out.write(content.getBytes());
            isSucceed = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close also turns the result to false, so true means both the write
                    // and the close succeeded.
                    isSucceed = false;
                }
            }
        }
        return isSucceed;
    }

    /**
     * 获取存储器可用容量
     */
    public static long getStorageAvailableSpace() {
        // Returns the bytes available on primary external storage as available blocks times block
        // size; for example, 1000 blocks of 4096 bytes give 4,096,000.
        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        StatFs sf = new StatFs(externalStorage);
        long blockSize = sf.getBlockSizeLong();
        long availCount = sf.getAvailableBlocksLong();
        return availCount * blockSize;
    }

    /**
     * getSDCardDir
     *
     * @param mContext
     * @return
     * @description getSDCardDir
     */
    public static String getSDCardDir(Context mContext) {
        // Reads the hidden VolumeInfo and DiskInfo classes by reflection and returns the path
        // field of the first volume whose getType is 0 and whose disk reports isSd. Returns null
        // when no volume qualifies, or when any reflective lookup or call throws on the running
        // platform.
        try {
            // query volumes through the hidden VolumeInfo / DiskInfo APIs
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);

            Class<?> diskinfo = Class.forName("android.os.storage.DiskInfo");
            Method isSd = diskinfo.getMethod("isSd");
            Class<?> volumeInfo = Class.forName("android.os.storage.VolumeInfo");
            Method mType = volumeInfo.getMethod("getType");
            Method mDisk = volumeInfo.getMethod("getDisk");
            Field mPath = volumeInfo.getDeclaredField("path");

            Method getVolumes = storageManager.getClass().getMethod("getVolumes");
            Method getDesc = volumeInfo.getMethod("getDescription");
            // All reflective handles are resolved before the volume list is fetched, so a missing
            // hidden method fails early into the catch.
            List<?> result = (List<?>) getVolumes.invoke(storageManager);
            if (result == null)
                return null;
            int type;
            Object element;
            Object disk;
            String description;
            String sdcardDir = null;
            for (int i = 0; i < result.size(); i++) {
                element = result.get(i);
                // The type is reset for each volume so the value from the previous element never
                // carries over.
                type = 0;
                if (mType != null) {
                    type = (Integer) mType.invoke(element);
                }
                if (type == 0) {
                    disk = mDisk.invoke(element);
                    if (disk != null && isSd != null) {
                        if ((Boolean)isSd.invoke(disk)) {
                            sdcardDir = (String) mPath.get(element);
                            description = (String) getDesc.invoke(element);
                            // The first matching volume wins; later SD volumes are not considered.
                            break;
                        }
                    }
                }
            }
            if (sdcardDir == null)
                return null;
            return sdcardDir;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Walks the public StorageVolume list and considers only removable volumes. For each one it
     * reads the hidden getPath by reflection and returns the user-visible description when that
     * path equals the argument.
     */
    private static String getOTGNameByPath(Context context, String path) {
        StorageManager mStorageManager = context.getSystemService(StorageManager.class);
        List<StorageVolume> mListVolume = mStorageManager.getStorageVolumes();
        String mPath = null;
        for (StorageVolume sv : mListVolume) {
            if (sv != null && sv.isRemovable()) {
                String des = sv.getDescription(context);
                try {
                    // Loads the runtime class of the volume object so getDeclaredMethod finds
                    // getPath even though it is not public API. setAccessible allows the call.
                    Class<?> storeVolClazz = Class.forName(sv.getClass().getName());
                    Method getPath = storeVolClazz.getDeclaredMethod("getPath");
                    getPath.setAccessible(true);
                    mPath = (String) getPath.invoke(sv);
                    if (path.equals(mPath)) {
                        return des;
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    // A reflection failure on one volume is printed and the loop moves on to the
                    // next.
                    e.printStackTrace();
                }

            }
        }
        return null;
    }


    /**
     * get all storage type
     *
     * @param mContext
     * @return
     * @description get all storage type
     */

    public static List<ExternalStorageBean> getStorageType(Context mContext) {
        // Builds one ExternalStorageBean per existing volume path other than "/data" and
        // "/storage/emulated". The type code is 1 for the volume equal to getSDCardDir and 0 for
        // all others. An empty list comes back when getVolumes returns null or reflection fails.
        // Beans added before a failure are kept.
        List<ExternalStorageBean> list = new ArrayList<>();
        try {
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumes = storageManager.getClass().getMethod("getVolumes");
            List resultList = (List) getVolumes.invoke(storageManager);
            Class<?> volumeInfo = Class.forName("android.os.storage.VolumeInfo");
            Method getPath = volumeInfo.getMethod("getPath");
            Method getDisk = volumeInfo.getMethod("getDisk");
            Class<?> diskInfo = Class.forName("android.os.storage.DiskInfo");
            Method getDescription = diskInfo.getMethod("getDescription");
            if (null == resultList) {
                return list;
            }
            // Looked up once before the loop, so each volume is compared to the SD path by string
            // only.
            String systemSD = getSDCardDir(mContext);
            File invokePath;
            for (int i = 0; i < resultList.size(); i++) {
                Object element = resultList.get(i);
                invokePath = (File) getPath.invoke(element);
                // Volumes with no path or an unmounted path are skipped before any name lookup.
                if (invokePath == null || !invokePath.exists()) {
                    continue;
                }
                LogUtils.d("invokePath:" + invokePath.getPath() + " - sdCardDir: " + systemSD);
                if ("/data".equals(invokePath.getPath())) {
                    continue;// skip the /data volume
                }
                if ("/storage/emulated".equals(invokePath.getPath())) {
                    continue;// skip the /storage/emulated volume
                }
                Object disk = getDisk.invoke(element);
                String description = (String) getDescription.invoke(disk);
                String path = invokePath.getPath();
                // the volume is the SD (TF) card
                if (systemSD != null && invokePath.getPath().equals(systemSD)) {
                    String tfCardName = getOTGNameByPath(mContext, path);
                    LogUtils.d("getStorageType tfCardName: " + tfCardName);
                    if (TextUtils.isEmpty(tfCardName)) {
                        // Falls back to the last path component when no description matched; for
                        // example, "/storage/1234-ABCD" gives "1234-ABCD".
                        tfCardName = new File(path).getName();
                    }
                    list.add(new ExternalStorageBean(1, tfCardName, path));
                } else {
                    String otgNameByPath = getOTGNameByPath(mContext, path);
                    LogUtils.d("getStorageType otgNameByPath: " + otgNameByPath);
                    if (TextUtils.isEmpty(otgNameByPath)) {
                        otgNameByPath = new File(path).getName();
                    }
                    list.add(new ExternalStorageBean(0, otgNameByPath, path));
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * save trails as temp file
     *
     * @param cacheFile
     * @param trails
     * @description save trails as temp file
     */
    public static void saveTrailsAsTemp(File cacheFile, List<Element> trails) throws IOException {
        // Writes the element count and then each element with writeParcelable, which records its
        // class. The marshalled bytes overwrite cacheFile. A reader must unmarshall them, call
        // readInt, then call readParcelable that many times with a class loader that can find the
        // element classes.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(trails.size()); // 写入数量
            for (Element trail : trails) {
                if (trail instanceof Parcelable) {
                    // 向 Parcel 中写入当前的 Element 对象
                    parcel.writeParcelable((Parcelable) trail, 0);
                } else {
                    // A non-Parcelable element aborts the save before the file is opened, so
                    // cacheFile is left unchanged; the finally block still recycles the Parcel.
                    throw new IllegalArgumentException("Object is not Parcelable: " + trail.getClass());
                }
            }

            byte[] parcelBytes = parcel.marshall();
            // try-with-resources closes the stream even when the write throws, and the IOException
            // then goes to the caller.
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                fos.write(parcelBytes);
                fos.flush();
            }
        } finally {
            // Returns the Parcel to its pool; it must not be touched after this point.
            parcel.recycle();
        }
    }

    /**
     * Check if the file path is valid and ends with the given suffix
     *
     * @param path The file path
     * @param suffix the suffix of the file
     * @return True if the path is valid, false otherwise
     */
    public static boolean isValidPath(Context context, PluginAppAPI pluginAPI, String path, String suffix){
        // Wraps the single suffix in a list so both overloads share one rule set.
        List<String> suffixList = new ArrayList<>();
        suffixList.add(suffix);
        return isValidPath(context, pluginAPI, path, suffixList);
    }

    /**
     * Check if the file path is valid and safe
     *
     * @param context Application context
     * @param pluginAPI the plugin API
     * @param path The file path to check
     * @param suffixList the suffix list of the file
     * @return True if the path is valid, false otherwise
     */
    public static boolean isValidPath(Context context, PluginAppAPI pluginAPI, String path, List<String> suffixList) {
        // Rejects at the first failing rule, running the cheap text checks first. Next comes the
        // suffix, then the allowed location (the only step that may query storage), and last the
        // characters of the file name.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        
        // Very long paths are refused before any splitting or storage queries run.
        if (path.length() > 4096) {
            return false;
        }
        
        // Only whole ".." segments count: "/a/../b" is rejected but "/a/..b" passes, and single
        // "." segments are not rejected.
        if (containsTraversalSegment(path)) {
            return false;
        }
        
        // Check for double slashes
        if (path.contains("//")) {
            return false;
        }
        
        // The suffix match is case-insensitive, so "X.PNG" passes with ".png".
        if (!isValidSuffix(path, suffixList)) {
            Log.w(TAG, "isValidPath invalid suffix");
            return false;
        }
        
        // Check if path is in allowed directories
        boolean isValidPath = false;
        
        // Check if path is in plugin directory
        String pluginPath = pluginAPI.getPluginPath();
        // Appending the separator stops a sibling that shares the prefix from matching: a plugin
        // path "/p/a" does not admit "/p/ab/x.png".
        if (path.startsWith(pluginPath + File.separator)) {
            isValidPath = true;
        }
        
        // Check if path is in Supernote directories
        if (!isValidPath) {
            // Both the resolved external storage root and the literal "/sdcard/" serve as roots.
            // Each gartelixDirs entry already ends in "/", so "/sdcard/Note/a.note" matches "Note/".
            String supernotePath = Environment.getExternalStorageDirectory() + File.separator;
            String emulatedPath  = "/sdcard/";
            for (String gartelixDir : gartelixDirs) {
                if (path.startsWith(supernotePath + gartelixDir) || path.startsWith(emulatedPath + gartelixDir)) {
                    isValidPath = true;
                    break;
                }
            }
        }
        
        //  use ExternalStorageBean to judge
        if (!isValidPath) {
            // Checked last because getStorageType queries StorageManager by reflection on every
            // call. Any path inside a listed volume path is accepted.
            List<ExternalStorageBean> storageType = FileUtils.getStorageType(context);
            if (storageType != null && storageType.size() > 0) {
                for (ExternalStorageBean externalStorageBean : storageType) {
                    if (path.startsWith(externalStorageBean.getPath() + File.separator)) {
                        isValidPath = true;
                        break;
                    }
                }
            }
        }
        
        if (!isValidPath) {
            return false;
        }
        
        try {
            File file = new File(path);
            // Reject a missing parent directory located under system paths
            File parentDir = file.getParentFile();
            // Consulted only when the parent is missing; an existing parent passes whatever its
            // location.
            if (parentDir != null && !parentDir.exists()) {
                String parentPath = parentDir.getAbsolutePath();
                if (parentPath.startsWith("/system/") || parentPath.startsWith("/root/") || 
                    parentPath.startsWith("/proc/") || parentPath.startsWith("/dev/")) {
                    return false;
                }
            }
            
            String fileName = file.getName();
            // Only the last path component is screened for these characters, since the earlier
            // components already passed the prefix tests.
            return !fileName.contains(":") && !fileName.contains("*") && !fileName.contains("?") &&
                    !fileName.contains("\"") && !fileName.contains("<") && !fileName.contains(">") &&
                    !fileName.contains("|");
                    
        } catch (Exception e) {
            // Any exception from the File calls counts as an invalid path rather than reaching the
            // caller.
            return false;
        }
    }

    private static boolean containsTraversalSegment(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Splitting on "/" also catches a leading or trailing "..": "/a/.." yields "", "a" and
        // "..".
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the file path has valid suffix
     *
     * @param path The file path to check
     * @param suffixList List with valid suffixes
     * @return True if the path has valid suffix, false otherwise
     */
    private static boolean isValidSuffix(String path, List<String> suffixList) {
        // Null or empty inputs are logged and rejected, so a missing suffix list never passes.
        if (TextUtils.isEmpty(path) || suffixList == null || suffixList.size() == 0) {
            Log.w(TAG,"isValidSuffix invalid param");
            return false;
        }

        String lowerPath = path.toLowerCase();
        for (String suffix : suffixList) {
            // Empty suffixes are skipped, so a list made only of empty strings matches nothing and
            // returns false.
            if (TextUtils.isEmpty(suffix)) {
                continue;
            }
            String validSuffix = suffix.toLowerCase();
            if (lowerPath.endsWith(validSuffix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the path points to a sticker file
     *
     * @param stickerPath The file path to check
     * @return True if the path is valid, false otherwise
     */
    public static boolean isValidStickerPath(String stickerPath) {
        // Existence is not required; only an existing directory is refused. The ".sticker" match
        // is case-sensitive.
        if (TextUtils.isEmpty(stickerPath)) {
            return false;
        }
        File file = new File(stickerPath);
        if (file.isDirectory()) {
            return false;
        }
        return stickerPath.endsWith(".sticker");
    }

    /**
     * Check if the path points to an existing bundle file
     *
     * @param bundlePath The file path to check
     * @return True if the path is valid, false otherwise
     */
    public static boolean isBundleFile(String bundlePath) {
        // Unlike the sticker check, the file must exist, must not be a directory, and must end in
        // the case-sensitive ".bundle".
        if (TextUtils.isEmpty(bundlePath)) {
            return false;
        }
        if (!bundlePath.endsWith(".bundle")) {
            return false;
        }
        File file = new File(bundlePath);
        if (file.isDirectory()) {
            return false;
        }
        return file.exists();
    }


    /**
     * Check if the path points to a note file
     *
     * @param path The file path to check
     * @return True if the path ends with .note, false otherwise
     */
    public static boolean isNote(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Case-insensitive, so "A.NOTE" counts as a note.
        return path.toLowerCase().endsWith(".note");
    }

    /**
     * 重命名：原文件名_当前时间戳
     *
     * @param filePath 源文件路径
     * @return 新的文件绝对路径
     */
    public static String renameFileWithTimestamp(String filePath) {
        // Inserts "_" and the current epoch milliseconds before the last dot: with millis 12345,
        // "a.note" becomes "a_12345.note". The file stays in the same directory. Returns the new
        // absolute path, or null on any failure.
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "renameFileWithTimestamp failed: filePath is empty");
            return null;
        }
        
        File oldFile = new File(filePath);
        // Missing files and directories are refused before any name is built.
        if (!oldFile.exists() || oldFile.isDirectory()) {
            Log.e(TAG, "renameFileWithTimestamp failed: file not exists or is directory, path:" + filePath);
            return null;
        }
        
        String oldName = oldFile.getName();
        long timestamp = System.currentTimeMillis();
        String newName;
        
        // 检查文件是否有扩展名
        int dotIndex = oldName.lastIndexOf(".");
        // Requiring dotIndex > 0 treats a leading-dot name as having no extension, so ".cfg"
        // becomes ".cfg_12345".
        if (dotIndex > 0) {
            // 有扩展名的情况：filename_timestamp.ext
            String nameWithoutExt = oldName.substring(0, dotIndex);
            String extension = oldName.substring(dotIndex);
            newName = nameWithoutExt + "_" + timestamp + extension;
        } else {
            // 无扩展名的情况：filename_timestamp
            newName = oldName + "_" + timestamp;
        }
        
        // 构建新文件路径
        File newFile = new File(oldFile.getParent(), newName);
        
        // 执行重命名
        boolean renameResult = oldFile.renameTo(newFile);
        // renameTo reports failure only through its false result, so it is logged and null
        // returned; the original file keeps its name.
        if (!renameResult) {
            Log.e(TAG, "renameFileWithTimestamp failed: " + oldFile.getAbsolutePath() + " -> " + newFile.getAbsolutePath());
            return null;
        }
        
        return newFile.getAbsolutePath();

    }
}
