package com.braravik.longcon.security.impl;

import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeDefinitionIterator;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.GroupIterator;
import com.braravik.longcon.security.ext.SecurityManagerExt;

/**
 * <p>Title: Child GroupImpl Iterator</p>
 * <p>Description:group的直接sub group节点的 Iterator</p>
 */

class ChildGroupDefinitionIterator implements GroupIterator {
  /** Node definition Iterator.                     * */
  private NodeDefinitionIterator definitionIterator;

  /** Security Manager                              * */
  private SecurityManagerExt securityManager;

  /**
   * Creates a new Iterator.
   *
   * @param securityManager Security Manager
   * @param parent          Parent group
   */
  public ChildGroupDefinitionIterator(SecurityManagerExt securityManager, NodeDefinition parent) {
    this.securityManager = securityManager;
    // The definitions are fixed when the iterator is built. All later calls read from this one
    // iterator.
    this.definitionIterator = parent.getInheritDefinitions(false);
  }

  /**
   * Returns a position value.
   *
   * @return the position value of the next element.
   */

  public long getPosition() {
    // Position, size, remove and skip all delegate, so they stay in step with the definitions
    // returned by next().
    return this.definitionIterator.getPosition();
  }

  /**
   * Returns the number of objects in the iterator.
   *
   * @return the number of objects in the iterator.
   */

  public long getSize() {
    return this.definitionIterator.getSize();
  }

  /**
   * Checks if there are more objects.
   *
   * @return true if there are remaining objects.
   */
  public boolean hasNext() {
    return this.definitionIterator.hasNext();
  }

  /**
   * Returns the next object.
   *
   * @return the next object.
   */

  public Object next() {
    NodeDefinition definition = this.definitionIterator.nextDefinition();
    // Each call wraps the definition in a new GroupImpl bound to this security manager.
    return new GroupImpl(this.securityManager, definition);
  }

  /**
   * 移除当前对象
   */

  public void remove() {
    this.definitionIterator.remove();
  }

  /**
   * 前进指定位置
   *
   * @param skipNum 前进数量
   */

  public void skip(long skipNum) {
    this.definitionIterator.skip(skipNum);
  }

  /**
   * 取得下一个 Group
   *
   * @return 下一个 Group
   */

  public Group nextGroup() {
    // Relies on next() and consumes one definition, just as next() does.
    return (Group) next();
  }
}
