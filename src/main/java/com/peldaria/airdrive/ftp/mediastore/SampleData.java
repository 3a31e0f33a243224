package com.peldaria.airdrive.ftp.mediastore;

/**
 * Small sample trees for SampleSearching.
 */
public class SampleData {

	/**
	 * root, with children 1 (holding 11 and 12) and 2 (holding 21 and 210, which holds 2100).
	 */
	public static TreeNode<String> getSet1() {
		TreeNode<String> root = new TreeNode<String>("root");
		TreeNode<String> node1 = root.addChild("node1");
		node1.addChild("node11");
		node1.addChild("node12");
		TreeNode<String> node2 = root.addChild("node2");
		node2.addChild("node21");
		TreeNode<String> node210 = node2.addChild("node210");
		node210.addChild("node2100");
		return root;
	}
}
