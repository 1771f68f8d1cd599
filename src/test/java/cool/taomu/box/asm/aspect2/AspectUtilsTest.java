/*
 * Builds a subclass of Target woven with Wrap's Around method and checks that each overridable
 * method's result passes through the aspect. A final method keeps its own body.
 */
package cool.taomu.box.asm.aspect2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import cool.taomu.box.asm.aspect2.annotation.Around;
import cool.taomu.box.asm.aspect2.annotation.Aspect;

import org.junit.jupiter.api.Test;

public class AspectUtilsTest {

    public static class Target {
        public String hello(String name) {
            return "hello " + name;
        }

        public long add(long a, int b) {
            return a + b;
        }

        public String noarg() {
            return "none";
        }

        public final String fixed() {
            return "fixed";
        }
    }

    @Aspect
    public static class Wrap {
        @Around(Target.class)
        public Object around(AspectHandle handle) {
            Object result = handle.invoke();
            if (result instanceof Long) {
                // Long results are multiplied by 10, so add(2, 3) first gives 5 and then 50; every
                // other result is wrapped in angle brackets.
                return (Long) result * 10;
            }
            return "<" + result + ">";
        }
    }

    @Test
    public void aroundWrapsEveryDeclaredMethod() throws Exception {
        Class<?> wrapped = AspectUtils.getInstance().build(Wrap.class).getClass(Target.class);
        assertNotSame(Target.class, wrapped);
        Target target = (Target) wrapped.getConstructor().newInstance();
        assertEquals("<hello box>", target.hello("box"));
        assertEquals(50L, target.add(2L, 3));
        assertEquals("<none>", target.noarg());
        // fixed is final and cannot be overridden in the subclass, so its result comes back
        // unwrapped.
        assertEquals("fixed", target.fixed());
    }
}
