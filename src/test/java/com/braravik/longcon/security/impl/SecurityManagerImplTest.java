/*
 * Runs the security layer on the H2 database in Oracle mode that Databases.oracle() returns. setUp
 * seeds node definitions and builds a RepositoryImpl and a SecurityManagerImpl on the same data
 * source. It then adds two user nodes and four group rows. The helpers write rows through DAOs,
 * always opening the manager's DaoFactory and closing it in a finally block. Each test mixes raw
 * SQL inserts with DAO calls and then reads the results back through DAOs or through the objects
 * the repository returns: users, groups, memberships and organizations.
 */
package com.braravik.longcon.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braravik.common.dao.DaoFactory;
import com.braravik.common.dao.SQLParameter;
import com.braravik.common.util.RangeEnumeration;
import com.braravik.common.util.Tree;
import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.Repository;
import com.braravik.longcon.repository.impl.RepositoryImpl;
import com.braravik.longcon.security.Group;
import com.braravik.longcon.security.GroupIterator;
import com.braravik.longcon.security.GroupTreeBuilder;
import com.braravik.longcon.security.Membership;
import com.braravik.longcon.security.MembershipIterator;
import com.braravik.longcon.security.Organization;
import com.braravik.longcon.security.PassportIdentity;
import com.braravik.longcon.security.PassportPrincipal;
import com.braravik.longcon.security.User;
import com.braravik.longcon.security.dao.AdministratorDao;
import com.braravik.longcon.security.dao.ClobPropertyDao;
import com.braravik.longcon.security.dao.GroupDao;
import com.braravik.longcon.security.dao.LoginCertDao;
import com.braravik.longcon.security.dao.MembershipDao;
import com.braravik.longcon.security.dao.OrganizationDao;
import com.braravik.longcon.security.dao.StringPropertyDao;
import com.braravik.longcon.security.dao.TransferDao;
import com.braravik.longcon.security.dao.UserDao;
import com.braravik.longcon.security.data.AdminData;
import com.braravik.longcon.security.data.GroupData;
import com.braravik.longcon.security.data.LoginCertData;
import com.braravik.longcon.security.data.MembershipData;
import com.braravik.longcon.security.data.OrganizationData;
import com.braravik.longcon.security.data.TransferData;
import com.braravik.longcon.security.data.UserData;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

/**
 * The security start on H2 in Oracle mode: users, groups, memberships, organizations, points,
 * service logins and side properties, reached through the security manager.
 */
public class SecurityManagerImplTest {
    /**
     * Shared by the raw SQL in Databases.exec and by both the repository and the manager, so rows
     * written either way are seen by all of them.
     */
    private DataSource ds;
    private RepositoryImpl content;
    private SecurityManagerImpl sm;
    private Repository repository;
    /**
     * Hold the generated node IDs of the two users, not their usernames; queries and memberships
     * key on these IDs.
     */
    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        // The definitions set up the group tree used later: staff has the children sales and
        // support, and north sits under sales, one level further down.
        ds = Databases.oracle();
        // Definitions: a user type, an organization type and the group staff with its sub groups.
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('person', null)");
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('company', null)");
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('staff', null)");
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('sales', 'staff')");
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('support', 'staff')");
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('north', 'sales')");

        // Nodes are added through content, while lookups go through repository, taken from the
        // manager below, whose getNode results the tests cast to User, Group and Organization.
        content = new RepositoryImpl();
        content.setDataSource(ds);
        content.setDao("oracle");
        content.init();
        sm = new SecurityManagerImpl();
        sm.setDataSource(ds);
        sm.setDao("oracle");
        sm.setRepository(content);
        sm.setAdministrator("admin");
        sm.init();
        repository = sm.getRepository();

