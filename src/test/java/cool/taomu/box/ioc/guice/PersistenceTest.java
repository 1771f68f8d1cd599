/*
 * Runs TaomuGuiceModule against an in-memory H2 database through both persistence annotations:
 * Hibernate with JPA finders and a transactional service, and Mybatis with mappers found by
 * package. It also checks that a Binder's named constant sits beside the persistence bindings,
 * that a separate config gets its own value, and that the Hibernate module comes after a plain
 * module in element order.
 */
package cool.taomu.box.ioc.guice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.google.inject.persist.PersistService;
import com.google.inject.persist.Transactional;
import com.google.inject.persist.finder.Finder;
import com.google.inject.spi.ElementSource;
import com.google.inject.spi.Elements;

import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.ann.Hibernate;
import cool.taomu.box.ioc.ann.Mybatis;
import cool.taomu.box.ioc.guice.mapper.ItemMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

public class PersistenceTest {

    public static class H2Provider implements Provider<DataSource> {
        public DataSource get() {
            JdbcDataSource dataSource = new JdbcDataSource();
            // DB_CLOSE_DELAY=-1 keeps the in-memory database open when no connection is held, so
            // rows survive between save's separate transactions and the finder's query.
            dataSource.setURL("jdbc:h2:mem:box;DB_CLOSE_DELAY=-1");
            return dataSource;
        }
    }

    @Entity(name = "Note")
    public static class Note {
        @Id
        @GeneratedValue
        public Long id;

        public String text;
    }

    public interface NoteFinder {
        /**
         * Guice persist runs this query when all() is called and collects the rows into an
         * ArrayList; order by id returns them in insertion order.
         */
        @Finder(query = "from Note order by id", returnAs = ArrayList.class)
        List<Note> all();
    }

    public static class NoteService {
        @Inject
        Provider<EntityManager> entityManager;

        /**
         * Each call to save runs in its own transaction, which needs the persist service started
         * first.
         */
        @Transactional
        public void save(String text) {
            Note note = new Note();
            note.text = text;
            entityManager.get().persist(note);
        }
    }

    /**
     * Uses persistence unit box-jpa, takes the DataSource from H2Provider and registers NoteFinder
     * as a finder; the Binder adds the constant owner = jpa.
     */
    @Hibernate(jpaUnit = "box-jpa", provider = H2Provider.class, addFinders = NoteFinder.class)
    @Binder(named = "owner", value = "jpa")
    public static class JpaConfig {
    }

    @Binder(named = "owner", value = "plain")
    public static class PlainConfig {
    }

    /**
     * Mapper interfaces are scanned from the package, and the Binder supplies the named constant
     * that MyBatis-Guice reads as its environment id.
     */
    @Mybatis(scanMapper = "cool.taomu.box.ioc.guice.mapper", provider = H2Provider.class)
    @Binder(named = "mybatis.environment.id", value = "test")
    public static class MybatisConfig {
    }

    private static String owner(Injector injector) {
        return injector.getInstance(com.google.inject.Key.get(String.class, Names.named("owner")));
    }

    @Test
    public void hibernateUnitWithFinders() {
        Injector injector = Guice.createInjector(new TaomuGuiceModule().build(JpaConfig.class));
        PersistService persist = injector.getInstance(PersistService.class);
        // The persist service is started before any EntityManager is used and stopped in finally,
        // so a failed assertion does not leave it running.
        persist.start();
        try {
            NoteService service = injector.getInstance(NoteService.class);
            service.save("first");
            service.save("second");
            List<String> texts = injector.getInstance(NoteFinder.class).all().stream().map(it -> it.text)
                    .collect(Collectors.toList());
            assertEquals(List.of("first", "second"), texts);
            assertInstanceOf(JdbcDataSource.class, injector.getInstance(DataSource.class));
            assertEquals("jpa", owner(injector));
        } finally {
            persist.stop();
        }
        // A second injector built from PlainConfig sees plain, so the two builds do not share the
        // owner binding.
        assertEquals("plain", owner(Guice.createInjector(new TaomuGuiceModule().build(PlainConfig.class))));
    }

    @Test
    public void hibernateModuleInstallsAfterPlainModules() {
        String plain = TaomuGuiceModuleTest.PlainModule.class.getName();
        // Maps each recorded element to the first module class of its source and keeps one entry
        // per module, in first-seen order.
        List<String> order = Elements.getElements(new TaomuGuiceModule().build(TaomuGuiceModuleTest.PlainModule.class, JpaConfig.class))
                .stream().map(it -> ((ElementSource) it.getSource()).getModuleClassNames().get(0)).distinct()
                .collect(Collectors.toList());
        // The generated Hibernate module's class name starts with this prefix, and its first
        // element must come after PlainModule's.
        String hibernate = order.stream().filter(it -> it.startsWith("cool.taomu.box.TaomuHibrnate")).findFirst().get();
        assertTrue(order.indexOf(plain) < order.indexOf(hibernate), order.toString());
    }

    @Test
    public void mybatisMappersFromPackage() {
        ItemMapper mapper = Guice.createInjector(new TaomuGuiceModule().build(MybatisConfig.class))
                .getInstance(ItemMapper.class);
        // All three calls go through one injector-made mapper: create, then insert row 1 with
        // "box", then read that name back.
        mapper.create();
        mapper.insert(1, "box");
        assertEquals("box", mapper.name(1));
    }
}
