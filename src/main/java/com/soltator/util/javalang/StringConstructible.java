/*
 * Declares objects that can be rebuilt from a single string, and generates source text that names
 * a class and passes that string as its one argument. Class names come from the given
 * ClassLoadingContext, so under OSGi they carry the "osgi:bundle:" prefix. Arrays are written as
 * the component type followed by one quoted, escaped constructor call per element.
 */
package com.soltator.util.javalang;

import com.soltator.util.text.StringEscapeHelper;

public interface StringConstructible {

    /**
     * The returned text becomes the single argument in the calls that CodeGeneration writes.
     */
    String getConstructionString();
    
    public static class CodeGeneration {
        
        /**
         * Returns source-code to instantiate the given {@link StringConstructible}, using the most sane method possible:
         * this::constructorN(java.lang.String arg0).
         */
        public static String getConstructorCall(ClassLoadingContext loader, StringConstructible item) {
            return getConstructorCall(loader, item.getClass(), item.getConstructionString());
        }
        
        /**
         * Returns source-code to instantiate the given object, using the most sane method possible.
         * 
         * <ol>
         *   <li> For a {@link StringConstructible}, calls this::constructorN(java.lang.String arg0).
         *   <li> For a null item, returns {@code null}
         *   <li> Otherwise, calls constructorN with the item's toString() (e.g for primitive types such as java.lang.Integer)
         * </ol>
         */
        public static String getConstructorCallUnsafe(ClassLoadingContext loader, Object item) {
            // The StringConstructible check comes first so that its construction string is used
            // instead of toString.
            if (item instanceof StringConstructible) {
                return getConstructorCall(loader, (StringConstructible)item);
            } else if (item == null) {
                return "null";
            } else {
                // Any other object is assumed to be rebuildable from its toString. For example,
                // Integer 5 gives the "java.lang.Integer" name from the loader, then "(", the
                // wrapped "5" and ")".
                return getConstructorCall(loader, item.getClass(), item.toString());
            }
        }

        /**
         * Returns source-code to create an array of instances by calling {@link StringConstructible#getConstructionString}.
         */
        public static String getArrayOfConstrutorCallUnsafe(ClassLoadingContext loader, Object[] items) {
            StringBuilder result;
            
            if (items == null) {
                return "null";
            }

    		// The element type is named, not the array's own class; a String[] gives
    		// "java.lang.String[] {" when not under OSGi.
    		result = new StringBuilder(loader.getPrefixedClassnameForLoading(items.getClass().getComponentType())+"[] {");
    		for (int i=0; i<items.length; i++) {
    			// Each element's call is escaped and quoted, so the result is an array of strings;
    			// a null element becomes the text "null" in quotes.
    			String itemString = StringEscapeHelper.escapeJavaString(getConstructorCallUnsafe(loader, items[i]));
    			if (i != 0) result.append(",");
    			result.append("\"" + itemString + "\"");
    		}
    		result.append("}");

    		return result.toString();
        }

        private static String getConstructorCall(ClassLoadingContext loader, Class<? extends Object> clazz, String arg) {
            // The argument is passed through StringEscapeHelper.wrapJavaString and placed between
            // the parentheses.
            return loader.getPrefixedClassnameForLoading(clazz)+"("+StringEscapeHelper.wrapJavaString(arg)+")";
        }
    }

    /**
     * Declares no members beyond those of StringConstructible.
     */
    interface StringConstructibleWithClassLoadingContext extends StringConstructible {
    }
}
