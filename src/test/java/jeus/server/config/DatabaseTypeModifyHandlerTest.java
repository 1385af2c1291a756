/*
 * Checks that DatabaseTypeModifyHandler, run through an Observable on a before and an after domain
 * tree, marks the data source edits that the running pool cannot take as PENDING and leaves them
 * out of the runtime tree.
 */
package jeus.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import jeus.server.config.ConfigurationChange.RESULT;
import jeus.server.config.util.QueryFactory;
import jeus.xml.binding.jeusDD.DataSourceType;
import jeus.xml.binding.jeusDD.DatabaseConnectionPoolType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JdbcConnectionValidationType;
import jeus.xml.binding.jeusDD.ResourcesType;

public class DatabaseTypeModifyHandlerTest {
    @Test
    void settingsTheRunningPoolCannotTakeStayPendingInTheTreeTheAdminServerMerges() throws Exception {
        // A data source ds1 with an empty pool, so the edits below add values that did not exist
        // before.
        DatabaseType database = new DatabaseType();
        database.setDataSourceId("ds1");
        database.setConnectionPool(new DatabaseConnectionPoolType());
        DomainType before = new DomainType();
        before.setResources(new ResourcesType());
        before.getResources().setDataSource(new DataSourceType());
        before.getResources().getDataSource().getDatabase().add(database);
        // runtime and after are separate clones of before, so the edits to after cannot reach
        // runtime; only the handler could write them there.
        DomainType runtime = before.cloneDomainType();
        DomainType after = before.cloneDomainType();
        DatabaseType edited = after.getResources().getDataSource().getDatabase().get(0);
        // user is a direct setting of the database, while the check query below sits two levels
        // down, in the pool's connectionValidation.
        edited.setUser("scott");
        // validation was off when the pool started
        edited.getConnectionPool().setConnectionValidation(new JdbcConnectionValidationType());
        edited.getConnectionPool().getConnectionValidation().setCheckQuery("SELECT 1");

        Observable<DomainType> observable = new Observable<DomainType>();
        observable.setRootObject(runtime);
        observable.setRootChange(new ConfigurationChange("domain.xml"));
        observable.add(ObserverFactory.getObserver(new DatabaseTypeModifyHandler("ds1")));
        // Only the ds1 query is saved, so only this handler's subtree is compared.
        observable.notifyObservers(before, after, Arrays.asList(QueryFactory.getDatabase("ds1")));

        // The change tree mirrors the queries: the user change hangs under the database change,
        // and the validation change under the pool change inside it.
        ConfigurationChange databaseChange = observable.getChange().getChildChange(QueryFactory.getDatabase("ds1"));
        String pool = QueryFactory.getConnectionPool("ds1");
        assertEquals(RESULT.PENDING, databaseChange.getChildChange(QueryFactory.getDatabase("ds1") + ".user").getResult());
        assertEquals(RESULT.PENDING, databaseChange.getChildChange(pool).getChildChange(pool + ".connectionValidation").getResult());
        // With every child pending, the database change as a whole is PENDING too.
        assertEquals(RESULT.PENDING, databaseChange.getResult());
        DatabaseType running = runtime.getResources().getDataSource().getDatabase().get(0);
        // Both stay null in runtime: the pending values were not applied to the running tree.
        assertNull(running.getUser());
        assertNull(running.getConnectionPool().getConnectionValidation());
    }
}
