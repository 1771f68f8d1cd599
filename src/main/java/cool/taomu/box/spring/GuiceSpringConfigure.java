package cool.taomu.box.spring;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/**
 * Builds a Guice Injector from all Module beans found in the Spring context.
 */
public class GuiceSpringConfigure {
    @Autowired
    protected Module[] module;

    // Lazy, so the injector this class builds is looked up on first use and not while this
    // bean is still in creation.
    @Autowired
    @Lazy
    protected Injector injector;

    @Bean
    public Injector inject() {
        return Guice.createInjector(module);
    }
}
