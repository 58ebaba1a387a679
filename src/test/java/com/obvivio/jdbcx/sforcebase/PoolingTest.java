package com.obvivio.jdbcx.sforcebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.jdbc.sforcebase.BaseConnection;
import com.obvivio.jdbcx.sforcecloud.CloudDataSource;
import com.obvivio.jdbcx.sforcecloud.CloudDataSourceLoader;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/** The rules the pooled and XA connections rest on that hold without a driver connection. */
public class PoolingTest {

    public static class SampleDataSource extends BaseDataSource {
        String region;

        protected void implAddProperties(Reference ref) {
            ref.add(new StringRefAddr("region", region));
        }

        protected String implGetPropertyNameValuePairs() {
            return "region=" + region;
        }
    }

    public static class SampleDataSourceLoader extends BaseDataSourceLoader {
        protected void implLoadProperties(Reference ref, BaseDataSource ds) {
            ((SampleDataSource) ds).region = (String) ref.get("region").getContent();
        }
    }

    public static class SampleCloudDataSource extends CloudDataSource {
        protected String getActualDatabaseName() {
            return "sample";
        }
    }

    @Test
    public void referenceRoundTripThroughTheLoader() throws Exception {
        SampleDataSource ds = new SampleDataSource();
        ds.setServerName("login.example.com");
        ds.setUser("u");
        ds.setPassword("p");
        ds.setLoginTimeout(7);
        ds.region = "emea";
        // the driver name is read from the default toString: <Name>DataSource
        assertEquals("PoolingTest$Sample", SforceDataSourceHelper.dataSourceKey(ds));
        Reference ref = ds.getReference();
        assertEquals(SampleDataSourceLoader.class.getName(), ref.getFactoryClassName());
        SampleDataSource back = (SampleDataSource) new SampleDataSourceLoader().getObjectInstance(ref, null, null, null);
        assertEquals("login.example.com", back.getServerName());
        assertEquals("u", back.getUser());
        assertEquals("p", back.getPassword());
        assertEquals(7, back.getLoginTimeout());
        assertEquals("emea", back.region);

        // a subclass without a loader of its own uses its superclass's
        SampleCloudDataSource cloud = new SampleCloudDataSource();
        cloud.setFetchSize(250);
        cloud.setUser("c");
        ref = cloud.getReference();
        assertEquals(CloudDataSourceLoader.class.getName(), ref.getFactoryClassName());
        SampleCloudDataSource cloudBack = (SampleCloudDataSource) new CloudDataSourceLoader().getObjectInstance(ref, null, null, null);
        assertEquals(250, cloudBack.getFetchSize());
        assertEquals("c", cloudBack.getUser());
    }

    @Test
    public void closingStatementsTellTheStatementListeners() throws Exception {
        ConnectionHelper pooled = new ConnectionHelper((BaseConnection) null);
        ConnectionWrapper logical = new ConnectionWrapper(pooled, null);
        List<Object> physicalClosed = new ArrayList<Object>();
        PreparedStatement ps1 = new StatementWrapper(logical, physical(PreparedStatement.class, physicalClosed));
        PreparedStatement ps2 = new StatementWrapper(logical, physical(PreparedStatement.class, physicalClosed));
        Statement st = new StatementFactory(logical, physical(Statement.class, physicalClosed));
        logical.prepared.addAll(Arrays.asList((StatementFactory) ps1, (StatementFactory) ps2));
        logical.plain.add((StatementFactory) st);
        List<String> events = new ArrayList<String>();
        pooled.addStatementEventListener(new StatementEventListener() {
            public void statementClosed(StatementEvent e) {
                events.add("closed " + (e.getStatement() == ps1 ? 1 : 2));
            }

            public void statementErrorOccurred(StatementEvent e) {
                events.add("error " + (e.getStatement() == ps1 ? 1 : 2) + " " + e.getSQLException().getSQLState());
            }
        });

        ps1.close();
        st.close();
        assertEquals(Arrays.asList("closed 1"), events);
        assertEquals(2, physicalClosed.size());
        assertTrue(ps1.isClosed() && st.isClosed() && !ps2.isClosed());
        assertEquals(1, logical.prepared.size());

        pooled.handleErrors(new SQLException("lost", "08S01"), logical.prepared);
        // the logical connection's close closes the statements left open
        pooled.commonReset(logical.prepared, logical.plain);
        assertEquals(Arrays.asList("closed 1", "error 2 08S01", "closed 2"), events);
        assertEquals(3, physicalClosed.size());
        assertTrue(logical.prepared.isEmpty());
    }

    private static <T> T physical(Class<T> type, List<Object> closed) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            if (m.getName().equals("close"))
                closed.add(p);
            if (m.getName().equals("equals"))
                return p == a[0];
            return m.getName().equals("isClosed") ? (Object) closed.contains(p) : null;
        }));
    }

    interface XaCall {
        void run() throws XAException;
    }

    private static void refused(int code, XaCall call) {
        try {
            call.run();
            fail("no XAException " + code);
        } catch (XAException e) {
            assertEquals(code, e.errorCode);
        }
    }

    private static Xid xid(int n) {
        return new Xid() {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) n }; }
            public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        };
    }

    @Test
    public void xaBranchFollowsTheProtocol() throws Exception {
        XATransactionState s = new XATransactionState(new XaConnection());
        XATransactionState other = new XATransactionState(new XaConnection());
        Xid x = xid(1);
        Xid y = xid(2);
        assertTrue(s.isSameRM(s));
        assertFalse(s.isSameRM(other));
        refused(XAException.XAER_INVAL, () -> s.setTransactionTimeout(-1));
        assertTrue(s.setTransactionTimeout(30));
        assertEquals(30, s.getTransactionTimeout());

        assertFalse(s.hasBranch());
        s.start(x, XAResource.TMNOFLAGS);
        refused(XAException.XAER_DUPID, () -> s.start(xid(1), XAResource.TMNOFLAGS));
        // the branch is the connection's transaction: one branch at a time
        refused(XAException.XAER_PROTO, () -> s.start(y, XAResource.TMNOFLAGS));
        refused(XAException.XAER_NOTA, () -> s.end(y, XAResource.TMSUCCESS));
        refused(XAException.XAER_PROTO, () -> s.prepare(x));
        refused(XAException.XAER_PROTO, () -> s.rollback(x));
        s.end(x, XAResource.TMSUSPEND);
        refused(XAException.XAER_NOTA, () -> s.start(y, XAResource.TMRESUME));
        s.start(x, XAResource.TMRESUME);
        s.end(x, XAResource.TMSUCCESS);
        refused(XAException.XAER_PROTO, () -> s.commit(x, false));
        assertEquals(0, s.recover(XAResource.TMSTARTRSCAN).length);
        assertEquals(XAResource.XA_OK, s.prepare(x));
        assertArrayEquals(new Xid[] { x }, s.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN));
        refused(XAException.XAER_PROTO, () -> s.commit(x, true));
        refused(XAException.XAER_PROTO, () -> s.forget(x));
        refused(XAException.XAER_NOTA, () -> s.forget(y));
        assertTrue(s.hasBranch());
        assertEquals(2, s.transactionMode);
    }
}
