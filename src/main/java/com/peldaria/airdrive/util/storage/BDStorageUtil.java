package com.peldaria.airdrive.util.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.peldaria.airdrive.util.BDLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * @ingroup   Storage
 * @brief   Provides low-level Storage Manager utilities.
 */
public class BDStorageUtil {
    private static final long ONE_GIGABYTE = 1073741824L;
    private static final int KILOBYTE = 1024;
    /**
     * @brief TAG for the Storage Manager.
     */
    private static final String TAG = BDStorageUtil.class.getSimpleName();

    /**
     * @brief  Fetches storage total and available space for the given path.
     * @param storageInfo a {@link BDStorageInfo} containing the path of the storage.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private static void fillTotalAndAvailableSpaceInfo(BDStorageInfo storageInfo) {
        final StatFs stat = new StatFs(storageInfo.path);
        long totalBytes, totalMBytes;
        long freeBytes, freeMBytes;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalBytes = stat.getBlockCountLong() * stat.getBlockSizeLong();
            totalMBytes = totalBytes / (KILOBYTE*KILOBYTE);
            freeBytes = stat.getAvailableBlocksLong()  * stat.getBlockSizeLong();
            freeMBytes = freeBytes / (KILOBYTE*KILOBYTE);
        } else {
            totalBytes = (long)stat.getBlockCount() * (long)stat.getBlockSize();
            totalMBytes = totalBytes / (KILOBYTE*KILOBYTE);
            freeBytes = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
            freeMBytes = freeBytes / (KILOBYTE*KILOBYTE);
        }

        storageInfo.totalBytes = totalBytes;
        storageInfo.totalMBytes = totalMBytes;
        storageInfo.availableBytes = freeBytes;
        storageInfo.availableMBytes = freeMBytes;
    }

    /**
     * @brief Retrieves the internal storage of the device, and all his informations,
     *   a {@link BDStorageInfo} is returned at the end.
     * @return a {@link BDStorageInfo} containing the informations about the internal storage of the device.
     * @throws a {@link IOException} if internal storage can't be retrieve
     */
    @SuppressWarnings("deprecation")
    private static BDStorageInfo getInternalStorageInfo() throws IOException {
        BDStorageInfo info = null;
        final String def_path = Environment.getExternalStorageDirectory().getPath();
        BDLog.v(TAG, "def_path is " + def_path);
        File def_path_file = new File(def_path);
        boolean def_path_available = def_path_file.exists() && !isSymlink(def_path_file);

        if (def_path_available) {
            boolean def_path_internal = !Environment.isExternalStorageRemovable();
            final String def_path_state = Environment.getExternalStorageState();
            final boolean def_path_available1 = def_path_state.equals(Environment.MEDIA_MOUNTED) ||
                    def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            final boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

            info = new BDStorageInfo();
            info.path = def_path;
            info.internal = def_path_internal;
            info.readonly = def_path_readonly;
            fillTotalAndAvailableSpaceInfo(info);
        }
        return info;
    }

    private static List<BDStorageInfo> getMicroSDCardDirectory() {
        List<BDStorageInfo> storageList = new ArrayList<BDStorageInfo>();
        List<String> mMounts = readMountsFile();
        List<String> mVold = readVoldFile();

        for (int i=0;i<mMounts.size();i++) {
            String mount = mMounts.get(i);
            if (!(mVold != null && !mVold.contains(mount))) {
                File root = new File(mount);
                if (root.exists() && root.isDirectory()) {
                    if (!isAvailableFileSystem(mount)) {
                        // Media Storage cannot be found in the provided path.
                        mMounts.remove(i--);
                        BDLog.v(TAG, "not available file system: " + mount);
                    } else if (checkMicroSDCard(mount) == false) {
                        BDLog.v(TAG, "size is under 1GB: " + mount);
                        mMounts.remove(i--);
                    }
                } else {
                    mMounts.remove(i--);
                    BDLog.v(TAG, "not exists or not directory: " + mount);
                }
            } else {
                mMounts.remove(i--);
                BDLog.v(TAG, "not found in vold file: " + mount);
            }
        }

        for (int i=0;i<mMounts.size();i++) {
            BDStorageInfo storageInfo = new BDStorageInfo();
            storageInfo.path = mMounts.get(i);

            fillTotalAndAvailableSpaceInfo(storageInfo);
            storageList.add(storageInfo);
            BDLog.v(TAG, "sdcard : " + storageInfo.path);
        }

        return storageList;
    }

