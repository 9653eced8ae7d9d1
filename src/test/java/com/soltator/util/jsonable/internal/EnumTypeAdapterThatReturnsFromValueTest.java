/*
 * Tests that the Gson adapters added by GsonBuilderHelper handle an enum that has a static
 * fromValue method differently from other enums. Such an enum is written as its toString value and
 * read back through fromValue. Any other enum is still written and read by its constant name.
 */
package com.soltator.util.jsonable.internal;

import static org.junit.Assert.assertEquals;

import com.soltator.util.jsonable.GsonBuilderHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class EnumTypeAdapterThatReturnsFromValueTest {

    /** Shaped like the AWS SDK model enums. */
    public enum InstanceType {
        M1Small("m1.small");
        private final String value;
        InstanceType(String value) { this.value = value; }
        @Override public String toString() { return value; }
        public static InstanceType fromValue(String value) {
            for (InstanceType t : values()) if (t.value.equals(value)) return t;
            throw new IllegalArgumentException(value);
        }
    }

    public enum Plain {
        /**
         * toString is overridden here too, yet the JSON keeps ONE, so only enums with fromValue
         * switch to their value.
         */
        ONE { @Override public String toString() { return "one!"; } }
    }

    @Test
    public void enumsRoundTripByValueOrByName() {
        Gson gson = GsonBuilderHelper.contributeAdapters(new GsonBuilder()).create();
        assertEquals("\"m1.small\"", gson.toJson(InstanceType.M1Small));
        assertEquals(InstanceType.M1Small, gson.fromJson("\"m1.small\"", InstanceType.class));
        assertEquals("\"ONE\"", gson.toJson(Plain.ONE));
        assertEquals(Plain.ONE, gson.fromJson("\"ONE\"", Plain.class));
    }
}
