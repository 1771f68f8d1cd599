/*
 * Supplies an output stream to a.class in the working directory, opening the file anew and
 * truncating it on each call; I/O failures are rethrown unchecked through sneakyThrow.
 */
package cool.taomu.box.asm.aspect2;

import java.io.FileOutputStream;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;

@SuppressWarnings("all")
class DebugOutputStreamSupplier implements Functions.Function0<FileOutputStream> {
  final AspectUtils owner;
  
  DebugOutputStreamSupplier(final AspectUtils owner) {
    this.owner = owner;
  }
  
  @Override
  public FileOutputStream apply() {
    try {
      return new FileOutputStream("./a.class");
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
