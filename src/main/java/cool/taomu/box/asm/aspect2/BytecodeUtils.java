package cool.taomu.box.asm.aspect2;

import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * Boxing and unboxing helpers for the bodies that AspectUtils generates.
 */
public class BytecodeUtils {
	/**
	 * Only the eight primitive types are keys. Reference and array types get null from the map and
	 * are left unboxed or only cast.
	 */
	private static final Map<Type, Class<?>> WRAPPERS = Map.of(Type.BOOLEAN_TYPE, Boolean.class,
			Type.CHAR_TYPE, Character.class, Type.BYTE_TYPE, Byte.class, Type.SHORT_TYPE, Short.class,
			Type.INT_TYPE, Integer.class, Type.FLOAT_TYPE, Float.class, Type.LONG_TYPE, Long.class,
			Type.DOUBLE_TYPE, Double.class);

	private BytecodeUtils() {
	}

	/**
	 * Runs inside newArray's block with the new Object[] on top of the stack: each argument is
	 * boxed when primitive and stored in its slot of the array, which stays on the stack.
	 */
	public static void buildArguments(final Method method, final FigGeneratorAdapter adapter) {
		Type[] types = method.getArgumentTypes();
		for (int index = 0; index < types.length; index++) {
			// The duplicate is what AASTORE consumes, so one reference to the array survives each
			// iteration.
			adapter.dup();
			adapter.push(index);
			adapter.loadArg(index);
			// For (long, String, int), slot 0 gets Long.valueOf(long), slot 1 is stored as it is,
			// and slot 2 gets Integer.valueOf(int).
			Class<?> wrapper = WRAPPERS.get(types[index]);
			if (wrapper != null) {
				// For example int gives Integer valueOf(int)
				adapter.invokeStatic(wrapper, wrapper.getSimpleName() + " valueOf(" + types[index].getClassName() + ")");
			}
			// This pops array, index and value and leaves the duplicated array for the next
			// argument, or as the result.
			adapter.visitInsn(Opcodes.AASTORE);
		}
	}

	/**
	 * Turns the Object on the stack into the return type of m: a primitive is cast to its wrapper
	 * and unboxed, any other type only cast, and void emits nothing.
	 */
	public static void buildReturnValue(final java.lang.reflect.Method m, final FigGeneratorAdapter adapter) {
		Class<?> returnType = m.getReturnType();
		if (returnType.equals(void.class)) {
			return;
		}
		// A double return gives a cast to Double and then double doubleValue().
		Type type = Type.getType(returnType);
		Class<?> wrapper = WRAPPERS.get(type);
		if (wrapper != null) {
			adapter.checkCast(wrapper);
			// For example int gives int intValue()
			adapter.invokeVirtual(wrapper, type.getClassName() + " " + type.getClassName() + "Value()");
		} else {
			adapter.checkCast(returnType);
		}
	}
}
