/*
 * Drives each calculator through calc against one repository and one mock request and response,
 * then checks the Value it returns. Within a test the request only gains state, so the steps run
 * in order: each null check comes before the parameter, attribute, principal or address it would
 * read is set. A later input may also hide an earlier one that is still present. Only the first
 * test sets up the repository; the date-parameter test needs no database.
 */
package com.braravik.longcon.expression.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.braravik.longcon.Databases;
import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.core.InternalQueryManager;
import com.braravik.longcon.repository.impl.RepositoryImpl;
import com.braravik.longcon.security.impl.PassportPrincipalImpl;

/**
 * J21: each filter-variable calculator on a repository and a mock request; the node and user
 * calculators read the repository on H2 in Oracle mode.
 */
public class CalculatorTest {

    /**
     * JUnit 4 builds a new instance for every test method, so each test starts with an empty
     * request and an uninitialised repository.
     */
    private RepositoryImpl repository = new RepositoryImpl();
    private MockHttpServletRequest request = new MockHttpServletRequest();
    private MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * Every call gets a fresh calculator, and the shared repository is set on it before calc, so
     * no state carries over from one call to the next.
     */
    private Value calc(BasicCalculator calculator) throws Exception {
        calculator.setRepository(repository);
        return calculator.calc(request, response);
    }

    @Test
    public void calculatesRequestValues() throws Exception {
        DataSource ds = Databases.oracle();
        // The article definition row is inserted first, so getDefinition("article") can find it
        // when the child node a is added under the root.
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('article', null)");
        repository.setDataSource(ds);
        repository.setDao("oracle");
        repository.setQueryManager(new InternalQueryManager());
        repository.init();
        Node node = repository.getRootNode().addNode(
                repository.getDefinitionManager().getDefinition("article"), "a");

        // Taken before the calculator runs, so the returned date is checked only against this
        // lower bound.
        long before = System.currentTimeMillis();
        Value date = calc(new CurrentDateCalculator());
        assertEquals(PropertyType.DATE, date.getType());
        assertTrue(date.getDate().getTimeInMillis() >= before);

        // With neither a contentId parameter nor a Content attribute on the request, the node
        // calculator returns null rather than a Value.
        assertNull(calc(new CurrentNodeCalculator()));
        request.setParameter("contentId", node.getID());
        assertEquals(node.getID(), calc(new CurrentNodeCalculator()).getString());
        Node root = repository.getRootNode();
        request.setAttribute("com.braravik.longcon.Content", root);
        // contentId is still set, but the result is the root, so the Content request attribute
        // wins over the parameter.
        Value current = calc(new CurrentNodeCalculator());
        assertEquals(PropertyType.REFERENCE, current.getType());
        assertEquals(root.getID(), current.getString());

        assertNull(calc(new CurrentUserCalculator()));
        // The principal wraps the node, and the user calculator reports that node's ID.
        request.setUserPrincipal(new PassportPrincipalImpl(node, null));
        assertEquals(node.getID(), calc(new CurrentUserCalculator()).getString());

        request.setRemoteAddr("127.0.0.5");
        assertEquals("127.0.0.5", calc(new IPCalculator()).getString());

        // Unlike the node and user calculators, this one returns a Value even with no parameter;
        // only its string is null.
        assertNull(calc(new ParameterCalculator()).getString());
        request.setParameter("com.braravik.longcon.parameter", "p1");
        assertEquals("p1", calc(new ParameterCalculator()).getString());
    }

    @Test
    public void calculatesDateParameters() throws Exception {
        request.setParameter("dateParameter", "2024-01-02");
        // The request parameter appears verbatim after the calculator's prefix.
        assertEquals("weekPt2024-01-02", calc(new WeekDateParameterCalculator()).getString());
        assertEquals("monthPt2024-01-02", calc(new MonthDateParameterCalculator()).getString());

        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2023-12-31");
        // The parameter is still set, yet the formatted Date attribute is what comes out, so a
        // Date attribute wins over the parameter.
        request.setAttribute("com.braravik.longcon.dateParameter", date);
        assertEquals("weekPt2023-12-31", calc(new WeekDateParameterCalculator()).getString());
        assertEquals("monthPt2023-12-31", calc(new MonthDateParameterCalculator()).getString());

        // not a Date: falls back to today
        request.setAttribute("com.braravik.longcon.dateParameter", "2023-12-31");
        // The dateParameter parameter is still present, but a non-Date attribute hides it as well.
        assertToday("weekPt", new WeekDateParameterCalculator());
        assertToday("monthPt", new MonthDateParameterCalculator());
    }

    /** The day may turn while the calculator runs: either day before or after it passes. */
    private void assertToday(String prefix, BasicCalculator calculator) throws Exception {
        // Formats before and after the calculation with the same pattern the calculators' output
        // shows, and passes the value as the failure message.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String before = prefix + day.format(new Date());
        String value = calc(calculator).getString();
        String after = prefix + day.format(new Date());
        assertTrue(value, value.equals(before) || value.equals(after));
    }
}
