package com.braravik.longcon.security.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.DatabaseException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.GroupIterator;
import com.braravik.longcon.security.dao.GroupDao;
import com.braravik.longcon.security.data.GroupData;
import com.braravik.longcon.security.ext.PassportContext;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * <p>Title: GroupImpl Iterator</p>
 * <p>Description: group管理的 Iterator</p>
 */

class GroupIteratorImpl implements GroupIterator {
  /** GroupImpl Iterator                                                            * */
  private Iterator<Node> iterator;

  /** current position */
  private int position;

  /** Size of the collection */
  private long size;

  /** Page Size */
  private int pageSize;

  /** Passport 上下文 */
  private PassportContext provider;

  /** Repository      * */
  private Repository repository;

  /** SQL parameters                                                            * */
  private SQLParameter[] parameters;

  /** SQL which find results                                               * */
  private String query;

  /** SQL which count results                                                  * */
  private String count;

  /**
   * Creates a new Iterator
   *
   * @param provider 　Passport 上下文
   */

  public GroupIteratorImpl(PassportContext provider, Repository repository, SQLParameter[] parameters, String query,
                           String count) {

    this.provider = provider;
    this.repository = repository;
    // A size of -1 marks the count as not yet loaded. Both loadSize() and getSize() check for it.
    this.size = -1;
    this.position = 0;
    // Starts with an empty iterator so that the first next() call loads a page.
    this.iterator = (new Vector<Node>()).iterator();
    this.parameters = parameters;
    this.query = query;
    this.count = count;
    // The default page size is 20. setFetchSize replaces this value.
    this.pageSize = 20;
  }

  /**
   * 加载新的group
   *
   * @param fromIndex 开始索引
   * @param number 页大小
   */
  protected GroupData[] loadMore(int fromIndex, int number) {

    DaoFactory factory = provider.getDaoFactory();
    // A factory is opened and closed for each page, and closed in finally even when the search
    // throws.
    try {
      factory.open();
      GroupDao dao = (GroupDao) factory.getDao(GroupDao.class);
      return dao.search(this.query, this.parameters, fromIndex, number);

    } catch (SQLException se) {
      // SQL failures are rethrown as unchecked DatabaseException.
      throw new DatabaseException(se);

    } finally {
      factory.close();
    }
  }

  /** 取得group的总数 */
  protected long loadSize() {
    // Guards the count so that the query runs at most once, even if loadSize() is called directly.
    if (this.size < 0) {
      DaoFactory factory = provider.getDaoFactory();
      try {
        factory.open();
        GroupDao dao = (GroupDao) factory.getDao(GroupDao.class);
        size = dao.countResultNum(count, parameters);

      } catch (SQLException se) {
        throw new DatabaseException(se);

      } finally {
        factory.close();
      }
    }
    return size;
  }

  /**
   * 取当前位置
   *
   * @return 当前位置
   */
  public long getPosition() {
    return this.position;
  }

  public long getSize() {
    if (this.size < 0) {
      this.size = loadSize();
    }
    return this.size;
  }

  /** 判断是否存在下一GroupImpl */
  public boolean hasNext() {
    // The first call may run the count query.
    if (this.position < this.getSize()) {
      return true;
    }
    return false;
  }

  /**
   * 得到下一个GroupImpl
   *
   * @return 下一个GroupImpl
   */
  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    if (!this.iterator.hasNext()) {
      // A fresh page is loaded only when the buffered nodes are exhausted.
      GroupData[] groups = this.loadMore(this.position, this.position + this.pageSize);

      Vector<Node> contents = new Vector<Node>();
      for (int i = 0; i < groups.length; i++) {
        // Each id found by the search is looked up again in the repository, so elements are
        // repository nodes.
        contents.add(repository.getNode(groups[i].getId()));
      }
      this.iterator = contents.iterator();
    }

    if (this.iterator.hasNext()) {
      // The position advances only when an element is returned. An empty page throws instead.
      this.position++;
      return this.iterator.next();

    } else {
      throw new NoSuchElementException();
    }
  }

  /** 得到下一个GroupImpl */
  public Group nextGroup() {
    return (Group) next();
  }

  /** 除当前GroupImpl(不支持） */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * 前进指定数量
   *
   * @param skipNum 前进数量
   */

  public void skip(long skipNum) {
    // Moves the position and drops the buffered page, so next() loads from the new position.
    this.position = (int) (this.position + skipNum);
    this.iterator = (new Vector<Node>()).iterator();
  }

  /**
   * Sets the number of node that will be prefetch
   *
   * @param size size the number of node that will be prefetch
   */
  public void setFetchSize(long size) {
    // The value replaces the current size, so setFetchSize(10) gives pages of 10; values below 1
    // leave it as it is.
    if (size > 0) this.pageSize = (int) size;
  }
}