        // Both users use the person definition, so the root node ends up with exactly these two
        // children, which the iterator checks in users rely on.
        alice = user("alice", "pw", "person");
        bob = user("bob", "pw2", "person");
        // staff and sales belong to organization o1 and the other two groups to none; groups later
        // counts 2 groups for that organization.
        group("staff", "Staff", "o1");
        group("sales", "Sales", "o1");
        group("support", "Support", null);
        group("north", "North", null);
    }

    /** Adds a node of the definition under the root and its USERS row. */
    private String user(String name, String password, String definition) throws Exception {
        // The node's generated ID becomes the USERS id, so the node and its USERS row share one
        // key.
        Node node = content.getRootNode().addNode(content.getDefinitionManager().getDefinition(definition), name);
        UserData data = new UserData();
        data.setId(node.getID());
        data.setUsername(name);
        data.setPassword(password);
        // The common name is the upper-cased username, for example ALICE for alice.
        data.setCommonname(name.toUpperCase());
        data.setCreateDate(new Date());
        DaoFactory factory = sm.getDaoFactory();
        // Every DAO use opens the factory first and closes it in finally, even when the create
        // throws.
        factory.open();
        try {
            ((UserDao) factory.getDao(UserDao.class)).create(data);
        } finally {
            factory.close();
        }
        return node.getID();
    }

    private void group(String id, String name, String orgId) throws Exception {
        GroupData data = new GroupData();
        data.setId(id);
        data.setGroupName(name);
        data.setOrgId(orgId);
        data.setType("group");
        data.setRegisterDate(new Date());
        DaoFactory factory = sm.getDaoFactory();
        factory.open();
        try {
            ((GroupDao) factory.getDao(GroupDao.class)).create(data);
        } finally {
            factory.close();
        }
    }

    /**
     * Item type 1 is used for users and 2 for groups in these tests. The apply date also becomes
     * the create date.
     */
    private MembershipData member(String groupId, String itemId, int type, int points, Date apply)
            throws Exception {
        MembershipData data = new MembershipData();
        data.setParentId(groupId);
        data.setItemId(itemId);
        data.setItemType(type);
        data.setPoint(points);
        data.setApplyDate(apply);
        data.setCreateDate(apply);
        // The reason is built from the points, so the 0-point group row gets r0, which
        // filterByReason matches later.
        data.setReason("r" + points);
        DaoFactory factory = sm.getDaoFactory();
        factory.open();
        try {
            ((MembershipDao) factory.getDao(MembershipDao.class)).create(data);
        } finally {
            factory.close();
        }
        // memberships compares this record's getId with the membership loaded back, so create must
        // leave the ID on it.
        return data;
    }

    /**
     * Drains the iterator and returns each member's ID. Every member must be a PassportIdentity,
     * because the cast would fail otherwise.
     */
    private static List<String> ids(MembershipIterator memberships) {
        List<String> result = new ArrayList<String>();
        while (memberships.hasNext()) {
            result.add(((PassportIdentity) memberships.nextMembership().getMember()).getID());
        }
        return result;
    }

    @Test
    public void users() throws Exception {
        DaoFactory factory = sm.getDaoFactory();
        factory.open();
        try {
            UserDao dao = (UserDao) factory.getDao(UserDao.class);
            assertEquals(alice, dao.findByUsernameAndPassword("alice", "pw").getId());
            // A wrong password gives null, not an exception.
            assertNull(dao.findByUsernameAndPassword("alice", "pw2"));
            dao.updateAttribute(alice, "email", "a@example.org");
            assertEquals(alice, dao.findByUsernameAndEmail("alice", "a@example.org").getId());
            String query = "select * from users where username like ? order by username";
            SQLParameter[] like = {new SQLParameter(Types.VARCHAR, "%")};
            // With username order, offset 0 and count 1 give the first user only. Offset 1 and
            // count 5 give the single remaining user, bob.
            assertEquals("alice", dao.search(query, like, 0, 1)[0].getUsername());
            UserData[] second = dao.search(query, like, 1, 5);
            assertEquals(1, second.length);
            assertEquals("bob", second[0].getUsername());
            assertEquals(2, dao.countResultNum("select count(*) from users where username like ?", like));
        } finally {
            factory.close();
        }

        // A user id gives a user principal, in the manager and in its repository; others give null.
        PassportIdentity identity = sm.getPrincipal(alice);
        assertTrue(identity.isUser() && !identity.isOrganization());
        User user = (User) repository.getNode(alice);
        assertEquals("alice", user.getUsername());
        assertTrue(user.checkPassword("pw") && !user.checkPassword("pw2"));
        // A user's common name, password and password question are kept in USERS.
        user.setCommonname("Al");
        user.changePassword("new");
        // The password question and answer are set with raw SQL, because no setter is used for
        // them here.
        Databases.exec(ds, "update users set pwdquestion='q', pwdanswer='a' where id='" + alice + "'");
        user = (User) repository.getNode(alice);
        assertEquals("Al", user.getCommonname());
        assertTrue(user.checkPassword("new") && user.checkQuestion("q", "a") && !user.checkQuestion("q", "b"));
        // An unknown ID gives null from the manager and from the repository alike.
        assertNull(sm.getPrincipal("nobody"));
        assertNull(repository.getNode("nobody"));

        // Nodes of a node iterator as users and as principals.
        BasicUserIterator users = new BasicUserIterator(sm, repository, content.getRootNode().getNodes());
        assertEquals(2, users.getSize());
        assertEquals("alice", users.next().getUsername());
        assertEquals("bob", users.nextUser().getUsername());
        MemberEnumerator2 principals = new MemberEnumerator2(sm, content.getRootNode().getNodes());
        // After skipping the first node, the next principal's name is the second user's node ID.
        principals.skip(1);
        assertEquals(bob, principals.nextElement().getName());
    }

    @Test
    public void groups() throws Exception {
        // Search by keyword, sorted and paged; each row is the group of the repository.
        GroupCollectionImpl collection = new GroupCollectionImpl(sm, repository);
        // The keyword has spaces around it and still matches 3 groups: Staff, Sales and Support
        // contain an s in either case, North does not. With names ascending the order is Sales,
        // Staff, Support, so after skipping Staff the next one is Support and nothing is left.
        collection.addKeyword(" s ");
        collection.addSort("o.name", true);
        GroupIterator groups = collection.groups();
        assertEquals(3, groups.getSize());
        assertEquals("sales", groups.nextGroup().getID());
        groups.skip(1);
        Group support = (Group) groups.next();
        assertEquals("Support", support.getCommonname());
        assertFalse(groups.hasNext());

        // The organization name comes from the org-enterprisename string property of o1. Both rows
        // are needed for filterByOrgName to match staff and sales, the groups with organization
        // o1.
        Databases.exec(ds, "insert into string_value (node_id, property_id, value) values ('o1', 'org-enterprisename', 'Acme Ltd')");
        Databases.exec(ds, "insert into organization (id) values ('o1')");
        collection = new GroupCollectionImpl(sm, repository);
        collection.filterByOrgName("Acme");
        // IDs descending puts staff before sales.
        collection.addSort("o.id", false);
        GroupIterator byOrg = collection.groups();
        assertEquals(2, byOrg.getSize());
        assertEquals("staff", byOrg.nextGroup().getID());

        // Sub groups are the inherited definitions.
        Group staff = (Group) repository.getNode("staff");
        // Only direct sub-definitions count: sales and support, but not north, which sits under
        // sales.
        ChildGroupDefinitionIterator children =
                new ChildGroupDefinitionIterator(sm, staff.getNodeDefinition());
        assertEquals(2, children.getSize());
        assertEquals("sales", children.nextGroup().getID());
        assertEquals("support", children.nextGroup().getID());

        // The tree of staff with the members of each group.
        member("staff", alice, 1, 1, new Date());
        member("sales", bob, 1, 1, new Date());
        // Only the staff membership of alice counts here; bob's membership is in sales.
        assertEquals(1, ((GroupImpl) staff).getMemberCount());
        Tree tree = new GroupTreeBuilder(staff, true).build();
        assertEquals("staff", tree.getSelected());
        // The tree lists members and sub groups under each group. Under staff, alice comes before
        // the sub groups; under sales, north comes before bob. Tree nodes for users are User
        // objects.
        assertEquals(Arrays.asList(alice, "sales", "support"), tree.getChildren("staff"));
        assertEquals(Arrays.asList("north", bob), tree.getChildren("sales"));
        assertTrue(tree.getNode(bob) instanceof User);
    }

    @Test
    public void memberships() throws Exception {
        // One day (86400000 ms) before now.
        Date early = new Date(System.currentTimeMillis() - 86400000L);
        Date now = new Date();
        // Rows: staff has alice with 5 points (applied early), bob with 10, and the group sales
        // with 0 points as item type 2; support has bob with 3.
        MembershipData first = member("staff", alice, 1, 5, early);
        member("staff", bob, 1, 10, now);
        member("staff", "sales", 2, 0, now);
        member("support", bob, 1, 3, now);
        Group staff = (Group) repository.getNode("staff");

        // Filters and sorts; each row resolves its group and member through the repository.
        MembershipQueryImpl query = new MembershipQueryImpl(sm, staff);
        query.filterByGroup(staff, false);
        query.filterByItemType(1);
        query.sortByPoints(false);
        MembershipIterator all = query.iterator();
        Membership top = all.nextMembership();
        assertEquals("staff", top.getGroup().getID());
        assertTrue(top.getMember() instanceof User);
        assertEquals(bob, ((User) top.getMember()).getID());
        assertEquals(2, query.toArray().length);
        // Without filterByGroup the query covers all four rows, including the one in support.
        // Points descending gives bob 10, alice 5, bob 3, sales 0. next takes bob 10 and skip
        // passes alice 5, leaving bob 3 and then sales 0.
        query = new MembershipQueryImpl(sm, staff);
        query.sortByPoints(false);
        MembershipIterator skipped = query.iterator();
        skipped.next();
        skipped.skip(1);
        assertEquals(Arrays.asList(bob, "sales"), ids(skipped));

        query = new MembershipQueryImpl(sm, staff);
        // Points between 4 and 11 keep alice 5 and bob 10 and drop bob 3 and sales 0. Apply date
        // ascending then puts alice, applied early, before bob.
        query.filterByPoints(4, 11);
        query.filterByApplyDate(early, now);
        query.filterByExpiringDate(early, now);
        query.filterByValidItem(true);
        query.sortByApplyDate(true);
        assertEquals(Arrays.asList(alice, bob), ids(query.iterator()));

        query = new MembershipQueryImpl(sm, staff);
        // The keyword has spaces around it and matches the group row sales; its reason r0 passes
        // the second filter too.
        query.filterByKeywordAndType(" Sal ", 2);
        query.filterByReason("r0");
        assertEquals(Arrays.asList("sales"), ids(query.iterator()));

        // Each site is owned by one user, and the totally_count rows give site s1 a count of 9 and
        // s2 a count of 4, which sortByClickCount orders by.
        Databases.exec(ds, "insert into site (pkid, owner_id) values ('s1', '" + alice + "')");
        Databases.exec(ds, "insert into site (pkid, owner_id) values ('s2', '" + bob + "')");
        Databases.exec(ds, "insert into totally_count (name, sumvalue) values ('s1', 9)");
        Databases.exec(ds, "insert into totally_count (name, sumvalue) values ('s2', 4)");
        query = new MembershipQueryImpl(sm, staff);
        // bob has two memberships, in staff and in support, so both rows come back as bob whatever
        // order the sort gives.
        query.filterByMember((User) repository.getNode(bob));
        query.sortByClickCount(true);
        assertEquals(Arrays.asList(bob, bob), ids(query.iterator()));

        // MembershipQueryImpl2 matches nodes by their definition; its count runs on the stand-in.
        user("carol", "pw3", "sales");
        MembershipQueryImpl2 typed = new MembershipQueryImpl2(sm, staff);
        typed.filterByGroup((Group) repository.getNode("sales"), false);
        assertEquals(1, typed.iterator().getSize());
        typed.filterByMember((User) repository.getNode(bob));
        assertEquals(0, typed.iterator().getSize());
        MembershipQueryImpl2 same = new MembershipQueryImpl2(sm, staff);
        same.filterByGroup((Group) repository.getNode("sales"), false);
        same.filterByMember((User) repository.getNode(bob));
        // Two queries built with the same filters are equal.
        assertEquals(typed, same);
        Enumeration members = staff.members();
        // staff has three membership rows: alice, bob and the group sales.
        assertEquals(3, ((RangeEnumeration) members).getSize());

        // Changing one membership writes its row at once.
        query = new MembershipQueryImpl(sm, staff);
        query.filterByMember((User) repository.getNode(alice));
        // alice is a member only of staff, so this is the row created first, with 5 points.
        MembershipImpl membership = (MembershipImpl) query.iterator().nextMembership();
        assertEquals(first.getId(), membership.getId());
        membership.setName("lead");
        membership.setReason("promoted");
        // 5 plus 3 gives 8. The negative call that follows throws IllegalArgumentException, and
        // the 8 read back below shows it changed nothing.
        membership.addPoints(3);
        try {
            membership.addPoints(-9);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // An expiring date in the past makes the membership invalid.
        membership.setExpiringDate(early);
        assertFalse(membership.isValid());
        membership.setGroup((Group) repository.getNode("sales"));
        membership.setMember((User) repository.getNode(alice));
        // Sets the group's create time with raw SQL so the register date can be compared as text
        // below.
        Databases.exec(ds, "update groups set createtime=timestamp '2024-05-06 13:13:13' where id='sales'");
        DaoFactory factory = sm.getDaoFactory();
        factory.open();
        try {
            MembershipData row = ((MembershipDao) factory.getDao(MembershipDao.class)).findByPkid(first.getId());
            assertEquals("lead", row.getTitle());
            assertEquals("promoted", row.getReason());
            // The row reflects every setter: title from setName, the new reason, 8 points and the
            // new group. The apply date and item type stay as they were created.
            assertEquals(8, row.getPoint());
            assertEquals("sales", row.getParentId());
            assertTrue(row.getEffectiveDate() != null);
            assertEquals(early.getTime(), row.getApplyDate().getTime());
            assertEquals(1, row.getItemType());
            // The register date is read back as a java.sql.Timestamp, whose toString ends in .0
            // when there are no fractional seconds.
            assertEquals("2024-05-06 13:13:13.0",
                    ((GroupDao) factory.getDao(GroupDao.class)).findByPrimaryKey("sales").getRegisterDate().toString());
        } finally {
            factory.close();
        }
        assertEquals(8, membership.getPoints());
        assertEquals("sales", membership.getGroup().getID());
    }

    @Test
    public void organizationsAndAdministrators() throws Exception {
        // A node of the company definition supplies the organization ID, just as user nodes supply
        // user IDs.
        String acme = content.getRootNode().addNode(content.getDefinitionManager().getDefinition("company"), "acme").getID();
        DaoFactory factory = sm.getDaoFactory();
        factory.open();
        try {
            OrganizationDao organizations = (OrganizationDao) factory.getDao(OrganizationDao.class);
            OrganizationData data = new OrganizationData();
            data.setId(acme);
            data.setEnterpriseName("Acme");
            data.setCreatorId(alice);
            data.setCreateTime(new Date());
            organizations.create(data);
            // The update carries only the ID and source. Reading back shows the enterprise name
            // from create kept alongside the new source.
            OrganizationData change = new OrganizationData();
            change.setId(acme);
            change.setSource("web");
            organizations.update(change);
            OrganizationData read = organizations.findByPrimaryKey(acme);
            assertEquals("Acme", read.getEnterpriseName());
            assertEquals("web", read.getSource());
            assertEquals(acme, organizations.findByCommonname("Acme")[0].getId());
            String query = "select * from organization where creatorid=?";
            SQLParameter[] creator = {new SQLParameter(Types.VARCHAR, alice)};
            assertEquals(1, organizations.search(query, creator, 0, 10).length);
            assertEquals(1, organizations.countResultNum("select count(*) from organization where creatorid=?", creator));

            // Administrators: the DAO binds organization, user, type.
            AdministratorDao admins = (AdministratorDao) factory.getDao(AdministratorDao.class);
            // Only alice is inserted with type admin, so findByAdmin finds acme for her and
            // nothing for bob, who is of type member.
            admins.insert(acme, alice, "admin");
            admins.insert(acme, bob, "member");
            assertEquals(acme, organizations.findByAdmin(alice)[0].getId());
            assertEquals(0, organizations.findByAdmin(bob).length);
            assertEquals(alice, ((UserDao) factory.getDao(UserDao.class)).findAdminByOrg(acme, "admin")[0].getId());
            ((GroupDao) factory.getDao(GroupDao.class)).update(groupOf("staff", acme));
        } finally {
            factory.close();
        }

        // The manager: an organization principal, and the groups of the organizations one administers.
        PassportIdentity organization = sm.getPrincipal(acme);
        assertTrue(organization instanceof Organization && organization.isOrganization());
        assertEquals("Acme", organization.getCommonname());
        Iterator<Group> managed = sm.getManagingGroups((PassportPrincipal) repository.getNode(alice));
        assertEquals("staff", managed.next().getID());
        assertFalse(managed.hasNext());
        assertFalse(sm.getManagingGroups((PassportPrincipal) repository.getNode(bob)).hasNext());

        factory = sm.getDaoFactory();
        factory.open();
        try {
            AdministratorDao admins = (AdministratorDao) factory.getDao(AdministratorDao.class);
            // Deleting alice's admin row leaves bob's member row. deleteByOrganization then
            // removes that last row for acme.
            admins.delete(acme, alice, "admin");
            assertEquals(0, ((OrganizationDao) factory.getDao(OrganizationDao.class)).findByAdmin(alice).length);
            admins.deleteByOrganization(acme);
            assertEquals(0, ((UserDao) factory.getDao(UserDao.class)).findAdminByOrg(acme, "member").length);
        } finally {
            factory.close();
        }
    }

    /** Records equal by their key hash alike, and an organization prints. */
    @Test
    public void recordsInSets() {
        // Each round builds records with the same keys, and the GroupData register dates come from
        // separate new Date calls. A size of 4 after two rounds means each type is equal by its
        // key and hashes alike, and records of different types do not collide.
        Set<Object> records = new HashSet<Object>();
        for (int i = 0; i < 2; i++) {
            AdminData admin = new AdminData();
            admin.setMemberId("m");
            MembershipData membership = new MembershipData();
            membership.setItemId("i");
            OrganizationData organization = new OrganizationData();
            organization.setId("o");
            records.addAll(Arrays.asList(admin, groupOf("g", null), membership, organization));
        }
        assertEquals(4, records.size());
        assertTrue(records.toString().contains("Organization(id=o"));
    }

    private GroupData groupOf(String id, String orgId) {
        GroupData data = new GroupData();
        data.setId(id);
        data.setGroupName(id);
        data.setOrgId(orgId);
        data.setType("group");
        data.setRegisterDate(new Date());
        return data;
    }

    @Test
    public void transfersLoginsAndSideProperties() throws Exception {
        DaoFactory factory = sm.getDaoFactory();
        factory.open();
        try {
            TransferDao transfers = (TransferDao) factory.getDao(TransferDao.class);
            // Rows: item1 code a, 10 points, state 1; item2 code a, 20 points, state 0; item3 code
            // b, 30 points, state 1.
            for (int i = 1; i <= 3; i++) {
                TransferData data = new TransferData();
                data.setMembershipID("m1");
                data.setItemCode(i == 3 ? "b" : "a");
                data.setItemName("item" + i);
                data.setPoints(10 * i);
                data.setState(i == 2 ? 0 : 1);
                data.setTransferDate(new Date());
                transfers.insert(data);
            }
            // 40 is 10 plus 30, the rows with state 1 only.
            assertEquals(40, transfers.getTransferPointsByAccountID("m1"));
            // 30 is 10 plus 20, both code-a rows whatever their state. An unknown account gives 0.
            assertEquals(30, transfers.getPayedPoints("m1", "a"));
            assertEquals(0, transfers.getPayedPoints("m2", "a"));
            assertEquals(3, transfers.getTransferCountByAccountID("m1"));
            // Offset 1 and count 5 skip the first of the three rows, leaving 2.
            assertEquals(2, transfers.getTransferByAccountID("m1", 1, 5).length);
            for (TransferData data : transfers.getTransferByAccountID("m1")) {
                if (data.getState() == 0) {
                    data.setState(1);
                    transfers.update(data);
                }
            }
            // Once the state-0 row is set to 1, all three rows count: 10 plus 20 plus 30 gives 60.
            assertEquals(60, transfers.getTransferPointsByAccountID("m1"));
            SQLParameter[] code = {new SQLParameter(Types.VARCHAR, "a")};
            assertEquals(2, transfers.search("select * from transfer where item_code=?", code, 0, 5).length);
            assertEquals(2, transfers.countResultNum("select count(*) from transfer where item_code=?", code));

            LoginCertDao logins = (LoginCertDao) factory.getDao(LoginCertDao.class);
            LoginCertData login = new LoginCertData();
            login.setUserid(alice);
            login.setServiceid("mail");
            login.setUsername("al");
            login.setPassword("x");
            // The same record is updated after create; the lookup by user and service then returns
            // the new password. Another service gives null.
            logins.create(login);
            login.setPassword("y");
            logins.update(login);
            assertEquals("y", logins.findByUserIdAndServiceId(alice, "mail").getPassword());
            assertNull(logins.findByUserIdAndServiceId(alice, "web"));

            StringPropertyDao strings = (StringPropertyDao) factory.getDao(StringPropertyDao.class);
            strings.insert(alice, "city", "Oslo", "user");
            strings.insert(alice, "zip", "0150", "user");
            strings.update(alice, "city", "Bergen", "user");
            assertEquals("Bergen", strings.findValueByPrimaryKey(alice, "city"));
            // After deleting zip, the map for alice holds only city, with its updated value.
            // delete without a name then removes every property of alice.
            strings.delete(alice, "zip");
            Map map = strings.findByPrimaryKey(alice);
            assertEquals(1, map.size());
            assertEquals("Bergen", map.get("city"));
            strings.delete(alice);
            assertTrue(strings.findByPrimaryKey(alice).isEmpty());
        } finally {
            factory.close();
        }

        // CLOB rows are added here with plain SQL: the DAO adds them with Oracle's empty_clob().
        Databases.exec(ds, "insert into clobproperty (id, name, value, type) values ('" + alice + "', 'bio', 'long text', 'user')");
        // This second row has a null value. findByPrimaryKey below returns only bio, so a
        // null-valued row is left out of the map.
        Databases.exec(ds, "insert into clobproperty (id, name, value, type) values ('" + alice + "', 'cv', null, 'user')");
        factory = sm.getDaoFactory();
        factory.open();
        try {
            ClobPropertyDao clobs = (ClobPropertyDao) factory.getDao(ClobPropertyDao.class);
            assertEquals("long text", clobs.getClobAttribute(alice, "bio", "user"));
            // The type is part of the lookup: the same ID and name under type other give null.
            assertNull(clobs.getClobAttribute(alice, "bio", "other"));
            Map map = clobs.findByPrimaryKey(alice);
            assertEquals(1, map.size());
            assertEquals("long text", map.get("bio"));
            clobs.delete(alice, "bio");
            assertTrue(clobs.findByPrimaryKey(alice).isEmpty());
            // Removes the remaining null-valued row, which findByPrimaryKey did not show.
            clobs.delete(alice);
        } finally {
            factory.close();
        }
    }
}
