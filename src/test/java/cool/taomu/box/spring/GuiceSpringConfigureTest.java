/*
 * Checks that GuiceSpringConfigure, registered in a Spring annotation context next to a
 * configuration class, produces an Injector bean. That injector must include the bindings of the
 * Guice Module exposed as a Spring bean.
 */
package cool.taomu.box.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class GuiceSpringConfigureTest {

    @Configuration
    public static class Modules {
        @Bean
        public Module greetingModule() {
            return new AbstractModule() {
                protected void configure() {
                    bindConstant().annotatedWith(Names.named("greeting")).to("from spring");
                }
            };
        }
    }

    @Test
    public void injectorBeanFromModuleBeans() {
        // try-with-resources closes the context and releases its beans once the assertion has run.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // With circular references disallowed, refresh fails outright instead of resolving any
            // cycle between the Injector bean and the module beans.
            context.setAllowCircularReferences(false);
            context.register(Modules.class, GuiceSpringConfigure.class);
            // Beans exist only after refresh, so it must follow register and come before getBean
            // asks for the Injector.
            context.refresh();
            Injector injector = context.getBean(Injector.class);
            assertEquals("from spring", injector.getInstance(Key.get(String.class, Names.named("greeting"))));
        }
    }
}
