/*
 * Presents the shared media tree from AirDriveMediaStore to one FTP user as a file system. Each
 * view starts at the tree's root and keeps its own working-directory node. getFile and
 * changeWorkingDirectory both resolve a path by walking the tree through getNode: from the root
 * for absolute paths and from the working directory otherwise. Results are wrapped in MediaFtpFile
 * objects for the server. Looking up a name the tree lacks creates a new node instead of failing,
 * and a single new name is added to the shared tree, where later lookups find it.
 */
package com.peldaria.airdrive.ftp.filesystem.mediafs.impl;

import com.peldaria.airdrive.ftp.mediastore.AirDriveMedia;
import com.peldaria.airdrive.ftp.mediastore.AirDriveMediaStore;
import com.peldaria.airdrive.ftp.mediastore.TreeNode;
import com.peldaria.airdrive.util.BDLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaFileSystemView implements FileSystemView {
    
    private static final String TAG = MediaFileSystemView.class.getSimpleName();
    
    // the logger
    private final Logger LOG = LoggerFactory.getLogger(MediaFileSystemView.class);
    
    private final User user;

    /**
     * Chooses between compareToIgnoreCase and equals when getNode matches child names.
     */
    private final boolean caseInsensitive;
    /**
     * Working-directory node. It starts at the root and only changeWorkingDirectory moves it, and
     * only onto directory nodes.
     */
    private TreeNode<AirDriveMedia> currNode;

    private TreeNode<AirDriveMedia> rootNode;

    /**
     * The user and its home directory must be non-null, but the home directory string is never
     * used to pick a node: the view always starts at the store's root node.
     */
    public MediaFileSystemView(final User user, final boolean caseInsensitive) throws FtpException {
        if (user == null) {
            throw new IllegalArgumentException("user can not be null");
        }
        if (user.getHomeDirectory() == null) {
            throw new IllegalArgumentException("User home directory can not be null");
        }

        this.caseInsensitive = caseInsensitive;

        LOG.debug("Media filesystem view created for user \"{}\"", user.getName());

        this.user = user;
        this.rootNode = AirDriveMediaStore.INSTANCE.getRootNode();
        this.currNode = this.rootNode;
    }

    protected MediaFileSystemView(final User user) throws FtpException {
        this(user, false); // Default to case sensitive behavior
    }

    /**
     * The home directory is always the tree root, whatever home directory the user has.
     */
    public FtpFile getHomeDirectory() {
        return new MediaFtpFile(rootNode, this.user);
    }

    public FtpFile getWorkingDirectory() {

        final FtpFile fileObj;
        // A working node whose virtual path is "/" is reported as the root node itself.
        if (currNode.data.virtualPath.equals("/")) {
            fileObj = new MediaFtpFile(rootNode, this.user);
        } else {
            fileObj = new MediaFtpFile(currNode, this.user);
        }

        return fileObj;
    }

    public FtpFile getFile(final String file) {
        BDLog.d(TAG, "getFile(): " + file);

        // getNode creates a node for an unknown name, so a missing path still yields a file
        // object.
        TreeNode<AirDriveMedia> node = getNode(file, this.caseInsensitive);

        return new MediaFtpFile(node, this.user);
    }
    
    public boolean changeWorkingDirectory(final String dir) {

        BDLog.d(TAG, "changeWorkingDirectory " + dir);

        TreeNode<AirDriveMedia> nodeObj = getNode(dir, this.caseInsensitive);

        // A failed lookup or a non-directory node returns false and leaves the working directory
        // unchanged.
        if (nodeObj == null) {
            return false;
        }

        // not a directory - return false
        if (!nodeObj.data.isDirectory()) {

            return false;
        }

        this.currNode = nodeObj;

        return true;
    }

    public boolean isRandomAccessible() {
        return true;
    }

    /**
     * Nothing is released here because the view holds only references into the shared tree.
     */
    public void dispose() {
    }

    /**
     * Walks the path one segment at a time. For example, with the working node at /Music and the
     * input "../Photos/./a.jpg", ".." moves up to Music's parent, "Photos" is matched among that
     * node's children, "." is skipped, and "a.jpg" is matched or created.
     */
    protected TreeNode<AirDriveMedia> getNode(final String fileName,boolean caseInsensitive) {

        final String normalizedFileName = normalizeSeparateChar(fileName);
        TreeNode<AirDriveMedia> result;
        // get the starting directory
        if (normalizedFileName.charAt(0) != '/') {
            result = this.currNode;
        } else {
            result = this.rootNode;
        }

        // StringTokenizer drops empty segments, so "//a///b/" gives just "a" and "b", and "/"
        // alone gives no segments and returns the root.
        final StringTokenizer st = new StringTokenizer(normalizedFileName, "/");
        while(st.hasMoreTokens()) {
            final TreeNode<AirDriveMedia> n;
            String tok = st.nextToken();
            BDLog.d(TAG, "tok = " + tok);
            BDLog.d(TAG, "result.data.virtualPath = " + result.data.virtualPath);
            if(tok.equals(".")) {
                continue;
            } else if(tok.equals("..")) {
                // ".." at the root stays at the root.
                if (!result.isRoot()) {
                    n = result.parent;
                } else {
                    continue ;
                }
            } else if(tok.equals("~")) {
                // "~" jumps back to the root wherever it appears in the path.
                n = this.rootNode;
            } else {
                TreeNode<AirDriveMedia> lookup = null;
                String siblingVirtualPath = null;
                String siblingRealPath = null;
                // While scanning, the loop records the first non-null virtual path and real path
                // among the children it visits. These serve as a fallback directory when the
                // current node's own paths are null.
                for (TreeNode<AirDriveMedia> cursor : result.children) {
                    if (siblingVirtualPath == null) siblingVirtualPath = cursor.data.virtualPath;
                    if (siblingRealPath == null) siblingRealPath = cursor.data.realPath;

                    if (caseInsensitive) {
                        // The first matching child wins; later children with the same name are
                        // never reached.
                        if (cursor.data.name.compareToIgnoreCase(tok) == 0) {
                            lookup = cursor;
                            BDLog.d(TAG, "result.children[" + cursor + "].name = " + cursor.data.name);
                            break;
                        }
                    } else {
                        if (cursor.data.name.equals(tok)) {
                            lookup = cursor;
                            BDLog.d(TAG, "result.children[" + cursor + "].name = " + cursor.data.name);
                            break;
                        }
                    }
                }
                // The rest of the path is collapsed here: "." is dropped and ".." removes the
                // previous new part. For example, "a/b/../c" becomes ["a","c"] and "a/.." becomes
                // empty, which resolves to the current node. A ".." with nothing left to remove is
                // ignored, so the walk never climbs above the node where matching stopped.
                if (lookup == null) {
                    // create non-existent tree node
                    BDLog.d(TAG, "File not found in tree. Make new tree node");
                    List<String> newPathParts = new ArrayList<String>();
                    newPathParts.add(tok);
                    // This inner loop uses up every remaining segment, so the outer loop ends
                    // after this pass.
                    while (st.hasMoreTokens()) {
                        tok = st.nextToken();
                        if (tok.equals(".")) {
                            continue;
                        }
                        if (tok.equals("..")) {
                            if (!newPathParts.isEmpty()) {
                                newPathParts.remove(newPathParts.size() - 1);
                            }
                            continue;
                        }
                        newPathParts.add(tok);
                    }

                    if (newPathParts.isEmpty()) {
                        n = result;
                    } else {
                        StringBuilder pathBuilder = new StringBuilder();
                        for (String part : newPathParts) {
                            if (pathBuilder.length() > 0) {
                                pathBuilder.append('/');
                            }
                            pathBuilder.append(part);
                        }
                        // For example, ["a","b","c.txt"] joins to "a/b/c.txt", and the new node is
                        // named "c.txt".
                        String new_file_path = pathBuilder.toString();
                        // The new node takes the last part as its name, and its paths hold the
                        // whole joined remainder.
                        tok = newPathParts.get(newPathParts.size() - 1);

                        // When the current node has no virtual path, a sibling's path minus its
                        // last segment is used instead; for example, a sibling at
                        // "/Music/song.mp3" gives "/Music", and "a/b/c.txt" then becomes
                        // "/Music/a/b/c.txt".
                        String new_file_virt_dir = result.data.virtualPath;
                        if (new_file_virt_dir == null)
                            new_file_virt_dir = siblingVirtualPath.substring(0, siblingVirtualPath.lastIndexOf("/"));
                        String new_file_real_dir = result.data.realPath;
                        // The real directory comes from a sibling only if some child had a real
                        // path; otherwise it stays null.
                        if (new_file_real_dir == null && siblingRealPath != null)
                            new_file_real_dir = siblingRealPath.substring(0, siblingRealPath.lastIndexOf("/"));

                        // Under a virtual folder with no real child the new node has no real path.
                        AirDriveMedia newMedia = new AirDriveMedia(tok, new_file_virt_dir + "/" + new_file_path, new_file_real_dir == null ? null : new_file_real_dir + "/" + new_file_path, false);
                        // A node for a single part joins the shared tree under result and stays
                        // after the call returns. One for a deeper path keeps result as its parent
                        // but stays out of the tree, where its name would stand for the wrong file.
                        TreeNode<AirDriveMedia> newNode = newPathParts.size() == 1 ? result.addChild(newMedia) : new TreeNode<AirDriveMedia>(newMedia);
                        newNode.parent = result;
                        n = newNode;
                    }
                } else
                    n = lookup;
            }
            result = n;
        }
        BDLog.d(TAG, "name = " + result.data.name + " realPath = " + result.data.realPath + " virtPath = " + result.data.virtualPath);
        return result;
    }

    // ---- these method will make sure path starts with '/'
    //      and the end directory will always end with '/'
    private String appendSlash(final String path) {
        if(path.charAt(path.length() - 1) != '/') {
            return path + "/";
        } else {
            return path;
        }
    }

    private String prependSlash(final String path) {
        if(path.charAt(0) != '/') {
            return "/" + path;
        } else {
            return path;
        }
    }

    /**
     * Removes at most one trailing slash; for example, "a//" becomes "a/".
     */
    private String trimTrailingSlash(final String path) {
        if(path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        } else {
            return path;
        }
    }

    /**
     * normalize separate character. Separate character should be
     * forward slash '/' in FTP.
     */
    private String normalizeSeparateChar(final String pathName) {
        // The first replace covers the platform separator and the second covers backslashes, so
        // "dir\sub\f" becomes "dir/sub/f".
        String normalizedPathName = pathName.replace(File.separatorChar, '/');
        normalizedPathName = normalizedPathName.replace('\\', '/');
        return normalizedPathName;
    }

    /**
     * A null or blank name falls back to defaultValue. The result always starts and ends with '/';
     * for example, "music" becomes "/music/".
     */
    private String normalize(final String userFileName, final String defaultValue) {

        final String path;
        if( (userFileName == null) || (userFileName.trim().length() == 0) ) {
            path = defaultValue;
        } else {
            path = userFileName;
        }   

        // normalize separate character
        String normalizedPathName = normalizeSeparateChar(path);

        return prependSlash(appendSlash(normalizedPathName));
    }
}
