/*
 * Writes the bytecode for Guice binding calls into a method that CreateMethod is generating, one
 * call chain per Binder, each starting from a local named binder. A Binder with a value and no to
 * becomes a named String constant. Otherwise, bind picks a class or, when bind is absent, a named
 * key; to optionally links a class or provider; and in optionally sets a scope. Each chain ends
 * with an empty operand stack, so the loop can emit any number of chains one after another.
 */
package cool.taomu.box.ioc.guice;

import cool.taomu.box.asm.CreateMethod;
import cool.taomu.box.asm.entity.MethodEntity;
import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.entity.Scope;

import java.util.HashMap;

import org.eclipse.xtext.xbase.lib.StringExtensions;

/**
 * Emits, inside a generated configure(), one Guice binding per Binder through the local "binder".
 */
public class BinderRule {
	/**
	 * Internal names use slashes, matching the descriptor strings passed to MethodEntity below.
	 */
	private static final String BINDER = "com/google/inject/Binder";
	private static final String LINKED = "com/google/inject/binder/LinkedBindingBuilder";
	private static final String SCOPED = "com/google/inject/binder/ScopedBindingBuilder";

	private BinderRule() {
	}

	/**
	 * Classes are loaded by name through TaomuGuiceModule.loadZlass, which finds both the caller's
	 * classes and the generated ones registered in ccloader.
	 */
	public static void rule(CreateMethod cm, Binder[] values, HashMap<String, ClassLoader> ccloader) {
		for (Binder it : values) {
			// Void.class marks a class attribute that is not set, and named counts only when it is
			// non-empty; together these three flags choose the shape of the chain.
			boolean hasBind = !it.bind().equals(Void.class);
			boolean hasNamed = !StringExtensions.isNullOrEmpty(it.named());
			boolean hasTo = !it.to().equals(Void.class);
			cm.load("binder");
			// A value is used only when to is absent. For example, named = "app.name" with value =
			// "taomu-box" emits
			// bindConstant().annotatedWith(Names.named("app.name")).to("taomu-box"), and its void
			// result leaves nothing on the stack before continue.
			if (!StringExtensions.isNullOrEmpty(it.value()) && !hasTo) {
				// binder.bindConstant().annotatedWith(Names.named(named)).to(value)
				cm.invokeInterface(new MethodEntity(BINDER, "com/google/inject/binder/AnnotatedConstantBindingBuilder bindConstant()", true));
				named(cm, it.named());
				cm.invokeInterface(new MethodEntity("com/google/inject/binder/AnnotatedConstantBindingBuilder", "com/google/inject/binder/ConstantBindingBuilder annotatedWith(java/lang/annotation/Annotation)", true));
				cm.ldc(it.value());
				cm.invokeInterface(new MethodEntity("com/google/inject/binder/ConstantBindingBuilder", "void to(java/lang/String)", true));
				continue;
			}
			// With bind = Greeter.class and no named, this emits binder.bind(Greeter); when named
			// is present, annotatedWith adds the qualifier. Either way a LinkedBindingBuilder
			// stays on the stack.
			if (hasBind) {
				// binder.bind(bind), then .annotatedWith(Names.named(named))
				loadZlass(cm, it.bind());
				cm.invokeInterface(new MethodEntity(BINDER, "com/google/inject/binder/AnnotatedBindingBuilder bind(java/lang/Class)", true));
				if (hasNamed) {
					named(cm, it.named());
					cm.invokeInterface(new MethodEntity("com/google/inject/binder/AnnotatedBindingBuilder", LINKED + " annotatedWith(java/lang/annotation/Annotation)", true));
				}
			} else {
				// binder.bind(Key.get(Names.named(named)))
				named(cm, it.named());
				// Without bind, the key comes from the static get of cool.taomu.box.ioc.guice.Key,
				// applied to the Named annotation.
				cm.invokeStatic(new MethodEntity("cool/taomu/box/ioc/guice/Key", "com/google/inject/Key get(java/lang/annotation/Annotation)", true));
				cm.invokeInterface(new MethodEntity(BINDER, LINKED + " bind(com/google/inject/Key)", true));
			}
			if (hasTo) {
				// .toProvider(to) or .to(to)
				loadZlass(cm, it.to());
				// provider = true links a Provider class instead of an implementation class; both
				// calls return a ScopedBindingBuilder, so the scope step below handles either.
				String link = it.provider() ? "toProvider" : "to";
				cm.invokeInterface(new MethodEntity(LINKED, SCOPED + " " + link + "(java/lang/Class)", true));
			}
			// With no scope, the builder still on the stack is popped to keep it balanced. Any
			// other Scope constant is read as the Scopes field of the same name, and in() consumes
			// the builder.
			if (it.in() == Scope.None) {
				cm.pop();
			} else {
				// .in(Scopes.SINGLETON) or .in(Scopes.NO_SCOPE), the Scopes fields of the same names
				cm.getStatic("com/google/inject/Scopes", it.in().name(), "Lcom/google/inject/Scope;");
				cm.invokeInterface(new MethodEntity(SCOPED, "void in(com/google/inject/Scope)", true));
			}
		}
	}

	/**
	 * Leaves a Named annotation on the stack, ready for annotatedWith or Key.get.
	 */
	private static void named(CreateMethod cm, String named) {
		cm.ldc(named);
		cm.invokeStatic(new MethodEntity("com/google/inject/name/Names", "com/google/inject/name/Named named(java/lang/String)", true));
	}

	/**
	 * Leaves the Class returned by loadZlass on the stack as the argument for bind, to or
	 * toProvider.
	 */
	private static void loadZlass(CreateMethod cm, Class<?> zlass) {
		cm.ldc(zlass.getName());
		cm.invokeStatic(new MethodEntity("cool/taomu/box/ioc/guice/TaomuGuiceModule", "java/lang/Class loadZlass(java/lang/String)", true));
	}
}
