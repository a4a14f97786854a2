package de.pritelix.cs.st.adabu2.pachika.instrument;

/**
 * The Java source of a generated class, with its package and simple name.
 */
public class JavaClass {

    private final String packageName;

    private final String className;

    private final String content;

    public JavaClass(String packageName, String className, String content) {
        this.packageName = packageName;
        this.className = className;
        this.content = content;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getContent() {
        return content;
    }
}
