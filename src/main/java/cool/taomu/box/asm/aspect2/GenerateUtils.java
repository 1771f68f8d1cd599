/*
 * Emits a public Java 8 class with ASM in three parts. First comes a header naming the superclass
 * and interfaces, then one constructor per public superclass constructor that passes its arguments
 * straight to super, then whatever members an Asm callback adds. gen returns the finished bytes
 * after visitEnd; with debug on, TraceClassVisitor also prints a text listing to standard error.
 * The static invokeDynamic helpers emit an invokedynamic instruction whose bootstrap is a static
 * method named bootstrap on a given class.
 */
package cool.taomu.box.asm.aspect2;

import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.util.Vector;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * 所有Asm字节码操作的核心类<br/>
 */
@SuppressWarnings("all")
public class GenerateUtils {	
	
	/**
	 * fromType must declare a static bootstrap(MethodHandles.Lookup, String, MethodType) that
	 * returns CallSite; the call site takes targetMethod's name and descriptor.
	 */
	public static void invokeDynamic(final GeneratorAdapter ga, final Class<?> fromType,
			final Method targetMethod, final Class<?>[] argTypes) {

		MethodType mt = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
		Handle bootstrap = new Handle(Opcodes.H_INVOKESTATIC, Type.getInternalName(fromType), "bootstrap", mt.toMethodDescriptorString(), false);
		ga.invokeDynamic(targetMethod.getName(), targetMethod.getDescriptor(), bootstrap);
		
	}

	/**
	 * @param fromType     InvokeFrom 调用from类 <br/>
	 * @param targetMethod TargetMethod 调用方法 <br/>
	 */
	public static void invokeDynamic(final GeneratorAdapter ga, final Class<?> fromType, final Method targetMethod) {
		MethodType mt = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
		Handle bootstrap = new Handle(Opcodes.H_INVOKESTATIC, Type.getInternalName(fromType), "bootstrap", mt.toMethodDescriptorString(), false);
		ga.invokeDynamic(targetMethod.getName(), targetMethod.getDescriptor(), bootstrap);
	}

	/**
	 * @param className 完整的类名称<br/>
	 */
	public byte[] gen(final String className, final Class<?> superClass, final Class<?>[] interfaces,
			GenerateUtils.Asm asm) {
		return this.gen(className, superClass, interfaces, asm, false);
	}

	public byte[] gen(final String className, final Class<?> superClass, final Class<?>[] interfaces,
			GenerateUtils.Asm asm, boolean debug) {
		/*
		 * 先创建classWriter,然后将classWriter包装到一个TraceClassVisitor中
		 * classVisitor就可以像一个普通的classVisitor一样使用
		 */
		ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
		PrintWriter printWriter = null;
		if (debug) {
			printWriter = new PrintWriter(System.err);
		}

		// With a null writer, the trace visitor only passes events on to classWriter.
		ClassVisitor classVisitor = new TraceClassVisitor(classWriter, printWriter);

		/*
		 * 构建实现接口
		 */
		Vector<String> interfaceStrVector = new Vector<String>();
		if (interfaces != null) {
			Consumer<Class<?>> addInterface = (Class<?> inter) -> {
				// Binary names become internal names, for example java.io.Serializable becomes
				// java/io/Serializable; null entries are skipped.
				interfaceStrVector.add(inter.getName().replace(".", "/"));
			};
			IterableExtensions.filterNull((Iterable) Conversions.doWrapArray(interfaces)).forEach(addInterface);
		}

		/*
		 * 构建父类
		 */
		final Class<?> superZlass = superClass == null ? Object.class : superClass;

		// Dots become slashes to form internal names, for example java.util.ArrayList becomes
		// java/util/ArrayList.
		classVisitor.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, className.replace(".", "/"), null, superZlass.getTypeName().replace(".", "/"),
				((String[]) Conversions.unwrapArray(interfaceStrVector, String.class)));

		// 构建子类构造方法
		Consumer<Constructor<?>> copyConstructor = (Constructor<?> c) -> {
			// Reuses the super constructor's descriptor, so the generated constructor takes the
			// same parameters in the same order.
			Method asmMethod = Method.getMethod(c);
			GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC, asmMethod, null, null, classVisitor);
			ga.loadThis();
			/*
			 * 获取构造方法参数类型,这里两个值的适合只能对应子类和父类的参数顺序
			 */
			if (c.getParameterCount() > 0) {
				/*
				 * 加载全部构造方法参数
				 */
				ga.loadArgs(0, c.getParameterCount());
			}
			/*
			 * 调用父类构造方法
			 */
			ga.invokeConstructor(Type.getType(superZlass), asmMethod);

			/*
			 * 构建方法结束
			 */
			ga.returnValue();
			ga.endMethod();
		};
		// getConstructors yields only public constructors, so non-public superclass constructors
		// are not copied.
		IterableExtensions.filterNull((Iterable) Conversions.doWrapArray(superZlass.getConstructors()))
				.forEach(copyConstructor);

		// The callback runs after the header and constructors but before visitEnd, so it can still
		// add fields and methods.
		if (asm != null) {
			asm.code(classVisitor, superZlass, interfaces);
		}
		classVisitor.visitEnd();
		return classWriter.toByteArray();

	}

	/**
	 * superClass arrives already resolved and never null; interfaces is the array as passed,
	 * possibly null or holding nulls.
	 */
	public interface Asm {
		void code(ClassVisitor classVisitor, Class<?> superClass, Class<?>[] interfaces);
	}

}
