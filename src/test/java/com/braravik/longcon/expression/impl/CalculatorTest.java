package com.braravik.longcon.expression.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.Before;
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
 * J21: each filter-variable calculator on a repository (H2 in Oracle mode) and a mock request.
 */
public class CalculatorTest {

    private RepositoryImpl repository;
    private MockHttpServletRequest request = new MockHttpServletRequest();
    private MockHttpServletResponse response = new MockHttpServletResponse();
    private Node node;

    @Before
    public void start() throws Exception {
        DataSource ds = Databases.oracle();
        Databases.exec(ds, "insert into node_definition (pkid, super_id) values ('article', null)");
        repository = new RepositoryImpl();
        repository.setDataSource(ds);
        repository.setDao("oracle");
        repository.setQueryManager(new InternalQueryManager());
        repository.init();
        node = repository.getRootNode().addNode(
                repository.getDefinitionManager().getDefinition("article"), "a");
    }

    private Value calc(BasicCalculator calculator) throws Exception {
        calculator.setRepository(repository);
        return calculator.calc(request, response);
    }

    @Test
    public void calculatesRequestValues() throws Exception {
        long before = System.currentTimeMillis();
        Value date = calc(new CurrentDateCalculator());
        assertEquals(PropertyType.DATE, date.getType());
        assertTrue(date.getDate().getTimeInMillis() >= before);

        assertNull(calc(new CurrentNodeCalculator()));
        request.setParameter("contentId", node.getID());
        assertEquals(node.getID(), calc(new CurrentNodeCalculator()).getString());
        Node root = repository.getRootNode();
        request.setAttribute("com.braravik.longcon.Content", root);
        Value current = calc(new CurrentNodeCalculator());
        assertEquals(PropertyType.REFERENCE, current.getType());
        assertEquals(root.getID(), current.getString());

        assertNull(calc(new CurrentUserCalculator()));
        request.setUserPrincipal(new PassportPrincipalImpl(node, null));
        assertEquals(node.getID(), calc(new CurrentUserCalculator()).getString());

        request.setRemoteAddr("10.1.2.3");
        assertEquals("10.1.2.3", calc(new IPCalculator()).getString());

        assertNull(calc(new ParameterCalculator()).getString());
        request.setParameter("com.braravik.longcon.parameter", "p1");
        assertEquals("p1", calc(new ParameterCalculator()).getString());
    }

    @Test
    public void calculatesDateParameters() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        request.setParameter("dateParameter", "2024-01-02");
        assertEquals("weekPt2024-01-02", calc(new WeekDateParameterCalculator()).getString());
        assertEquals("monthPt2024-01-02", calc(new MonthDateParameterCalculator()).getString());

        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2023-12-31");
        request.setAttribute("com.braravik.longcon.dateParameter", date);
        assertEquals("weekPt2023-12-31", calc(new WeekDateParameterCalculator()).getString());
        assertEquals("monthPt2023-12-31", calc(new MonthDateParameterCalculator()).getString());

        // not a Date: falls back to today
        request.setAttribute("com.braravik.longcon.dateParameter", "2023-12-31");
        assertEquals("weekPt" + today, calc(new WeekDateParameterCalculator()).getString());
        assertEquals("monthPt" + today, calc(new MonthDateParameterCalculator()).getString());
    }
}
