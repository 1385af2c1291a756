/*
 * Exercises the transaction manager in process, with its log in a temporary directory. Resource
 * records each XA call it receives in the shared calls list, so the tests can assert which branch
 * methods ran and in what order. The manager is started once for the class, calls is cleared
 * before each test, and the recovery tests stop and restart the manager themselves.
 */
package jeus.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.RollbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.logging.AutomatedHowlLogManager;
import jeus.transaction.resources.XAResourceWrapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMServiceTest {
	/**
	 * Static because start() uses it. The same directory is used across restarts, so recovery can
	 * read the log of the earlier run.
	 */
	@TempDir
	static Path logDir;
	/**
	 * Copy-on-write because recovery may call resources on another thread while a test polls the
	 * list.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<String>();
	final TransactionManagerImpl tm = TxHelper.getTransactionManager();

	@BeforeAll
	static void start() throws Exception {
		TransactionManagerDescriptor desc = new TransactionManagerDescriptor();
		desc.setTxLogDir(logDir.toString());
		// The same "tmtest", 0, 1 values are used later in TMInfo to name this manager as the
		// failed member.
		TMService.initTMServerInClient(desc, "tmtest", 0, 1);
	}

	@AfterAll
	static void stop() {
		TMService.destroyTMServer();
	}

	@BeforeEach
	void clear() {
		calls.clear();
	}

	@Test
	void commitsTwoEnlistedResources() throws Exception {
		tm.begin();
		tm.getTransaction().enlistResource(new Resource("a", false));
		tm.getTransaction().enlistResource(new Resource("b", false));
		GTID id = ThreadContexts.getAssociatedTransactionID();
		assertTrue(TMCommonService.isTxAlive(id));
		tm.commit();
		assertFalse(TMCommonService.isTxAlive(id));
		// Sorted because the order of the two branches is not fixed. With two resources, each
		// branch is both prepared and committed.
		Collections.sort(calls);
		assertEquals(Arrays.asList("a.commit", "a.prepare", "b.commit", "b.prepare"), calls);
	}

	@Test
	void rollsBothBackWhenOneFailsToPrepare() throws Exception {
		tm.begin();
		tm.getTransaction().enlistResource(new Resource("a", false));
		// b's prepare throws XA_RBROLLBACK, so commit throws RollbackException, the prepared a is
		// rolled back and neither branch commits.
		tm.getTransaction().enlistResource(new Resource("b", true));
		assertThrows(RollbackException.class, tm::commit);
		assertTrue(calls.contains("a.rollback"));
		assertFalse(calls.contains("a.commit") || calls.contains("b.commit"));
	}

	@Test
	void suspendAndResumeCarryTheTransactionAcrossACall() throws Exception {
		tm.begin();
		TransactionImpl tx = tm.getTransaction();
		// Suspending detaches the transaction from the thread, so another one can begin and
		// commit. Resuming by GTID attaches the same object again.
		GTID id = TMService.suspendCurrentTransaction();
		assertEquals(tx.getGTID(), id);

		assertNull(tm.getTransaction());
		tm.begin();
		tm.commit();

		TMService.resumeCurrentTransaction(id);
		assertSame(tx, tm.getTransaction());
		tm.rollback();
	}

	@Test
	void importedTransactionIsCompletedThroughTheXATerminator() throws Exception {
		tm.begin();
		// This context is what a caller would send. Once the caller's transaction is suspended,
		// reading the context imports it as a new transaction on the thread, and c is enlisted in
		// that transaction.
		byte[] ctx = ContextSenderReceiver.getPropagationContext();
		Xid xid = tm.getTransaction().getXid();
		GTID caller = TMService.suspendCurrentTransaction();

		assertEquals(ContextSenderReceiver.IMPORTED, ContextSenderReceiver.readTMCtx(ctx));
		tm.getTransaction().enlistResource(new Resource("c", false));
		// Taking the context again, as for a reply, leaves the thread without a transaction.
		ContextSenderReceiver.getPropagationContext();
		assertNull(tm.getTransaction());

		// The terminator completes the imported branch by its xid: prepare and then commit reach c
		// in that order.
		TMXAResource terminator = new TMXAResource("test");
		assertEquals(XAResource.XA_OK, terminator.prepare(xid));
		terminator.commit(xid, false);
		assertEquals(Arrays.asList("c.prepare", "c.commit"), calls);
		// The caller's own transaction is resumed and rolled back so that it ends.
		TMService.resumeCurrentTransaction(caller);
		tm.rollback();
	}

	@Test
	void callInTheCallersTransactionMustReturnInIt() throws Exception {
		tm.begin();
		// The call arrives in the thread's own transaction, so it is read as CURRENT. Once that
		// transaction has committed, checkTransaction throws TMException.
		assertEquals(ContextSenderReceiver.CURRENT,
				ContextSenderReceiver.readTMCtx(ContextSenderReceiver.getPropagationContext()));
		tm.commit();
		assertThrows(TMException.class, ServerContextSenderReceiver::checkTransaction);
	}

	@Test
	void recoveryRollsBackABranchOfAnEarlierRunThatTheLogDoesNotHold() throws Exception {
		Resource a = new Resource("a", false);
		tm.begin();
		tm.getTransaction().enlistResource(a);
		tm.rollback();
		// a was rolled back, so the log holds no decision for its branch. Reporting that xid from
		// recover after a restart makes it look like an in-doubt branch of an earlier run.
		a.inDoubt = new Xid[] { a.started };
		calls.clear();
		stop();
		Thread.sleep(50);
		start();

		TMService.registerXAResource(factoryOf(a), "a");
		TMService.startRecovery();
		// Polls up to 100 × 50 ms = 5 s for "returned", which the factory records when recovery
		// hands the resource back.
		for (int i = 0; i < 100 && !calls.contains("returned"); i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("a.rollback", "returned"), calls);
	}

	@Test
	void automatedRecoveryCommitsWhatAFailedMembersLogDecided(@TempDir Path otherLogDir) throws Exception {
		Resource b = new Resource("b", false);
		// b's commit fails with XAER_RMFAIL, so after a commits, b's branch stays in doubt while
		// the tmtest log holds the commit decision.
		b.failCommit = true;
		tm.begin();
		tm.getTransaction().enlistResource(new XAResourceWrapper(new Resource("a", false), "a"));
		tm.getTransaction().enlistResource(new XAResourceWrapper(b, "b"));
		tm.commit();
		stop();
		b.failCommit = false;
		b.inDoubt = new Xid[] { b.started };
		calls.clear();

		TransactionManagerDescriptor desc = new TransactionManagerDescriptor();
		desc.setTxLogDir(otherLogDir.toString());
		// A second manager, "other", with its own log directory, plays the surviving member that
		// recovers tmtest from the tmtest log.
		TMService.initTMServerInClient(desc, "other", 0, 2);
		TMService.registerXAResource(factoryOf(b), "b");
		TMInfo failed = new TMInfo("tmtest", 0, 1);
		AutomatedHowlLogManager.startAutomatedTransactionRecovery("tmtest", failed, logDir.toString());
		for (int i = 0; i < 100 && !calls.contains("returned"); i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("b.commit", "returned"), calls);
		// Automated recovery stays registered as running until it is stopped explicitly.
		assertTrue(AutomatedHowlLogManager.isAutomatedTransactionRecoveryRunning(failed));
		AutomatedHowlLogManager.stopAutomatedTransactionRecovery(failed);
		assertFalse(AutomatedHowlLogManager.isAutomatedTransactionRecoveryRunning(failed));
		// Restarts tmtest so the remaining tests run against it again.
		stop();
		start();
	}

	/**
	 * Each request gets the same resource. Handing it back records "returned".
	 */
	static XAResourceFactory factoryOf(final XAResource xaRes) {
		return new XAResourceFactory() {
			public XAResource getXAResource() {
				return xaRes;
			}

			public void returnXAResource(XAResource returned) {
				calls.add("returned");
			}
		};
	}

	/**
	 * Test branch whose prepare or commit can be made to fail, and whose recover reports whatever
	 * is placed in inDoubt.
	 */
	static class Resource implements XAResource {
		final String name;
		final boolean failPrepare;
		boolean failCommit;
		/**
		 * The xid of the last start, which the recovery tests feed back as an in-doubt branch.
		 */
		Xid started;
		Xid[] inDoubt = new Xid[0];

		Resource(String name, boolean failPrepare) {
			this.name = name;
			this.failPrepare = failPrepare;
		}

		public void start(Xid xid, int flags) {
			started = xid;
		}

		public void end(Xid xid, int flags) {
		}

		public int prepare(Xid xid) throws XAException {
			calls.add(name + ".prepare");
			if (failPrepare) {
				// XA_RBROLLBACK reports that the branch has rolled back instead of preparing.
				throw new XAException(XAException.XA_RBROLLBACK);
			}
			return XA_OK;
		}

		public void commit(Xid xid, boolean onePhase) throws XAException {
			if (failCommit) {
				throw new XAException(XAException.XAER_RMFAIL);
			}
			calls.add(name + ".commit");
		}

		public void rollback(Xid xid) {
			calls.add(name + ".rollback");
		}

		public void forget(Xid xid) {
		}

		public Xid[] recover(int flag) {
			return inDoubt;
		}

		public boolean isSameRM(XAResource xaRes) {
			// Identity comparison, so two Resource instances never count as the same resource
			// manager and each gets its own branch.
			return xaRes == this;
		}

		public int getTransactionTimeout() {
			return 0;
		}

		public boolean setTransactionTimeout(int seconds) {
			return false;
		}
	}
}
