/*
 * Exercises FigClassLoaderManage as a small container: classes registered under names, and getBean
 * filling the Autowired fields of a new instance. Car covers the three ways a field names its
 * class, plus fields that stay null; Ping and Pong cover a cycle.
 */
package cool.taomu.box.asm.aspect2.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cool.taomu.box.asm.aspect2.classloader.FigClassLoaderManage.Autowired;

import org.junit.jupiter.api.Test;

public class FigClassLoaderManageTest {

    public static class Engine {
    }

    public static class Wheel {
    }

    public static class Seat {
    }

    public static class Car {
        /**
         * The class in the annotation is used instead of the declared field type Object.
         */
        @Autowired(Engine.class)
        private Object engine;

        /**
         * Resolved through the name registered in the test, parts.wheel mapped to Wheel.
         */
        @Autowired(name = "parts.wheel")
        private Object wheel;

        @Autowired
        private Seat seat;

        /**
         * An interface field that the test expects to stay null.
         */
        @Autowired
        private Runnable horn;

        /**
         * Without Autowired, getBean leaves this field alone.
         */
        private Seat spare;
    }

    public static class Ping {
        @Autowired
        private Pong pong;
    }

    public static class Pong {
        @Autowired
        private Ping ping;
    }

    @Test
    public void getBeanFillsAutowiredFields() {
        FigClassLoaderManage manage = new FigClassLoaderManage();
        manage.register("parts.wheel", Wheel.class);
        assertSame(Wheel.class, manage.getClassLoader("parts.wheel"));
        assertNotNull(manage.get("parts.wheel"));
        assertNull(manage.get("parts.none"));

        // After getBean, the class name also resolves to Car through getClassLoader, as the last
        // assertion checks.
        Car car = (Car) manage.getBean(Car.class.getName());
        assertInstanceOf(Engine.class, car.engine);
        assertInstanceOf(Wheel.class, car.wheel);
        assertInstanceOf(Seat.class, car.seat);
        assertNull(car.horn);
        assertNull(car.spare);
        assertEquals(Car.class, manage.getClassLoader(Car.class.getName()));
    }

    @Test
    public void getBeanClosesAutowiredCycles() {
        Ping ping = (Ping) new FigClassLoaderManage().getBean(Ping.class);
        // Each class in the cycle is created once, so Pong's ping field holds the very Ping that
        // getBean returned.
        assertSame(ping, ping.pong.ping);
    }
}
