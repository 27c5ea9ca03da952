/*
 * Deprecated singleton helper for file access. Internal paths are built through
 * FileUtils.getInternalFile. Root-plus-file paths go through resolvePath, which picks a FileUtils
 * builder by API level unless the path starts with '#'. Most methods resolve a path and then test,
 * read, delete or size that File. Raw resources, opened input files and storage directories come
 * from the shared AppContextHolder, which init hands the Application to. Sizes are returned as int
 * through longToInt, which throws when a file length does not fit.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@Deprecated
public class FileHelper
{
    private static FileHelper instance = null;
    
    /**
     * The holder instance is taken once when this object is created and used for all context-based
     * calls.
     */
    private AppContextHolder contextHolder = AppContextHolder.getInstance();
    
    public FileHelper() {
    }
    
    public static FileHelper getInstance() {
        if (instance == null) {
            instance = new FileHelper();
        }
        return instance;
    }
    
    @Deprecated
    public boolean writeBytes(byte[] data, String name)
    {
        // The name is resolved to an absolute internal path, and FileUtils does the write.
        String path = getInternalPath(name);
        return FileUtils.writeBytes(new File(path), data);
    }
    
    @Deprecated
    public boolean writeString(String data, String name)
    {
        // Encodes with the platform default charset.
        return this.writeBytes(data.getBytes(), name);

    }
    
    @Deprecated
    public String readText(String path, String fileName)
    {
        String newPath = resolvePath(path, fileName);
        final String readText = FileUtils.readText(new File(newPath));
        // A null from FileUtils becomes "", so callers cannot tell a missing file from an empty
        // one.
        return readText == null ? "" : readText;
    }
    
    @Deprecated
    public String readUtf8Text(String path)
    {
        return readString(path, "UTF-8");
    }
    
    @Deprecated
    public String readString(String path, String charset)
    {
        final byte[] data = readInternalBytes(path);
        // A missing, empty or unreadable file gives "" instead of null.
        if (data != null && data.length > 0)
        {
            try
            {
                // An unknown charset name throws here. The error is logged and "" is returned.
                return new String(data, charset);
            }
            catch (Exception e)
            {
                Log.e("ssfilehelper", "", e);
            }
        }

        return "";
    }
    
    @Deprecated
    public boolean internalFileExists(String path)
    {
        final File file = new File(this.getInternalPath(path));
        return file.exists();
    }
    
    @Deprecated
    public int getInternalFileSize(String path)
    {
        final File file = new File(this.getInternalPath(path));
        if (file.exists())
        {
            // Files over Integer.MAX_VALUE bytes make longToInt throw instead of returning a size.
            return longToInt(file.length());
        }

        return 0;
    }
    
    /**
     * Returns null for a missing or empty file, or one that cannot be opened or read. Otherwise
     * the array is sized from getInternalFileSize before reading.
     */
    @Deprecated
    public byte[] readInternalBytes(String path)
    {
        final int fileSize = getInternalFileSize(path);
        if (fileSize <= 0)
        {
            return null;
        }

        final byte[] data = new byte[fileSize];
        FileInputStream fileInputStream = null;
        try
        {
            // The file is opened by name through the context holder, not through the absolute path
            // built for the size check.
            fileInputStream = contextHolder.openFileInput(path);
            fileInputStream.read(data);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (fileInputStream != null)
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }

        return data;
    }
    
    @Deprecated
    public boolean deleteInternalFile(String path)
    {
        final File file = new File(this.getInternalPath(path));

        // Returns false both when the file is missing and when deletion fails.
        if (file.exists())
            return file.delete();

        return false;
    }
    
    
    @Deprecated
    public String getInternalPath(String path)
    {
        return FileUtils.getInternalFile(path).getAbsolutePath();
    }
    
    public void init(Application app)
    {
        AppContextHolder.init(app);
    }
    
    @Deprecated
    public String readInternalText(String path)
    {
        final String dirPath = this.getInternalPath(path);
        final String readText = FileUtils.readText(new File(dirPath));
        return readText == null ? "" : readText;
    }
    
    @Deprecated
    public String readRawResource(int rawResource)
    {
        if (contextHolder == null)
            return null;

        byte[] buf = FileUtils.readRawResource(rawResource);
        // The bytes are decoded with the platform default charset. A null buffer gives null, not
        // "".
        return (buf == null ? null : new String(buf));
    }
    
    @Deprecated
    @SuppressLint("NewApi")
    public long getExternalFreeSpace()
    {
        @SuppressWarnings("deprecation")
        StatFs stat = new StatFs(contextHolder.getExternalFilesDir(null).getAbsolutePath());

        long result = 0;
        // Below API 18 free space is available blocks times block size. For example, 1000 blocks
        // of 4096 bytes give 4,096,000. From API 18 on, StatFs reports the byte count directly.
        if(Build.VERSION.SDK_INT < 18)
        {
            @SuppressWarnings("deprecation")
            long availableBlocks = stat.getAvailableBlocks();
            @SuppressWarnings("deprecation")
            long blockSize = stat.getBlockSize();
            result =  availableBlocks * blockSize;
        }
        else if(Build.VERSION.SDK_INT >= 18)
        {
            @SuppressWarnings("deprecation")
            long availableBytes = stat.getAvailableBytes();
            result =  availableBytes;
        }
        return result;
    }
    
    @Deprecated
    @SuppressLint("NewApi")
    public long getInternalFreeSpace()
    {
        @SuppressWarnings("deprecation")
        StatFs stat = new StatFs(contextHolder.getFilesDir().getAbsolutePath());

        long result = 0;
        if(Build.VERSION.SDK_INT < 18)
        {
            @SuppressWarnings("deprecation")
            long availableBlocks = stat.getAvailableBlocks();
            @SuppressWarnings("deprecation")
            long blockSize = stat.getBlockSize();
            result =  availableBlocks * blockSize;
        }
        else if(Build.VERSION.SDK_INT >= 18)
        {
            @SuppressWarnings("deprecation")
            long availableBytes = stat.getAvailableBytes();
            result =  availableBytes;
        }
        return result;
    }
    
    @Deprecated
    public int longToInt(long longValue)
    {
        // Example: a length of 3,000,000,000 is above 2,147,483,647, so it throws instead of
        // wrapping to a negative int.
        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE)
            throw new IllegalArgumentException(longValue + " cannot be cast to int " + "without changing its value.");
        return (int) longValue;
    }
    
    @Deprecated
    public boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    @Deprecated
    public boolean makeInternalDirs(String fullPath)
    {
        final String dirPath = this.getInternalPath(fullPath);
        final File path = new File(dirPath);
        // Returns true when the path already exists. Otherwise it returns the result of mkdirs.
        if (!path.exists())
            return path.mkdirs();
        return true;
    }
    
    @Deprecated
    public boolean makeDirs(String rootPath)
    {
        // An empty file part resolves the root directory itself.
        String fullPath = resolvePath(rootPath, "");
        File downloadPath = new File(fullPath);
        if (!downloadPath.exists())
        {
            return downloadPath.mkdirs();
        }
        return true;
    }
    
    @Deprecated
    public String resolvePath(String rootPath, String filePath)
    {
        String fullPath = FileUtils.joinPath(rootPath, filePath);
        // a leading '#' marks a path that is used as given
        if( fullPath.startsWith("#") ) {
         
            fullPath = fullPath.substring(1);
        } else if ( Build.VERSION.SDK_INT < 23 ) {
            fullPath = FileUtils.getFileBeforeM(fullPath).getAbsolutePath();
        } else {
            fullPath = FileUtils.getFileSinceM(fullPath).getAbsolutePath();
        }
        return fullPath;
    }
    
    /**
     * The resolved file's path below the resolved root, e.g. root "key" and "a/b.npk" give
     * "a/b.npk"; a path outside the root is returned resolved in full.
     */
    public String getRelativePath(String rootPath, String filePath)
    {
        String root = resolvePath(rootPath, "");
        String full = resolvePath(rootPath, filePath);
        // The separator check keeps a sibling that shares the prefix from matching. For example,
        // root ".../key" must not match ".../keys/a".
        if (full.startsWith(root + File.separator))
            return full.substring(root.length() + 1);
        return full;
    }

    @Deprecated
    public boolean fileExists(String rootPath, String filePath)
    {
        return new File(resolvePath(rootPath, filePath)).exists();
    }
    
    @Deprecated
    public boolean deleteFile(String rootPath, String fileName)
    {
        // Returns false both when the file is missing and when deletion fails.
        File newFile = new File(resolvePath(rootPath, fileName));
        if (newFile.exists())
            return newFile.delete();
        return false;
    }
    
    @Deprecated
    public int getFileSize(String rootPath, String fileName)
    {
        final File file = new File(resolvePath(rootPath, fileName));
        if (file.exists())
        {
            // Same int limit as getInternalFileSize: oversized files throw.
            return longToInt(file.length());
        }
        return 0;
    }
}
