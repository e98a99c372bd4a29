package com.braravik.longcon.security.impl;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.JdbcException;
import com.braravik.common.dao.SQLParameter;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.Membership;
import com.braravik.longcon.security.MembershipIterator;
import com.braravik.longcon.security.dao.MembershipDao;
import com.braravik.longcon.security.data.MembershipData;
import com.braravik.longcon.security.ext.PassportContext;
import com.braravik.longcon.security.ext.SecurityManagerExt;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * <p>Title: Membership Iterator</p>
 * <p>Description: 成员的 Iterator</p>
 */

class BasicMembershipIterator implements MembershipIterator {

  /** Memberships which iterated                                                      */
  private Iterator<MembershipImpl> iterator;

  /** Current position                            * */
  private int position;

  /** Size of the collection                               * */
  private int size;

  /** Security Manager                         * */
  private PassportContext provider;

  /** sql parameters                                                            * */
  private SQLParameter[] parameters;

  /** SQL which find results                                               * */
  private String query;

  /** SQL which count results                                                  * */
  private String count;

  /**
   * 创建新 Iterator
   *
   * @param provider Passport 上下文
   * @param group    所属群组
   */
  public BasicMembershipIterator(PassportContext provider, Group group, SQLParameter[] parameters, String query,
                                 String count) {
    // A size of -1 means the count query has not run yet; getSize() runs it once, on first use.
    this.provider = provider;
    this.size = -1;
    this.position = 0;
    // Starts with an empty iterator so that the first next() call loads the first page.
    this.iterator = (new Vector<MembershipImpl>()).iterator();
    this.parameters = parameters;
    this.query = query;
    this.count = count;
  }

  /**
   * 加载更多的成员
   *
   * @param startIndex 开始索引
   * @param pageSize   页大小
   */
  protected MembershipData[] loadMore(int startIndex, int pageSize) {
    DaoFactory factory = provider.getDaoFactory();
    try {
      // A factory is opened for each page load and closed in finally, so it is released even when
      // the search fails.
      factory.open();
      MembershipDao dao = (MembershipDao) factory.getDao(MembershipDao.class);
      return dao.search(query, parameters, startIndex, pageSize);

    } catch (SQLException e) {
      // Checked SQL failures are rethrown unchecked, so callers of next() need no throws clause.
      throw new JdbcException(e);

    } finally {
      factory.close();
    }
  }

  /** 取得成员的总数  */
  protected int loadSize() {
    DaoFactory factory = provider.getDaoFactory();
    try {
      factory.open();
      MembershipDao dao = (MembershipDao) factory.getDao(MembershipDao.class);
      // The long count is narrowed to int here.
      return (int) dao.countResultNum(count, parameters);

    } catch (SQLException e) {
      throw new JdbcException(e);

    } finally {
      factory.close();
    }
  }

  /**
   * 取得当前位置
   *
   * @return 当前位置
   */

  public long getPosition() {
    return this.position;
  }

  /**
   * 取得大小
   *
   * @return 大小
   */

  public long getSize() {
    if (this.size < 0) {
      // Cached after the first load. Rows added or removed later are not seen by this iterator.
      this.size = loadSize();
    }

    return this.size;
  }

  /**
   * 判断是否存在下一个对象
   */
  public boolean hasNext() {
    // Even the first hasNext() call can run the count query.
    if (this.position < this.getSize()) {
      return true;
    }

    return false;
  }

  /**
   * 取得下一个对象
   *
   * @return 下一个成员
   */

  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    // A new page is fetched only when the current page is used up.
    if (!this.iterator.hasNext()) {
      MembershipData[] memberships = this.loadMore(this.position, this.position + 20);

      Vector<MembershipImpl> mships = new Vector<MembershipImpl>();
      for (int i = 0; i < memberships.length; i++) {
        // The security manager's repository resolves each row's group and member.
        MembershipImpl mship = new MembershipImpl(this.provider,
            ((SecurityManagerExt) this.provider).getRepository(), memberships[i]);
        mships.add(mship);
      }
      this.iterator = mships.iterator();
    }

    // If the count said more rows remain but the page came back empty, this throws rather than
    // returning null.
    if (this.iterator.hasNext()) {
      // The position moves only after an element is actually returned.
      this.position++;
      return this.iterator.next();

    } else {
      throw new NoSuchElementException();
    }

  }

  /**
   * 取得下一个 Membership
   *
   * @return 下一个 Membership
   */

  public Membership nextMembership() {
    return (Membership) next();
  }

  /**
   * 移除当前对象
   *
   * @throws UnsupportedOperationException 当前不支持此方法
   */

  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * 前进指定位置
   *
   * @param skipNum 前进数量
   */

  public void skip(long skipNum) {
    // Moves the position and drops the buffered page, so next() loads from the new position.
    this.position = (int) (this.position + skipNum);
    this.iterator = (new Vector<MembershipImpl>()).iterator();
  }
}
