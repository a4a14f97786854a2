package de.pritelix.cs.st.adabu2.pachika.instrument;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * The Class Instrumenter.
 */
public class Instrumenter implements ClassFileTransformer {

	/** Name of the property that specifies the fully qualified classname of the modifier. */
	public static final String PROP_CLASSNAME_MODIFIER = "adabu2.modifier";

	/** Name of the property that specifies if the class shall be shown. */
	public static final String PROP_DISPLAY = "adabu2.display";

	/** The singleton instance. */
	private static Instrumenter singletonInstance;

	/** The modifier. */
	private IModifier modifier;

	/**
	 * The constructor.
	 * 
	 * @param modifier
	 *            the modifier applied to loaded classes
	 */
	private Instrumenter(IModifier modifier) {
		this.modifier = modifier;
	}

	/**
	 * The agent entry method.
	 * 
	 * @param opts
	 * @param ins
	 */
	public static void premain(String opts, Instrumentation ins) {

		// Version checking.
		String version = System.getProperty("java.version");
		int pos = version.indexOf('.');
		// Searching again from the first dot finds the second one, so "1.6.0_10" gives "1.6"; with
		// fewer than two dots, as in "9" or "1.8", pos stays -1 and no check is made.
		pos = version.indexOf('.', pos + 1);
		try {
			if (pos != -1) {
				String major2pointx = version.substring(0, pos);
				double d = Double.valueOf(major2pointx).doubleValue();
				// The bound 1.59 lets "1.6" through and stops "1.5".
				if (d < 1.59) {
					System.out
							.println("This tracer requires JRE >= 1.6, you are running "
									+ version + ".");
					System.exit(-1);
				}
			}
		} catch (NumberFormatException e) {
			// We live with this.
		}

		// The name of the modifier must be passed as a property.
		if (!System.getProperties().containsKey(PROP_CLASSNAME_MODIFIER)) {
			System.out
					.println("Property "
							+ PROP_CLASSNAME_MODIFIER
							+ " not set. Please specifiy the fully qualified classname of a modifier.");
			System.exit(-1);
		} else {
			try {
				Class<?> cls = Class.forName(System
						.getProperty(PROP_CLASSNAME_MODIFIER));
				// The class needs a public no-argument constructor and must implement IModifier;
				// any failure, including a ClassCastException, ends the JVM.
				IModifier modifier = (IModifier) cls.newInstance();
				// init() runs before the transformer is registered, so no class reaches an
				// uninitialised modifier.
				modifier.init();
				singletonInstance = new Instrumenter(modifier);
				ins.addTransformer(singletonInstance);

			} catch (Exception e) {
				System.out
						.println("An exception occured loading the modifier class:");
				System.out.println(e);
				e.printStackTrace();
				System.exit(-1);
			}
		}

	}

	/**
	 * Changes the access modifier of a class to public.
	 * 
	 * @param className
	 * @param classfileBuffer
	 */
	private byte[] changeClassVisibilityToPublic(String className, byte[] classfileBuffer) {
		ClassReader cr = new ClassReader(classfileBuffer);
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		ClassVisibilityClassAdapter ca = new ClassVisibilityClassAdapter(cw);
		cr.accept(ca, 0);
		return cw.toByteArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.instrument.ClassFileTransformer#transform(java.lang.ClassLoader,
	 *      java.lang.String, java.lang.Class, java.security.ProtectionDomain,
	 *      byte[])
	 */
	@Override
	public byte[] transform(ClassLoader loader, final String className, Class<?> cls,
			ProtectionDomain d, byte[] classfileBuffer) throws IllegalClassFormatException {

		try {
			// A null result means the modifier left the class alone; such a class is still
			// rewritten by ASM to be public, so every loaded class passes through here.
			byte[] result = modifier.transform(className, classfileBuffer);
			if (result != null){
				if (System.getProperty(PROP_DISPLAY) != null){
					displayClass(result);
				}
			} else {
				result = changeClassVisibilityToPublic(className, classfileBuffer);
			}
			return result;
		} catch (Throwable e) {
			System.out.println("An exception occured instrumenting.");
			System.out.println(e);
			e.printStackTrace();
			System.exit(-1);
			// Needed only to satisfy the compiler, since System.exit does not return.
			return null;
		}

	}

	/**
	 * @param input
	 */
	private static void displayClass(byte[] input) {
		ClassReader cr = new ClassReader(input);
		TraceClassVisitor cp = new TraceClassVisitor(
				new PrintWriter(System.out));
		cr.accept(cp, 0);
	}

	/**
	 * @param args the input parameters
	 * @throws IllegalClassFormatException 
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException,
			IllegalClassFormatException {
		String file = System.getProperty("adabu2.testclassfile", "/Users/someuser/tmp/AbstractBindTest.class");

		File f = new File(file);
		byte[] input = FileUtils.readFileToByteArray(f);
		
		Instrumenter instr = new Instrumenter(new MethodCallInjector());
		// The loader, class and protection domain may be null here because transform uses only the
		// name and the bytes.
		byte[] result = instr.transform(null, new ClassReader(input).getClassName(), null, null, input);
		
		displayClass(result);

	}

}
