/*
 * Builds a Comparable search criterion, runs findTreeNode with it on a sample string tree, and
 * logs the node returned.
 */
package com.peldaria.airdrive.ftp.mediastore;

import com.peldaria.airdrive.util.BDLog;

public class SampleSearching {

    public static void test(String[] args) {
        Comparable<String> searchCriteria = new Comparable<String>() {
            @Override
            public int compareTo(String treeData) {
                // Returns 0, a match, for any non-null string containing "210", and 1 otherwise.
                return (treeData != null && treeData.contains("210")) ? 0 : 1;
            }
        };

        TreeNode<String> treeRoot = SampleData.getSet1();

        TreeNode<String> found = treeRoot.findTreeNode(searchCriteria);

        BDLog.d("", "Found: " + found);
    }
}
