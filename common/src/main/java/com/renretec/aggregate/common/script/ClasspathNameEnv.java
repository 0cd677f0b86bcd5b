package com.renretec.aggregate.common.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFormatException;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;

/**
 * The compiler's view of the classes a class loader can load: a type is found by reading its
 * class file as a resource; a package is a name that is no class and is either a resource folder of
 * the loader or a package (or a parent of one) of the JDK's modules.
 */
public class ClasspathNameEnv implements INameEnvironment {
    private static Set<String> modulePackages;

    private final ClassLoader classLoader;

    public ClasspathNameEnv(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public NameEnvironmentAnswer findType(char[][] compoundTypeName) {
        String path = new String(CharOperation.concatWith(compoundTypeName, '/')) + ".class";
        try (InputStream in = classLoader.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return new NameEnvironmentAnswer(new ClassFileReader(in.readAllBytes(), path.toCharArray(), true), null);
        } catch (IOException | ClassFormatException ex) {
            return null;
        }
    }

    @Override
    public NameEnvironmentAnswer findType(char[] typeName, char[][] packageName) {
        return findType(CharOperation.arrayConcat(packageName, typeName));
    }

    @Override
    public boolean isPackage(char[][] parentPackageName, char[] packageName) {
        char[][] compound = CharOperation.arrayConcat(parentPackageName, packageName);
        String path = new String(CharOperation.concatWith(compound, '/'));
        if (classLoader.getResource(path + ".class") != null) {
            return false;
        }
        if (classLoader.getResource(path) != null) {
            return true;
        }
        String name = path.replace('/', '.');
        for (String current : getModulePackages()) {
            if (current.equals(name) || current.startsWith(name + ".")) {
                return true;
            }
        }
        return false;
    }

    private static synchronized Set<String> getModulePackages() {
        if (modulePackages == null) {
            modulePackages = new HashSet<>();
            for (Module module : ModuleLayer.boot().modules()) {
                modulePackages.addAll(module.getPackages());
            }
        }
        return modulePackages;
    }

    @Override
    public void cleanup() {
    }
}
