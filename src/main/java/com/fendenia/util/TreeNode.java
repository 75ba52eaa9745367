/*
 * Declares a mutable tree node with a reference, a title, a parent link and an indexed list of
 * children that can be added, removed, looked up by position and iterated.
 */
package com.fendenia.util;

import java.util.Iterator;

public interface TreeNode {
    String getReference();

    String getTitle();

    boolean isLeaf();

    TreeNode getParent();

    void setParent(TreeNode treeNode);

    int childCount();

    TreeNode getChild(int id);

    boolean addChild(int id, TreeNode treeNode);

    boolean addChild(TreeNode treeNode);

    boolean removeChild(TreeNode treeNode);

    int indexOf(TreeNode tocEntry);

    Iterator<TreeNode> children();
}
