package com.peldaria.airdrive.ftp.mediastore;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a tree of T: its data, its parent (null for the root) and its children in the order
 * they were added.
 */
public class TreeNode<T> {
	public T data;
	public TreeNode<T> parent;
	public List<TreeNode<T>> children;

	public TreeNode(T data) {
		this.data = data;
		this.children = new ArrayList<TreeNode<T>>();
	}

	/**
	 * Makes a node for the given data, links it under this node and returns it.
	 */
	public TreeNode<T> addChild(T child) {
		TreeNode<T> childNode = new TreeNode<T>(child);
		childNode.parent = this;
		this.children.add(childNode);
		return childNode;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * Depth first, this node before its children: the first node whose data the criteria compares
	 * as 0, or null.
	 */
	public TreeNode<T> findTreeNode(Comparable<T> cmp) {
		if (cmp.compareTo(this.data) == 0) {
			return this;
		}
		for (TreeNode<T> child : children) {
			TreeNode<T> found = child.findTreeNode(cmp);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf(data);
	}
}
