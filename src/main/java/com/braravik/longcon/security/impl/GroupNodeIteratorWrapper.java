package com.braravik.longcon.security.impl;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.GroupIterator;

/**
 * <p>Title: GroupImpl Node Iterator</p>
 * <p>Description: 用于代替NodeIterator, iterate会返回groupImpl an object. </p>
 */

class GroupNodeIteratorWrapper implements GroupIterator {
  /** Node Iterator                                                             * */
  private NodeIterator iterator;

  /**
   * 创建 Iterator
   *
   * @param iterator Node Iterator
   */

  public GroupNodeIteratorWrapper(NodeIterator iterator) {
    // Every method delegates to this iterator, so position and size always reflect it.
    this.iterator = iterator;
  }

  /**
   * 取得当前位置
   *
   * @return 当前位置
   */

  public long getPosition() {
    return iterator.getPosition();
  }

  /**
   * 取得大小
   *
   * @return 大小
   */

  public long getSize() {
    return iterator.getSize();
  }

  /** 判断是否存在下一个对象 */
  public boolean hasNext() {
    return iterator.hasNext();
  }

  /** 取得下一个对象 */
  public Object next() {
    // Returns the underlying object unchanged.
    return iterator.next();
  }

  /** 取得下一个Node */
  public Node nextNode() {
    return iterator.nextNode();
  }

  /** 移除当前对象 */
  public void remove() {
    iterator.remove();
  }

  /**
   * 设置预先 获取 对象的数量
   *
   * @param size 预先 获取 对象的数量
   */

  public void setFetchSize(long size) {
    iterator.setFetchSize(size);
  }

  /**
   * 前进指定位置
   *
   * @param skipNum 前进数量
   */
  public void skip(long skipNum) {
    iterator.skip(skipNum);
  }

  /** 取得下一个 Group */
  public Group nextGroup() {
    // The cast requires that the wrapped iterator yields Group objects. Otherwise it throws
    // ClassCastException after the element has been consumed.
    return (Group) next();
  }

}
