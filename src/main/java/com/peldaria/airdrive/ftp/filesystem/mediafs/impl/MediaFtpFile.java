package com.peldaria.airdrive.ftp.filesystem.mediafs.impl;

import com.peldaria.airdrive.ftp.mediastore.AirDriveMedia;
import com.peldaria.airdrive.ftp.mediastore.TreeNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.impl.WriteRequest;

/**
 * FtpFile over one node of the media tree. A node without a real path is a virtual folder: it
 * exists, can be read and lists its children, and cannot be changed (one that is no folder is a
 * path that the view's lookup did not find, and does not exist). A node with a real path is
 * that file or folder on disk. Only what lies inside a real folder can be written, removed or
 * renamed, so the "(Read Only)" media trees, whose folders are virtual, stay read-only.
 */
public class MediaFtpFile implements FtpFile {

    private final TreeNode<AirDriveMedia> node;

    private final User user;

    public MediaFtpFile(TreeNode<AirDriveMedia> node, User user) {
        this.node = node;
        this.user = user;
    }

    private File realFile() {
        return node.data.realPath == null ? null : new File(node.data.realPath);
    }

    /**
     * True when the parent node is a folder on disk.
     */
    private boolean inRealFolder() {
        return node.parent != null && node.parent.data.realPath != null;
    }

    public String getAbsolutePath() {
        return node.data.virtualPath;
    }

    public String getName() {
        return node.data.name;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isDirectory() {
        return node.data.isDirectory();
    }

    public boolean isFile() {
        File file = realFile();
        return file == null ? !isDirectory() : file.isFile();
    }

    public boolean doesExist() {
        File file = realFile();
        return file == null ? isDirectory() : file.exists();
    }

    public boolean isReadable() {
        File file = realFile();
        return file == null || file.canRead();
    }

    public boolean isWritable() {
        if (!inRealFolder() || user.authorize(new WriteRequest(getAbsolutePath())) == null) {
            return false;
        }
        File file = realFile();
        return file.exists() ? file.canWrite() : file.getParentFile().canWrite();
    }

    public boolean isRemovable() {
        return doesExist() && isWritable();
    }

    public String getOwnerName() {
        return "user";
    }

    public String getGroupName() {
        return "group";
    }

    public int getLinkCount() {
        return isDirectory() ? 3 : 1;
    }

    public long getLastModified() {
        File file = realFile();
        return file == null ? node.data.lastModified : file.lastModified();
    }

    public boolean setLastModified(long time) {
        File file = realFile();
        return file != null && isWritable() && file.setLastModified(time);
    }

    public long getSize() {
        File file = realFile();
        return file == null ? 0 : file.length();
    }

    /**
     * The file on disk, or null for a virtual folder.
     */
    public Object getPhysicalFile() {
        return realFile();
    }

    public boolean mkdir() {
        return isWritable() && realFile().mkdir();
    }

    public boolean delete() {
        if (!isRemovable() || !realFile().delete()) {
            return false;
        }
        node.parent.children.remove(node);
        return true;
    }

    /**
     * The destination's node is already in the tree, where the view's lookup put it; the source's
     * node leaves it.
     */
    public boolean move(FtpFile destination) {
        File target = (File) destination.getPhysicalFile();
        if (!isRemovable() || !destination.isWritable() || !realFile().renameTo(target)) {
            return false;
        }
        node.parent.children.remove(node);
        return true;
    }

    /**
     * A virtual folder lists its children that exist; a folder on disk lists its files, each
     * under a child node of its own.
     */
    public List<? extends FtpFile> listFiles() {
        if (!isDirectory()) {
            return null;
        }
        List<MediaFtpFile> list = new ArrayList<MediaFtpFile>();
        File dir = realFile();
        if (dir == null) {
            for (TreeNode<AirDriveMedia> child : node.children) {
                MediaFtpFile file = new MediaFtpFile(child, user);
                if (file.doesExist()) {
                    list.add(file);
                }
            }
            return list;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            list.add(new MediaFtpFile(childFor(file), user));
        }
        return list;
    }

    private TreeNode<AirDriveMedia> childFor(File file) {
        for (TreeNode<AirDriveMedia> child : node.children) {
            if (file.getPath().equals(child.data.realPath)) {
                return child;
            }
        }
        return node.addChild(new AirDriveMedia(file.getName(), node.data.virtualPath + "/" + file.getName(),
                file.getPath(), file.isDirectory()));
    }

    public OutputStream createOutputStream(long offset) throws IOException {
        if (!isWritable()) {
            throw new IOException("No write permission: " + getAbsolutePath());
        }
        final RandomAccessFile raf = new RandomAccessFile(realFile(), "rw");
        raf.setLength(offset);
        raf.seek(offset);
        return new FileOutputStream(raf.getFD()) {
            @Override
            public void close() throws IOException {
                super.close();
                raf.close();
            }
        };
    }

    public InputStream createInputStream(long offset) throws IOException {
        File file = realFile();
        if (file == null || !file.canRead()) {
            throw new IOException("No read permission: " + getAbsolutePath());
        }
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(offset);
        return new FileInputStream(raf.getFD()) {
            @Override
            public void close() throws IOException {
                super.close();
                raf.close();
            }
        };
    }
}
