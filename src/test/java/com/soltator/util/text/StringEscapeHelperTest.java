package com.soltator.util.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class StringEscapeHelperTest {

    private static final String TRICKY = "a \"q\" 'b' \\ c,d\n\te\u0001 \u00e9 $HOME `x` \\\"";

    @Test
    public void javaStringRoundTrips() {
        String wrapped = StringEscapeHelper.wrapJavaString(TRICKY);
        assertEquals(TRICKY, StringEscapeHelper.unwrapJavaString(wrapped));
        assertFalse(StringEscapeHelper.isWrappedInQuotes("\"a\" + \"b\""));
        assertFalse(StringEscapeHelper.isWrappedInQuotes("\"a\\\""));
        assertEquals(Arrays.asList("x", "y,\"z\"", ""),
                StringEscapeHelper.unwrapQuotedJavaStringList(" \"x\" , \"y,\\\"z\\\"\",\"\" ", ","));
    }

    @Test(expected=IllegalArgumentException.class)
    public void unquotedListItemIsRejected() {
        StringEscapeHelper.unwrapQuotedJavaStringList("\"x\", y", ",");
    }

    @Test
    public void constructionStringOfArrayInstantiatesBack() throws Exception {
        String[] items = {"a,b", "q\"uote", "back\\slash", "x(\"y\")"};
        ClassLoadingContext ctx = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        String s = JarUrlUtils.toStringUsingDefaultClassloadingContext(items);
        assertArrayEquals(s, items, (Object[]) new JarUrlUtils(ctx).instantiate(s));
    }

    @Test
    public void bashWrappedStringIsOneLiteralArgument() throws Exception {
        String value = TRICKY.replace("\u0001", "") + "\nnext line";
        Process p = new ProcessBuilder("bash", "-c", "printf %s " + StringEscapeHelper.wrapBash(value)).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) != -1;) out.write(b);
        assertEquals(0, p.waitFor());
        assertEquals(value, out.toString("UTF-8"));
    }
}
