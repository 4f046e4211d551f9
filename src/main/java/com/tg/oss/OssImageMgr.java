/*
 * Downloads a list of image objects that share one hour, addressing each by its position in the
 * list instead of by time. Callers pass an index to getFile. getFileTime returns it unchanged, and
 * getObjectKey turns it into rootPath/yyyy/MM/dd/HH/name using the stored timestamp. getNextIndex
 * walks through the list, and getSaveImageFile writes downloaded bytes to an external cache file
 * named from the same hour and name.
 */
package com.tg.oss;

import android.content.Context;

import com.appbase.custom.oss.OnGetOssResultCallback;
import com.brirolin.base.toolkit.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OssImageMgr extends OssMgr {
    public ArrayList<String> objectNames;
    public long timestamp;
    /**
     * Position of the current image. It becomes -1 once getNextIndex passes the end.
     */
    public int index = 0;

    public OssImageMgr(Context context, long timestamp, List<String> names, String deviceId, String ossId, OnGetOssResultCallback onGetOssResultCallback) {
        super(context, deviceId, ossId, onGetOssResultCallback);
        this.objectNames = new ArrayList<>();
        this.timestamp = timestamp;
        this.objectNames.addAll(names);
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * With three names, index 2 moves to 3, which is past the end, so -1 is returned. Calling
     * again moves -1 to 0 and starts over. An empty list always gives -1.
     */
    public int getNextIndex() {
        this.index++;
        if (this.index >= this.objectNames.size()) {
            this.index = -1;
        }
        return this.index;
    }

    /**
     * Returns its input unchanged, so the index given to getFile reaches getObjectKey and the
     * result callback as it is, instead of being adjusted like a time.
     */
    @Override
    public long getFileTime(long time) {
        return time;
    }

    // Here the value passed in is an index into the object names, not a time.
    @Override
    public String getObjectKey(long objectIndex) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH");
        String name = "";
        int i = (int) objectIndex;
        if (i > -1 && i < this.objectNames.size()) {
            name = this.objectNames.get(i);
        }
        // An index outside the list gives an empty name, so the key ends in a slash. The key reads
        // the token, so it needs a loaded token, which getFile checks for.
        return String.format("%s/%s/%s", this.ossTokenBean.getRootPath(), simpleDateFormat.format(this.timestamp), name);
    }

    public String getSaveImageFile(Context context, int objectIndex) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
        String name = "";
        if (objectIndex > -1 && objectIndex < this.objectNames.size()) {
            name = this.objectNames.get(objectIndex);
        }
        String cacheDir = context.getExternalCacheDir().toString();
        // If the cache folder is missing and cannot be made, the disk file folder is created and
        // the cache folder tried again. That retry happens only when the disk folder was missing
        // too.
        if (!FileUtil.isFolderExists(cacheDir) && !FileUtil.createFolder(cacheDir)) {
            String diskFileDir = FileUtil.getDiskFileDir(context);
            if (!FileUtil.isFolderExists(diskFileDir)) {
                FileUtil.createFolder(diskFileDir);
                FileUtil.createFolder(cacheDir);
            }
        }
        // The file is cacheDir/yyyy-MM-dd-HH-name, so images from one hour differ only by name.
        return String.format("%s/%s-%s", cacheDir, simpleDateFormat.format(this.timestamp), name);
    }

    public String getSaveImageFile(Context context, int objectIndex, byte[] data) {
        String saveImageFile = getSaveImageFile(context, objectIndex);
        FileUtil.writeFile(new File(saveImageFile), data);
        return saveImageFile;
    }

    @Override
    public void onDestroy() {
        // Clears the callback on this manager and on its helper before cancelling, so nothing is
        // delivered during teardown.
        setOnGetOssResultCallback(null);
        super.onDestroy();
    }
}
