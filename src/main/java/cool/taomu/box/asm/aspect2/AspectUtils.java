/*
 * Generates and caches subclasses that override each non-final method declared by a target class
 * so that the override hands the call to an advice method of an aspect class. build scans an
 * @Aspect class for @Around methods. For each target class listed in such an annotation, it calls
 * aspect, which emits the subclass through GenerateUtils and FigGeneratorAdapter, loads it through
 * a fresh FigClassLoaderManage and stores it under the target's name. getClass looks the generated
 * class up by that name, so build must run first. The single instance and its map are shared by
 * all callers.
 */
package cool.taomu.box.asm.aspect2;

import cool.taomu.box.asm.aspect2.annotation.Around;
import cool.taomu.box.asm.aspect2.annotation.Aspect;
import cool.taomu.box.asm.aspect2.classloader.FigClassLoaderManage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class AspectUtils {
	/**
	 * Keyed by the target's binary name; getClass returns null for any target that no build call
	 * has covered.
	 */
	private final HashMap<String, Class<?>> aspectClassMap = new HashMap<String, Class<?>>();
	
	private static final AspectUtils instance = new AspectUtils();
	private static final String CLASS_NAME_PREFIX = "FigAspect_";

	private final boolean isDebug = false;
	
	private AspectUtils() {
		
	}

	public synchronized static AspectUtils getInstance() {
		return instance;
	}

	public AspectUtils build(Class<?> aspectClass) {
		Aspect aspect = aspectClass.getAnnotation(Aspect.class);
		if (aspect != null) {
			Method[] declaredMethods = aspectClass.getDeclaredMethods();
			for (Method method : declaredMethods) {

				
				Around around = method.getAnnotation(Around.class);
				if (around != null) {
					Consumer<Class<?>> wrapTarget = (Class<?> target) -> {
						// The lambda captures method, so every class generated for this annotation
						// calls the advice method of that name.
						this.aspectClassMap.put(target.getName(), this.aspect(target, aspectClass, method.getName()));
					};
					List.of(around.value()).forEach(wrapTarget);
				}
			}
		}
		return this;
	}

	public Class<?> getClass(Class<?> zlass) {
		return this.getClass(zlass.getName());
	}

	public Class<?> getClass(String name) {
		return this.aspectClassMap.get(name);
	}

	public Class<?> aspect(Class<?> dest, Class<?> aspect, String methodName) {
		try {
			GenerateUtils generate = new GenerateUtils();
			// A random 32-digit hex suffix gives each call its own class name, so generating for
			// the same target twice does not clash.
			String className = CLASS_NAME_PREFIX + UUID.randomUUID().toString().replace("-", "");
			GenerateUtils.Asm members = (ClassVisitor clzVisitor, Class<?> superClass, Class<?>[] interfaces) -> {
				{
					// The static initializer below fills the field once with a logger keyed to the
					// generated class.
					clzVisitor.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "LOG",
							Type.getType(Logger.class).getDescriptor(), null, null).visitEnd();
					GeneratorAdapter clinit = new GeneratorAdapter(Opcodes.ACC_STATIC,
							org.objectweb.asm.commons.Method.getMethod("void <clinit>()"), null, null, clzVisitor);
					clinit.push(Type.getObjectType(className));
					// Passing true keeps slash-written names such as org/slf4j/Logger from being
					// read as java.lang types.
					clinit.invokeStatic(Type.getType(LoggerFactory.class),
							org.objectweb.asm.commons.Method.getMethod("org/slf4j/Logger getLogger(java/lang/Class)",
									true));
					clinit.putStatic(Type.getObjectType(className), "LOG", Type.getType(Logger.class));
					clinit.returnValue();
					clinit.endMethod();
				}

				// Overrides every method declared directly on dest, including private and static
				// ones but not final ones, which cannot be overridden. Inherited methods are not
				// covered.
				Consumer<Method> override = (Method method) -> {
					try {
						org.objectweb.asm.commons.Method asmMethod = org.objectweb.asm.commons.Method
								.getMethod(method);
						FigGeneratorAdapter ga = new FigGeneratorAdapter(Opcodes.ACC_PUBLIC, asmMethod, null, null, clzVisitor);
						// A new aspect instance and a new AspectHandle are created on every call
						// of the overriding method, so both classes need a no-arg constructor.
						ga.newInstance("aspect", aspect);
						ga.newInstance("aspectHandle", AspectHandle.class);
						ga.loadLocal("aspectHandle");
						FigGeneratorAdapter.FigAsm arguments = (FigGeneratorAdapter adapter) -> {
							BytecodeUtils.buildArguments(asmMethod, adapter);
						};
						// Without a name, newArray leaves the Object[] on the stack above the
						// handle, so setArguments consumes both.
						ga.newArray(asmMethod.getArgumentTypes().length, Object.class, arguments);

						ga.invokeVirtual(AspectHandle.class, "void setArguments(Object[])");

						ga.loadLocal("aspectHandle");
						// The stack now holds the handle, the dest class and the method name. The
						// Class[] built next completes the arguments of getDeclaredMethod, which
						// looks up the original method at run time.
						ga.push(dest);
						ga.push(method.getName());

						FigGeneratorAdapter.FigAsm parameterTypes = (FigGeneratorAdapter adapter) -> {
							int count = asmMethod.getArgumentTypes().length;
							if (count > 0) {
								for (int index = 0; index < count; index++) {
									{
										adapter.dup();
										adapter.push(index);
										// For a primitive parameter, ASM pushes the wrapper's TYPE
										// field (for example Integer.TYPE for int) instead of a
										// class constant.
										adapter.push(asmMethod.getArgumentTypes()[index]);
										// Each parameter's Class goes into its slot of the Class[]
										// still on the stack after dup.
										adapter.visitInsn(Opcodes.AASTORE);
									}
								}
							}
						};
						ga.newArray(asmMethod.getArgumentTypes().length, Class.class, parameterTypes);

						ga.invokeVirtual(Class.class,
								"java/lang/reflect/Method getDeclaredMethod (java/lang/String,java/lang/Class[])",
								true);
						ga.invokeVirtual(AspectHandle.class, "void setMethod(java/lang/reflect/Method)", true);

						// The handle's instance is a fresh dest made with its no-arg constructor,
						// not the object whose method was called.
						ga.newInstance("dest", dest);
						ga.loadLocal("aspectHandle");
						ga.loadLocal("dest");

						ga.invokeVirtual(AspectHandle.class, "void setInstance(Object)");
						ga.loadLocal("aspect");
						ga.loadLocal("aspectHandle");

						// The advice must be declared on the aspect with exactly one AspectHandle
						// parameter. Otherwise NoSuchMethodException is thrown here, while the
						// class is being generated.
						Method aspectMethod = aspect.getDeclaredMethod(methodName, AspectHandle.class);
						ga.invokeVirtual(aspect, aspectMethod);
						// The advice's result is what remains on the stack when buildReturnValue
						// and returnValue run.
						BytecodeUtils.buildReturnValue(method, ga);
						ga.returnValue();
						ga.endMethod();
					} catch (Throwable _e) {
						throw Exceptions.sneakyThrow(_e);
					}
				};
				IterableExtensions.filter((List<Method>) Conversions.doWrapArray(dest.getDeclaredMethods()),
						(Method it) -> !Modifier.isFinal(it.getModifiers())).forEach(override);
			};
			// No interfaces are added, and isDebug being false keeps the trace listing off.
			byte[] newClassBytes = generate.gen(className, dest, null, members, this.isDebug);
			FigClassLoaderManage fig = new FigClassLoaderManage();
			fig.register(className, newClassBytes);
			// Each generated class gets its own FigClassLoaderManage; the value returned is the
			// class it resolves for className.
			return fig.getClassLoader(className);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
}