    private static List<String> readMountsFile() {
        List<String> mMounts = new ArrayList<String>();
        /**
            * Scan the /proc/mounts file and look for lines like this:
            * /dev/block/vold/179:1 /mnt/sdcard vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0602,dmask=0602,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0
            * When one is found, split it into its elements
            * and then pull out the path to the that mount
            * point and add it to the arraylist
            */
        String def_path = Environment.getExternalStorageDirectory().getPath();
        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("/dev/")) {
                    String[] lineElements = line.split("[ \t]+");
                    String element = lineElements[1];
                    if(!element.contentEquals(def_path)) {
                        BDLog.v(TAG, "/proc/mounts: " + element);
                        mMounts.add(element);
                    }
                }
            }
            scanner.close();

            // look at /storage directory and add anything that appears to be a mount point
            File storageFolder = new File("/storage");
            File[] files = storageFolder.listFiles();
            for (int i=0;i<files.length;i++) {
                // symlinks appear under /storage and point to the device's internal storage
                // and cause the same dir to be included twice in the list, so exclude symlinks
                if (files[i].isDirectory() && !isSymlink(files[i]) && !files[i].getAbsolutePath().contentEquals(def_path)) {
                    if (!mMounts.contains(files[i].getAbsolutePath())) mMounts.add(files[i].getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mMounts;
    }

    /**
        * Check whether a file is a symlink.
        * <p>
        * Note that a file that doesn't exist is not a symlink.
        * If file's parent is null, it can't exist in a symlinked directory.
        *
        * @param file {@link java.io.File} to check
        * @return true if the file is a symlink
        */
    private static boolean isSymlink(File file) throws IOException {
        File canon;
        if (file.getParent() == null) {
            canon = file;
        } else {
            File canonDir = file.getParentFile().getCanonicalFile();
            canon = new File(canonDir, file.getName());
        }
        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
    }

    private static List<String> readVoldFile() {
        List<String> mVold = new ArrayList<String>();
        /*
            * Scan the /system/etc/vold.fstab file and look for lines like this:
            * dev_mount singleStorage /storage/sdcard0 /dev/block/vold/179:1 nonremovable
            * When one is found, split it into its elements
            * and then pull out the path to the that mount
            * point and add it to the arraylist
            * some devices are missing the vold file entirely
            */
        try {
            Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    String[] lineElements = line.split("[ \t]+");
                    String element = lineElements[2];

                    if (element.contains(":"))
                        element = element.substring(0, element.indexOf(":"));

                    mVold.add(element);
                    BDLog.v(TAG, "/system/etc/vold.fstab: " + element);
                }
            }
            scanner.close();
        } catch (Exception e) {
            /*
            * It's ok if the file does not exist or the above fails, we've got the code to cope without it
            */
            mVold = null;
        }

        return mVold;
    }

    private static boolean checkMicroSDCard(String fileSystemName) {
        StatFs statFs = new StatFs(fileSystemName);
        long totalBytes = (long)statFs.getBlockSize() * (long)statFs.getBlockCount();

        if (totalBytes < ONE_GIGABYTE) {
            return false;
        }
        return true;
    }

    private static boolean isAvailableFileSystem(String fileSystemName) {
        String [] unAvailableFileSystemList = new String[]{"/dev", "/mnt/asec", "/mnt/obb",
                "/system", "/data", "/cache", "/efs", "/firmware"};

        for (String unAvailableFileSystem : unAvailableFileSystemList) {
            if (fileSystemName.contains(unAvailableFileSystem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @details Fetches external storages and main storage directories with total
     *   and available space for each of them, not doing this if no internal or
     *   external storage is found.
     * @return a list of the storages registered in the system.
     */
    public static List<BDStorageInfo> getStorageInfo() {
        final List<BDStorageInfo> storageList = new ArrayList<BDStorageInfo>();
        BDStorageInfo internal = null;
        try {
            internal = getInternalStorageInfo();
            if (internal != null) {
                storageList.add(internal);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        final List<BDStorageInfo> externals = getMicroSDCardDirectory();

        // avoid duplicates
		for (BDStorageInfo ext : externals) {
			boolean duplicated = false;
			for (BDStorageInfo exist : storageList) {
				if (ext.availableBytes == exist.availableBytes
						&& ext.totalBytes == exist.totalBytes) {
					duplicated = true;
				}
				if (internal != null
						&& ext.availableBytes == internal.availableBytes
						&& ext.totalBytes == internal.totalBytes) {
					duplicated = true;
				}
			}
			if (!duplicated) storageList.add(ext);
		}

        for (BDStorageInfo s : storageList ){
            BDLog.v(TAG, "FOUND: " + s.path + " internal " + s.internal +  " size " + s.totalBytes);
        }

        return storageList;
    }

    /**
     * @return the path of the Public Download Directory
     */
    public static File getDownloadFolder(Context aContext) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
    
    
}
