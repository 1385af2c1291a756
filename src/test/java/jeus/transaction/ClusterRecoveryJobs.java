package jeus.transaction;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.server.Server;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.transaction.logging.XAResourceFactoryCreationException;
import jeus.transaction.resources.XAResourceWrapper;
import jeus.util.console.ServerOptionParser;

import org.postgresql.xa.PGXADataSource;

/**
 * The run of ClusterRecoveryTest's servers: each registers the PostgreSQL of jeus.test.pg.url for
 * recovery as two resources, "pg1" and "pg2" (as two data sources would be); server2, once it sees
 * server1 in its cluster, inserts jobs.value through a branch of each in one transaction and halts
 * inside the commit of the first.
 */
public class ClusterRecoveryJobs {
	public static void run(Server server, ServerOptionParser options) throws Exception {
		PGXADataSource ds = new PGXADataSource();
		ds.setUrl(System.getProperty("jeus.test.pg.url"));
		TMService.registerXAResource(new Sessions(ds), "pg1");
		TMService.registerXAResource(new Sessions(ds), "pg2");
		if (server.getServerName().equals("server2")) {
			while (!JEUSGroupManagementService.getJeusClusterGMS().getCurrentCoreMembers().contains("server1"))
				Thread.sleep(200);
			TransactionManagerImpl tm = TxHelper.getTransactionManager();
			tm.begin();
			XAConnection a = ds.getXAConnection(), b = ds.getXAConnection();
			tm.getTransaction().enlistResource(new Halting(a.getXAResource()));
			tm.getTransaction().enlistResource(new XAResourceWrapper(b.getXAResource(), "pg2"));
			insert(a.getConnection());
			insert(b.getConnection());
			System.out.println("JOB commit");
			tm.commit();
		}
		System.out.println("JOB ready");
		System.in.read();
	}

	private static void insert(Connection con) throws Exception {
		try (PreparedStatement st = con.prepareStatement("insert into j28 values (?)")) {
			st.setString(1, System.getProperty("jobs.value"));
			st.executeUpdate();
		}
	}

	/** A branch whose commit ends the process at once, as a crash would. */
	static class Halting extends XAResourceWrapper {
		Halting(XAResource xaRes) {
			super(xaRes, "pg1");
		}

		@Override
		public void commit(Xid xid, boolean onePhase) {
			Runtime.getRuntime().halt(3);
		}
	}

	/** Sessions of the data source for recovery. */
	static class Sessions implements XAResourceFactory {
		private final PGXADataSource ds;

		Sessions(PGXADataSource ds) {
			this.ds = ds;
		}

		public XAResource getXAResource() throws XAResourceFactoryCreationException {
			try {
				return ds.getXAConnection().getXAResource();
			} catch (Exception e) {
				throw new XAResourceFactoryCreationException(e.getMessage(), e);
			}
		}

		/** The driver's XA resource is its XA connection. */
		public void returnXAResource(XAResource xaRes) {
			try {
				((XAConnection) xaRes).close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
