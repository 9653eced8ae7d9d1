/*
 * Builds the two Gson instances used for the control-plane web API and registers the adapters that
 * fix the JSON form of ids, maps, throwables, reports, policy types, deployment descriptors and
 * interface-typed values. Both come from newGsonBuilder and differ only in whether policy
 * configurations are wrapped with their class. The tagged one is public, and
 * PolicyConfigurationAdapter uses the untagged one for the wrapped value. Class names and Java
 * serialization both go through the shared class-loading context. Values whose declared type says
 * nothing are written by serializeUntyped and read by deserializeMaybeTagged, which agree on the
 * @type/@value tag.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationImpl;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.api.NodeTransitionInfo;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairArrayList;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.StringConstructible;
import com.google.gson.CloudsoftGsonPackageAccessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JSON form of the control-plane web API, shared by the server's handler and the web proxies.
 * <p>
 * Ids travel as strings: a {@link NodeId}, {@link LocationConstraint} or {@link SourceId} as its
 * construction string (read back through the {@link ClassLoadingContext}), a {@link TaskId} or
 * {@link DmnPolicyManager.PolicyId} as its bare id. Maps keep such keys in that string form.
 * A policy configuration is written with its class, as {"type":..., "value":...}, so it survives
 * being sent as the bare {@link DmnPolicyManager.PolicyConfiguration} interface. Throwables,
 * workrate and machine-load reports travel Java-serialized (base64) inside JSON.
 */
public class GsonSerializer {

    /**
     * Used only at FINE level, when a throwable cannot be written or read in serialized form and
     * the type-and-message fallback is used.
     */
    private static final Logger LOG = Loggers.getLogger(GsonSerializer.class);

    /** Keys of a class-tagged value, where the declared type alone cannot tell what to read. */
    private static final String TAG_TYPE = "@type";
    private static final String TAG_VALUE = "@value";

    /**
     * Turns classes into names and back, and does the Java serialization for the base64 forms. A
     * class name written by one side must be loadable through the other side's context.
     */
    private final ClassLoadingContext classLoadingContext;
    
    /**
     * The same as gson, but writing policy configurations by their own fields, untagged; used
     * for the value inside a tagged configuration.
     */
    private final Gson untaggedGson;
    /**
     * The instance returned by getGson. Its PolicyConfigurationAdapter calls untaggedGson at call
     * time, so both must be set before any configuration is written or read.
     */
    private final Gson gson;
    
    public GsonSerializer(ClassLoadingContext classLoadingContext) {
        // Rejected at once, because every class-name and serialization path goes through the
        // context.
        if (classLoadingContext == null) throw new NullPointerException("Class-loading context must not be null");
        this.classLoadingContext = classLoadingContext;
        // Two builders are needed because a gson that tags configurations could not write the
        // inner value without tagging it again and re-entering the same adapter.
        this.untaggedGson = newGsonBuilder(false).create();
        this.gson = newGsonBuilder(true).create();
    }

    public Gson getGson() {
        return gson;
    }
    
    private GsonBuilder newGsonBuilder(boolean tagPolicyConfigurations) {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        
        // A hierarchy registration applies the adapter to every subtype of the base type. The
        // exact registrations below apply only to that one class, so a subclass of TaskId or
        // SourceId would fall back to gson's default handling.
        hierarchy(builder, Map.class, new MapAdapter());
        // exact type: gson 1.6 lets no hierarchy adapter for a sub-type of Collection be registered
        builder.registerTypeAdapter(KeyValuePairList.class, new KeyValuePairListAdapter());
        hierarchy(builder, NodeId.class, new ConstructibleAdapter());
        hierarchy(builder, LocationConstraint.class, new ConstructibleAdapter());
        builder.registerTypeAdapter(SourceId.class, new ConstructibleAdapter());
        hierarchy(builder, SegmentSummary.class, new SegmentSummaryAdapter());
        hierarchy(builder, NodeType.class, new LegacyNodeTypeAdapter());
        hierarchy(builder, Throwable.class, new ThrowableAdapter());
        hierarchy(builder, PolicySummary.class, new PolicySummaryAdapter());
        hierarchy(builder, WorkrateReport.class, new JavaSerializedAdapter());
        hierarchy(builder, MachineLoadReport.class, new JavaSerializedAdapter());
        builder.registerTypeAdapter(TaskId.class, new TaskIdAdapter());
        builder.registerTypeAdapter(DmnPolicyManager.PolicyId.class, new PolicyIdAdapter());
        builder.registerTypeAdapter(CdmClock.class, new CdmClockAdapter());
        builder.registerTypeAdapter(InetSocketAddress.class, new InetSocketAddressAdapter());
        builder.registerTypeAdapter(MontereyDeploymentDescriptor.class, new DeploymentDescriptorAdapter());
        builder.registerTypeAdapter(TypedVal.class, new TypedValAdapter());
        
        // Interfaces read as their implementation's fields
        builder.registerTypeAdapter(MontereyActiveLocation.class, new ImplementationAdapter(MontereyActiveLocationImpl.class));
        builder.registerTypeAdapter(MontereyLocation.class, new ImplementationAdapter(MontereyLocationImpl.class));
        builder.registerTypeAdapter(CloudAccountId.class, new ImplementationAdapter(CloudAccountIdImpl.class));
        builder.registerTypeAdapter(CloudProviderAccountAndLocationId.class, new ImplementationAdapter(CloudProviderAccountAndLocationIdImpl.class));
        builder.registerTypeAdapter(MontereyNetworkSummary.class, new ImplementationAdapter(MontereyNetworkSummaryImpl.class));
        
        // Classes read reflectively that lack a no-argument constructor (gson 1.6 needs one)
        for (Class<?> type : new Class<?>[] {MontereyActiveLocationImpl.class, MontereyLocationImpl.class, CloudAccountIdImpl.class, 
                CloudProviderAccountAndLocationIdImpl.class, NodeSummary.class, NodeTransitionInfo.class, NodesRolloutConfiguration.class, 
                Dmn1ErrorInfo.ControlSideErrorReport.class, Dmn1ErrorInfo.NodeQueueEvent.class, UserPolicyConfig.class}) {
            // Each listed class gets its own Allocator as an InstanceCreator. Gson's reflective
            // reading starts from the instance it makes and then sets the fields found in the
            // JSON.
            builder.registerTypeAdapter(type, new Allocator(type));
        }
        
        if (tagPolicyConfigurations) {
            // Only the tagged gson gets this adapter. The untagged one writes and reads
            // configurations reflectively by their fields, which is what the tagged form carries
            // as its value.
            hierarchy(builder, DmnPolicyManager.PolicyConfiguration.class, new PolicyConfigurationAdapter());
        }
        return builder;
    }
    
    private static void hierarchy(GsonBuilder builder, Class<?> baseType, Object adapter) {
        // Delegates to a helper in the com.google.gson package that registers the adapter for the
        // base type and all its subtypes on the builder.
        CloudsoftGsonPackageAccessor.registerTypeHierarchyAdapter(builder, baseType, adapter);
    }
    
    /**
     * Loads the named class through the class-loading context; array names (e.g. "[D") through
     * Class.forName.
     */
    private Class<?> loadClass(String className) {
        // Tries the context first. If that fails, it falls back to this class's own loader without
        // initializing the class. If both fail, the context's error is raised as a
        // JsonParseException, so an unknown name shows up as a parse failure in whichever adapter
        // asked.
        try {
            return classLoadingContext.loadClass(className);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(className, false, GsonSerializer.class.getClassLoader());
            } catch (ClassNotFoundException e2) {
                throw new JsonParseException("Unknown class "+className, e);
            }
        }
    }
    
    private String classNameOf(Class<?> type) {
        // Array names such as "[D" go out as Class.getName so that the Class.forName fallback in
        // loadClass can read them. Other classes get the context's prefixed name, which the
        // context's loadClass reads back.
        return type.isArray() ? type.getName() : classLoadingContext.getPrefixedClassnameForLoading(type);
    }
    
    private String toBase64(Object val) {
        // Java-serializes through the context, then base64-encodes the bytes. fromBase64 reverses
        // both steps with the context's instantiate.
        return Base64.getEncoder().encodeToString(classLoadingContext.serialize(val).getBytes());
    }
    
    private Object fromBase64(String serialized) {
        try {
            // Any failure, whether a malformed base64 string or bytes that cannot be read, becomes
            // a JsonParseException carrying the original exception.
            return classLoadingContext.instantiate(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)));
        } catch (Exception e) {
            throw new JsonParseException("Cannot deserialize: "+e, e);
        }
    }
    
    private static String getString(JsonObject obj, String key) {
        JsonElement val = obj.get(key);
        // A missing key and an explicit JSON null both give null. Other values go through
        // getAsString, so a number comes back as its text, e.g. 8080 as "8080".
        return (val == null || val.isJsonNull()) ? null : val.getAsString();
    }
    
    private static JsonObject asObject(JsonElement json, String description) {
        // Rejects a non-object with the description and the offending JSON in the message, instead
        // of the bare IllegalStateException from getAsJsonObject.
        if (!json.isJsonObject()) throw new JsonParseException("Expected object for "+description+", but was "+json);
        return json.getAsJsonObject();
    }
    
    private static boolean isTagged(JsonElement json) {
        if (!json.isJsonObject()) return false;
        JsonObject obj = json.getAsJsonObject();
        // Tagged only with exactly these two keys. {"@type":"x","@value":1} is tagged, while the
        // same object with a third key is read as an ordinary map.
        return obj.has(TAG_TYPE) && obj.has(TAG_VALUE) && obj.entrySet().size() == 2;
    }
    
    /** True for a declared type that does not say what to read: Object, a type variable, "?". */
    private static boolean isUnknownType(Type type) {
        // Null counts as unknown, so a missing type argument falls back to untyped handling. A
        // wildcard is judged by its first upper bound: "?" and "? extends Object" are unknown, "?
        // extends NodeId" is not.
        if (type == null || type == Object.class || type instanceof TypeVariable) return true;
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length == 0 || isUnknownType(upper[0]);
        }
        return false;
    }
    
    private static Type resolveTypeArg(Type arg) {
        if (arg instanceof WildcardType) {
            Type[] upper = ((WildcardType) arg).getUpperBounds();
            // "? super X" has Object as its upper bound and so resolves to Object; "? extends X"
            // resolves to X.
            return upper.length > 0 ? upper[0] : Object.class;
        }
        return arg;
    }
    
    /** The type arguments of a parameterized type, or of the generic map or list it extends. */
    private static Type[] typeArgs(Type type, int count) {
        // Every argument starts as Object, so a raw or mismatched type gets untyped handling. A
        // plain class looks only at its direct generic superclass: a class extending
        // LinkedHashMap<NodeId, String> yields [NodeId, String], while a raw HashMap yields the
        // type variables of AbstractMap<K,V>, which count as unknown.
        Type[] result = new Type[count];
        Arrays.fill(result, Object.class);
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length == count) {
                for (int i = 0; i < count; i++) result[i] = resolveTypeArg(args[i]);
            }
        } else if (type instanceof Class && !Object.class.equals(type)) {
            Type superType = ((Class<?>) type).getGenericSuperclass();
            if (superType instanceof ParameterizedType) return typeArgs(superType, count);
        }
        return result;
    }
    
    private static Class<?> rawClass(Type type) {
        // A type variable, wildcard or generic array type gives Object.
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }
    
    /**
     * Writes a value whose declared type is unknown: JSON strings, numbers and booleans as they
     * are, maps as objects and collections as arrays (of values written the same way), anything
     * else tagged with its class.
     */
    private JsonElement serializeUntyped(Object val, JsonSerializationContext context) {
        // Null becomes a JSON null element instead of being skipped.
        if (val == null) return new JsonNull();
        if (val instanceof String || val instanceof Number || val instanceof Boolean || val instanceof Character) {
            // Strings, numbers, booleans and characters go out bare. On reading,
            // deserializeMaybeTagged returns a whole number as a Long and any other number as a
            // Double, so an Integer 3 returns as Long 3, a Float 1.5f as Double 1.5, and a
            // Character as a one-letter String.
            return context.serialize(val);
        }
        if (val instanceof Map) {
            JsonObject result = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) val).entrySet()) {
                // Keys go out through String.valueOf, so under an unknown key type a non-string
                // key reads back as a string.
                result.add(String.valueOf(entry.getKey()), serializeUntyped(entry.getValue(), context));
            }
            return result;
        }
        if (val instanceof Collection) {
            JsonArray result = new JsonArray();
            for (Object item : (Collection<?>) val) {
                result.add(serializeUntyped(item, context));
            }
            return result;
        }
        // Any other object is wrapped as {"@type": class name, "@value": its JSON by runtime
        // class}. deserializeMaybeTagged recognizes this through isTagged and reads the value as
        // the loaded class.
        JsonObject result = new JsonObject();
        result.addProperty(TAG_TYPE, classNameOf(val.getClass()));
        result.add(TAG_VALUE, context.serialize(val, val.getClass()));
        return result;
    }
    
    private Object deserializeMaybeTagged(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) return null;
        // A tag takes priority over the declared type, so a value written untyped reads back as
        // its own class even where a specific type is declared.
        if (isTagged(json)) {
            JsonObject obj = json.getAsJsonObject();
            return context.deserialize(obj.get(TAG_VALUE), loadClass(obj.get(TAG_TYPE).getAsString()));
        }
        // With a known declared type, the element is handed to gson. The untyped reading below
        // applies only to Object, type variables and unbounded wildcards.
        if (!isUnknownType(type)) return context.deserialize(json, type);
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                // Numbers go through BigDecimal, and longValueExact accepts any value with no
                // nonzero fraction. So 5 and 5.0 both give Long 5, while 5.5, or 1e20 (beyond the
                // long range), gives a Double.
                BigDecimal num = p.getAsBigDecimal();
                try {
                    return num.longValueExact();
                } catch (ArithmeticException e) {
                    return num.doubleValue();
                }
            }
            // Any other primitive is read as a String.
            return p.getAsString();
        }
        if (json.isJsonArray()) {
            List<Object> result = new ArrayList<Object>();
            for (JsonElement item : json.getAsJsonArray()) {
                result.add(deserializeMaybeTagged(item, Object.class, context));
            }
            return result;
        }
        // What remains is an untagged object. It is read as a LinkedHashMap so its key order is
        // kept, with every value read untyped.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            result.put(entry.getKey(), deserializeMaybeTagged(entry.getValue(), Object.class, context));
        }
        return result;
    }

    /**
     * Maps as JSON objects. A key is written in the form of its own type where that is a JSON
     * primitive (e.g. a NodeId as its construction string), so it reads back as that type.
     */
    private class MapAdapter implements JsonSerializer<Map<?,?>>, JsonDeserializer<Map<?,?>> {
        @Override
        public JsonElement serialize(Map<?, ?> src, Type typeOfSrc, JsonSerializationContext context) {
            // Key and value types come from the declared map type. When the value type is unknown,
            // each value goes through serializeUntyped so it can carry its own class. A null value
            // with a known type is written as JSON null.
            Type[] keyAndValue = typeArgs(typeOfSrc, 2);
            JsonObject result = new JsonObject();
            for (Map.Entry<?, ?> entry : src.entrySet()) {
                result.add(keyToString(entry.getKey(), keyAndValue[0], context), 
                        isUnknownType(keyAndValue[1]) ? serializeUntyped(entry.getValue(), context) 
                                : (entry.getValue() == null ? new JsonNull() : context.serialize(entry.getValue(), keyAndValue[1])));
            }
            return result;
        }
        
        private String keyToString(Object key, Type keyType, JsonSerializationContext context) {
            // A null key becomes the text "null". Under a String or unknown key type it reads back
            // as that four-letter string, not as null.
            if (key == null) return "null";
            if (key instanceof String) return (String) key;
            // A non-string key uses its own serialized form: a NodeId becomes its construction
            // string through ConstructibleAdapter, and an enum its name. If the key type is
            // unknown, the key's runtime class is used. A key that serializes to an object or
            // array is written as its JSON text.
            JsonElement json = context.serialize(key, isUnknownType(keyType) ? key.getClass() : keyType);
            return json.isJsonPrimitive() ? json.getAsString() : json.toString();
        }

        @Override
        public Map<?, ?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Type[] keyAndValue = typeArgs(typeOfT, 2);
            // The map class comes from the declared raw type, so, for example, a field declared as
            // SortedMap gets a TreeMap.
            Map<Object, Object> result = newMap(rawClass(typeOfT));
            for (Map.Entry<String, JsonElement> entry : asObject(json, "map").entrySet()) {
                // JSON keys are always strings. For a typed key, the string is wrapped as a JSON
                // primitive and handed to gson, so a NodeId key is rebuilt from its construction
                // string through ConstructibleAdapter.
                Object key = (isUnknownType(keyAndValue[0]) || keyAndValue[0] == String.class) ? entry.getKey() 
                        : context.deserialize(new JsonPrimitive(entry.getKey()), keyAndValue[0]);
                result.put(key, deserializeMaybeTagged(entry.getValue(), keyAndValue[1], context));
            }
            return result;
        }
        
        @SuppressWarnings("unchecked")
        private Map<Object, Object> newMap(Class<?> type) {
            // An interface or abstract class gets a concrete choice: TreeMap for any SortedMap,
            // ConcurrentHashMap for any ConcurrentMap, and otherwise LinkedHashMap, which keeps
            // the written order.
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                if (SortedMap.class.isAssignableFrom(type)) return new TreeMap<Object, Object>();
                if (ConcurrentMap.class.isAssignableFrom(type)) return new ConcurrentHashMap<Object, Object>();
                return new LinkedHashMap<Object, Object>();
            }
            try {
                // A concrete class is made with its public no-argument constructor. If that fails
                // for any reason, a LinkedHashMap is returned instead, even though it is not of
                // the declared class.
                return (Map<Object, Object>) type.newInstance();
            } catch (Exception e) {
                return new LinkedHashMap<Object, Object>();
            }
        }
    }

    /**
     * Key-value pair lists as arrays of [key, value]. Written by its runtime type, such a list is a
     * plain collection of {"key":..., "value":...}; both forms are read.
     */
    private class KeyValuePairListAdapter implements JsonSerializer<KeyValuePairList<?,?>>, JsonDeserializer<KeyValuePairList<?,?>> {
        @Override
        public JsonElement serialize(KeyValuePairList<?, ?> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray result = new JsonArray();
            // Each pair goes out as a two-element array written untyped, so the key and value each
            // keep their class through tags where needed.
            for (KeyValuePair<?, ?> pair : src) {
                JsonArray entry = new JsonArray();
                entry.add(serializeUntyped(pair.getKey(), context));
                entry.add(serializeUntyped(pair.getValue(), context));
                result.add(entry);
            }
            return result;
        }

        @Override
        public KeyValuePairList<?, ?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Type[] keyAndValue = typeArgs(typeOfT, 2);
            // Always builds a KeyValuePairArrayList, whatever list class was declared.
            KeyValuePairArrayList<Object, Object> result = new KeyValuePairArrayList<Object, Object>();
            // Accepts array pairs [k, v] and object pairs {"key":k, "value":v}. Extra array
            // elements are ignored, and a missing "key" or "value" in an object pair reads as
            // null.
            for (JsonElement element : json.getAsJsonArray()) {
                JsonElement key;
                JsonElement value;
                if (element.isJsonArray()) {
                    key = element.getAsJsonArray().get(0);
                    value = element.getAsJsonArray().get(1);
                } else {
                    key = asObject(element, "key-value pair").get("key");
                    value = element.getAsJsonObject().get("value");
                }
                result.add(new KeyValuePair<Object, Object>(
                        deserializeMaybeTagged(key, keyAndValue[0], context), 
                        deserializeMaybeTagged(value, keyAndValue[1], context)));
            }
            return result;
        }
    }

    /**
     * A StringConstructible as its construction string; anything else Java-serialized.
     */
    private class ConstructibleAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            // A StringConstructible becomes a bare JSON string made with the class-loading
            // context, which the context's instantiate turns back into the object. Any other
            // implementation becomes the {"type","serialized"} object.
            if (src instanceof StringConstructible) {
                return new JsonPrimitive(JarUrlUtils.toStringUsingClassloadingContext(src, classLoadingContext));
            }
            return javaSerialized(src);
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // An object means the Java-serialized form. Anything else is taken as a construction
            // string, including a map key that MapAdapter wrapped as a primitive.
            if (json.isJsonObject()) {
                return fromJavaSerialized(json.getAsJsonObject());
            }
            String constructionString = json.getAsString();
            try {
                return classLoadingContext.instantiate(constructionString);
            } catch (Exception e) {
                throw new JsonParseException("Cannot instantiate "+typeOfT+" from "+constructionString+": "+e, e);
            }
        }
    }
    
    private JsonObject javaSerialized(Object src) {
        JsonObject result = new JsonObject();
        // The "type" entry is only informational: fromJavaSerialized never reads it and relies on
        // the class recorded in the serialized bytes.
        result.addProperty("type", classNameOf(src.getClass()));
        result.addProperty("serialized", toBase64(src));
        return result;
    }
    
    private Object fromJavaSerialized(JsonObject json) {
        String serialized = getString(json, "serialized");
        // A missing or null "serialized" entry is a parse error, not a null result.
        if (serialized == null) throw new JsonParseException("No serialized form in "+json);
        return fromBase64(serialized);
    }
    
    /** Values with no useful JSON form, Java-serialized: {"type":..., "serialized": base64}. */
    private class JavaSerializedAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return javaSerialized(src);
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A report must arrive as an object; anything else fails in asObject, with the
            // declared type named in the message.
            return fromJavaSerialized(asObject(json, typeOfT.toString()));
        }
    }
    
    /**
     * A throwable as its class, message and (where possible) Java-serialized form. One that cannot
     * be read back becomes an exception of the same class and message, or else a RuntimeException
     * naming the class.
     */
    private class ThrowableAdapter implements JsonSerializer<Throwable>, JsonDeserializer<Throwable> {
        @Override
        public JsonElement serialize(Throwable src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // The plain Class name is written, not the context's prefixed name. When reading,
            // loadClass tries the context with this name and then falls back to Class.forName.
            result.addProperty("type", src.getClass().getName());
            if (src.getMessage() != null) result.addProperty("message", src.getMessage());
            try {
                // If the context throws a RuntimeException while serializing, the throwable goes
                // out with type and message only, and the reader rebuilds it as described below.
                result.addProperty("serialized", toBase64(src));
            } catch (RuntimeException e) {
                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "Cannot serialize throwable "+src+"; sending type and message only", e);
            }
            return result;
        }

        @Override
        public Throwable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = asObject(json, "throwable");
            String type = getString(obj, "type");
            String message = getString(obj, "message");
            String serialized = getString(obj, "serialized");
            // Reading tries three forms in turn. First the serialized object. Then a new instance
            // of the named class through its (String) constructor, given the message. Finally a
            // RuntimeException whose message is the type, then ": " and the message, e.g.
            // "a.b.StateException: disk full". Rebuilt exceptions have no cause, and their stack
            // trace is the reader's own.
            if (serialized != null) {
                try {
                    return (Throwable) fromBase64(serialized);
                } catch (RuntimeException e) {
                    if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "Cannot deserialize throwable "+type+"; using type and message only", e);
                }
            }
            try {
                Class<?> clazz = loadClass(type);
                // The Throwable check stops a non-exception class from being built. That case, a
                // missing or failing (String) constructor, an unloadable name and a missing type
                // all end in the generic RuntimeException.
                if (Throwable.class.isAssignableFrom(clazz)) {
                    Constructor<?> constructor = clazz.getConstructor(String.class);
                    return (Throwable) constructor.newInstance(message);
                }
            } catch (Exception e) {
                // fall through to the generic form
            }
            return new RuntimeException(type+(message != null ? ": "+message : ""));
        }
    }
    
    private class SegmentSummaryAdapter implements JsonSerializer<SegmentSummary>, JsonDeserializer<SegmentSummary> {
        @Override
        public JsonElement serialize(SegmentSummary src, Type typeOfSrc, JsonSerializationContext context) {
            // Tags are always written, as an empty array when there are none. Display name,
            // description and location constraint are left out when null.
            JsonObject result = new JsonObject();
            result.addProperty("uid", src.getUid());
            if (src.getDisplayName() != null) result.addProperty("displayName", src.getDisplayName());
            if (src.getDescription() != null) result.addProperty("description", src.getDescription());
            JsonArray tags = new JsonArray();
            if (src.getTags() != null) {
                for (String tag : src.getTags()) tags.add(new JsonPrimitive(tag));
            }
            result.add("tags", tags);
            if (src.getLocationConstraint() != null) result.add("locationConstraint", context.serialize(src.getLocationConstraint(), LocationConstraint.class));
            return result;
        }

        @Override
        public SegmentSummary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A bare string is taken as just a uid and passed to the one-argument factory.
            if (json.isJsonPrimitive()) {
                return SegmentSummary.Factory.newInstance(json.getAsString());
            }
            JsonObject obj = asObject(json, "segment");
            String uid = getString(obj, "uid");
            // uid is the only entry an object must have.
            if (uid == null) throw new JsonParseException("Segment has no uid: "+json);
            String displayName = getString(obj, "displayName");
            String description = getString(obj, "description");
            Set<String> tags = new LinkedHashSet<String>();
            if (obj.has("tags")) {
                for (JsonElement tag : obj.getAsJsonArray("tags")) tags.add(tag.getAsString());
            }
            // A missing constraint reads as ANY_LOCATION, and a missing display name as the uid.
            // So {"uid":"s1"} gives a segment named s1 with no tags and any location.
            LocationConstraint constraint = obj.has("locationConstraint") 
                    ? context.<LocationConstraint>deserialize(obj.get("locationConstraint"), LocationConstraint.class)
                    : LocationConstraint.ANY_LOCATION;
            return SegmentSummary.Factory.newInstance(uid, tags, (displayName != null ? displayName : uid), description, constraint);
        }
    }
    
    /** A snapshot of a policy's summary, read back as a plain value. */
    private class PolicySummaryAdapter implements JsonSerializer<PolicySummary>, JsonDeserializer<PolicySummary> {
        @Override
        public JsonElement serialize(PolicySummary src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // The id goes out by its toString and is read back through the PolicyId String
            // constructor. Reading needs the suspended and disposed entries, which have no
            // default.
            result.addProperty("id", src.getId().toString());
            result.addProperty("name", src.getName());
            result.addProperty("suspended", src.isSuspended());
            result.addProperty("disposed", src.isDisposed());
            result.addProperty("status", src.getStatus());
            return result;
        }

        @Override
        public PolicySummary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = asObject(json, "policy summary");
            return new BasicPolicySummary(new DmnPolicyManager.PolicyId(getString(obj, "id")), getString(obj, "name"), 
                    obj.get("suspended").getAsBoolean(), obj.get("disposed").getAsBoolean(), getString(obj, "status"));
        }
    }
    
    /**
     * A plain immutable holder returned by the reader. Once read from JSON, a summary no longer
     * follows the live policy it came from.
     */
    private static class BasicPolicySummary extends DmnPolicyManager.AbstractPolicySummary {
        private final DmnPolicyManager.PolicyId id;
        private final String name;
        private final boolean suspended;
        private final boolean disposed;
        private final String status;

        BasicPolicySummary(DmnPolicyManager.PolicyId id, String name, boolean suspended, boolean disposed, String status) {
            this.id = id;
            this.name = name;
            this.suspended = suspended;
            this.disposed = disposed;
            this.status = status;
        }
        @Override public DmnPolicyManager.PolicyId getId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isSuspended() { return suspended; }
        @Override public boolean isDisposed() { return disposed; }
        @Override public String getStatus() { return status; }
        @Override public String toString() { return "policy "+id+" ("+name+"): "+status; }
    }
    
    /**
     * A policy configuration with its class, {"type":..., "value":...}. An untagged object is read
     * as the declared type, when that is a class.
     */
    private class PolicyConfigurationAdapter implements JsonSerializer<DmnPolicyManager.PolicyConfiguration>, JsonDeserializer<DmnPolicyManager.PolicyConfiguration> {
        @Override
        public JsonElement serialize(DmnPolicyManager.PolicyConfiguration src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // The type uses the context's class name so the receiving side can load the concrete
            // configuration class. The value is written by untaggedGson for the runtime class,
            // giving its own fields with no nested tag.
            result.addProperty("type", classNameOf(src.getClass()));
            result.add("value", untaggedGson.toJsonTree(src, src.getClass()));
            return result;
        }

        @Override
        public DmnPolicyManager.PolicyConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = asObject(json, "policy configuration");
            Class<?> type;
            JsonElement value;
            // Having both "type" and "value" means the tagged form. Otherwise the whole object is
            // the value, and the declared type must itself be a concrete configuration class.
            if (obj.has("type") && obj.has("value")) {
                type = loadClass(obj.get("type").getAsString());
                value = obj.get("value");
            } else {
                type = rawClass(typeOfT);
                value = obj;
            }
            // Rejects a loaded class that is not a configuration, and an interface or abstract
            // declared type that gson could not instantiate, such as the bare PolicyConfiguration
            // interface.
            if (!DmnPolicyManager.PolicyConfiguration.class.isAssignableFrom(type) || type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                throw new JsonParseException("Policy configuration needs a concrete type, but was "+type.getName()+": "+json);
            }
            // untaggedGson reads the value, so this adapter is not entered again for the
            // configuration itself.
            return (DmnPolicyManager.PolicyConfiguration) untaggedGson.fromJson(value, type);
        }
    }
    
    /** A legacy node type (in policy configurations) as the name of its Dmn1NodeType, e.g. "M". */
    private static class LegacyNodeTypeAdapter implements JsonSerializer<NodeType>, JsonDeserializer<NodeType> {
        @Override
        public JsonElement serialize(NodeType src, Type typeOfSrc, JsonSerializationContext context) {
            // Written as the name of the matching Dmn1NodeType and read back through toLegacyType.
            // A name with no matching Dmn1NodeType becomes a JsonParseException.
            return new JsonPrimitive(Dmn1NodeType.valueOf(src).name());
        }
        @Override
        public NodeType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return Dmn1NodeType.valueOf(json.getAsString()).toLegacyType();
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Unknown node type "+json, e);
            }
        }
    }
    
    private static class TaskIdAdapter implements JsonSerializer<TaskId>, JsonDeserializer<TaskId> {
        @Override
        public JsonElement serialize(TaskId src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getId());
        }
        @Override
        public TaskId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Accepts a bare id string or an object with an "id" entry, so both the compact form
            // written here and a field-by-field form read back.
            return TaskId.Factory.newId(json.isJsonObject() ? getString(json.getAsJsonObject(), "id") : json.getAsString());
        }
    }
    
    private static class PolicyIdAdapter implements JsonSerializer<DmnPolicyManager.PolicyId>, JsonDeserializer<DmnPolicyManager.PolicyId> {
        @Override
        public JsonElement serialize(DmnPolicyManager.PolicyId src, Type typeOfSrc, JsonSerializationContext context) {
            // Uses getConstructionString, while PolicySummaryAdapter writes an id by toString;
            // both are read with the same String constructor.
            return new JsonPrimitive(src.getConstructionString());
        }
        @Override
        public DmnPolicyManager.PolicyId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new DmnPolicyManager.PolicyId(json.getAsString());
        }
    }
    
    private static class CdmClockAdapter implements JsonSerializer<CdmClock>, JsonDeserializer<CdmClock> {
        @Override
        public JsonElement serialize(CdmClock src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.addProperty("timeUtc", src.getTimeUtc());
            result.addProperty("rate", src.getRate());
            return result;
        }
        @Override
        public CdmClock deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = asObject(json, "clock");
            // Starts from a new CdmClock and sets only the entries present, so anything left out
            // keeps the new clock's value.
            CdmClock result = new CdmClock();
            if (obj.has("rate")) result.setRate(obj.get("rate").getAsDouble());
            if (obj.has("timeUtc")) result.setTimeUtc(obj.get("timeUtc").getAsLong());
            return result;
        }
    }
    
    private static class InetSocketAddressAdapter implements JsonSerializer<InetSocketAddress>, JsonDeserializer<InetSocketAddress> {
        @Override
        public JsonElement serialize(InetSocketAddress src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // getHostString writes the host name or literal as given, without a reverse lookup.
            // Reading uses the resolving InetSocketAddress constructor, so the host is looked up
            // on the receiving side.
            result.addProperty("host", src.getHostString());
            result.addProperty("port", src.getPort());
            return result;
        }
        @Override
        public InetSocketAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = asObject(json, "socket address");
            // host and port must both be present; a missing port fails on get().getAsInt().
            return new InetSocketAddress(getString(obj, "host"), obj.get("port").getAsInt());
        }
    }
    
    /**
     * A deployment descriptor as one flat object; see {@link #deserialize} for the defaults of
     * entries left out.
     */
    private class DeploymentDescriptorAdapter implements JsonSerializer<MontereyDeploymentDescriptor>, JsonDeserializer<MontereyDeploymentDescriptor> {
        /**
         * Type tokens for the generic lists and maps, so gson reads their elements as strings or
         * SegmentSummary and not as untyped values.
         */
        private final Type stringListType = new TypeToken<List<String>>() {}.getType();
        private final Type stringMapType = new TypeToken<Map<String, String>>() {}.getType();
        private final Type segmentListType = new TypeToken<List<SegmentSummary>>() {}.getType();
        
        @Override
        public JsonElement serialize(MontereyDeploymentDescriptor src, Type typeOfSrc, JsonSerializationContext context) {
            MontereyApplicationDescriptor app = src.getApplicationDescriptor();
            JsonObject result = new JsonObject();
            result.addProperty("name", app.getApplicationName());
            // Bundles, segments and management bundles are copied into ArrayLists so that they
            // match the declared list types used for writing.
            result.add("bundles", context.serialize(new ArrayList<String>(app.getBundles()), stringListType));
            result.addProperty("clientGateway", app.getClientGatewayFactoryName());
            result.addProperty("segmentService", app.getSegmentServiceFactoryName(null));
            result.add("overriddenSegmentServices", context.serialize(overriddenSegmentServices(app), stringMapType));
            
            ResilienceConfig resilience = src.getResilience();
            JsonObject resilienceJson = new JsonObject();
            // Enums are written by name and read with valueOf, so a name the receiving side does
            // not know fails with IllegalArgumentException.
            resilienceJson.addProperty("mode", resilience.mode.name());
            resilienceJson.addProperty("replicationMode", resilience.replicationMode.name());
            resilienceJson.addProperty("numReplicas", resilience.numReplicas);
            if (resilience.strategy != null) resilienceJson.addProperty("strategy", resilience.strategy);
            result.add("resilience", resilienceJson);
            
            result.add("segments", context.serialize(new ArrayList<SegmentSummary>(src.getInitialSegments()), segmentListType));
            if (src.getBotSetupService() != null) result.addProperty("botSetupService", src.getBotSetupService());
            result.addProperty("useHubLpps", src.getUseHubLpps());
            result.addProperty("externalLpps", src.getExternalLppsMode().name());
            result.addProperty("nodeTransport", src.getNodeTransport().name());
            result.add("managementBundles", context.serialize(new ArrayList<String>(src.getManagementBundles()), stringListType));
            return result;
        }
        
        /** The descriptor has no getter for its segment-service overrides. */
        private Map<String, String> overriddenSegmentServices(MontereyApplicationDescriptor app) {
            try {
                // Reads the private field by reflection. If that field cannot be found or read,
                // writing any descriptor fails with IllegalStateException.
                Field field = MontereyApplicationDescriptor.class.getDeclaredField("overriddenSegmentServices");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, String> result = (Map<String, String>) field.get(app);
                return result;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read segment-service overrides of "+app, e);
            }
        }

        /**
         * clientGateway and segmentService are required. Defaults: name "", no bundles or
         * overrides, resilience NONE, no segments, useHubLpps false, externalLpps NONE,
         * nodeTransport UNI_DIR, no management bundles.
         */
        @Override
        public MontereyDeploymentDescriptor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = asObject(json, "deployment descriptor");
            String clientGateway = getString(obj, "clientGateway");
            String segmentService = getString(obj, "segmentService");
            if (clientGateway == null || segmentService == null) {
                throw new JsonParseException("Deployment descriptor must give clientGateway and segmentService: "+json);
            }
            String name = getString(obj, "name");
            List<String> bundles = obj.has("bundles") ? context.<List<String>>deserialize(obj.get("bundles"), stringListType) : Collections.<String>emptyList();
            Map<String, String> overrides = obj.has("overriddenSegmentServices") ? context.<Map<String, String>>deserialize(obj.get("overriddenSegmentServices"), stringMapType) : Collections.<String,String>emptyMap();
            // Only the name, bundles and overrides get fallbacks here. The entries below are
            // applied to the builder only when present, so their defaults come from the Builder.
            MontereyApplicationDescriptor app = new MontereyApplicationDescriptor(name != null ? name : "", bundles, clientGateway, segmentService, overrides);
            
            MontereyDeploymentDescriptor.Builder builder = new MontereyDeploymentDescriptor.Builder().appDescriptor(app);
            if (obj.has("resilience")) {
                JsonObject r = asObject(obj.get("resilience"), "resilience");
                // Once a resilience object is given, its mode is required. replicationMode
                // defaults to SYNC, numReplicas to 0 and strategy to null.
                ResilienceMode mode = ResilienceMode.valueOf(getString(r, "mode"));
                String replicationMode = getString(r, "replicationMode");
                int numReplicas = r.has("numReplicas") ? r.get("numReplicas").getAsInt() : 0;
                builder.resilience(new ResilienceConfig(mode, replicationMode != null ? ResilienceReplicationMode.valueOf(replicationMode) : ResilienceReplicationMode.SYNC, numReplicas, getString(r, "strategy")));
            }
            if (obj.has("segments")) builder.segments(context.<List<SegmentSummary>>deserialize(obj.get("segments"), segmentListType));
            if (obj.has("botSetupService")) builder.botSetupService(getString(obj, "botSetupService"));
            if (obj.has("useHubLpps")) builder.useHubLpps(obj.get("useHubLpps").getAsBoolean());
            if (obj.has("externalLpps")) builder.externalLpps(ExternalLppsMode.valueOf(getString(obj, "externalLpps")));
            if (obj.has("nodeTransport")) builder.nodeTransport(NodeTransport.valueOf(getString(obj, "nodeTransport")));
            if (obj.has("managementBundles")) builder.managementBundles(context.<List<String>>deserialize(obj.get("managementBundles"), stringListType));
            return builder.build();
        }
    }
    
    private class TypedValAdapter implements JsonSerializer<TypedVal>, JsonDeserializer<TypedVal> {
        @Override
        public JsonElement serialize(TypedVal src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.addProperty("className", src.getClassName());
            // The value is written by its runtime class and read back as the recorded class, so it
            // keeps its class although TypedVal holds it as Object. A null value is left out and
            // reads back as null.
            if (src.getVal() != null) result.add("val", context.serialize(src.getVal(), src.getVal().getClass()));
            return result;
        }
        @Override
        public TypedVal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = asObject(json, "typed value");
            String className = getString(obj, "className");
            Object val = obj.has("val") ? context.deserialize(obj.get("val"), loadClass(className)) : null;
            return new TypedVal(className, val);
        }
    }
    
    /**
     * Reads an interface type as the given implementation, and writes it by its runtime class
     * (gson 1.6 would write only the interface's fields, i.e. none, for a collection element).
     */
    private static class ImplementationAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
        private final Class<?> implementation;
        ImplementationAdapter(Class<?> implementation) {
            this.implementation = implementation;
        }
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Always reads as the implementation given at registration, whatever class actually
            // wrote the JSON.
            return context.deserialize(json, implementation);
        }
    }
    
    /**
     * Creates instances for gson to fill in: through the no-argument constructor when there is
     * one (even private), else without running any constructor.
     */
    private static class Allocator implements InstanceCreator<Object> {
        private final Class<?> type;
        Allocator(Class<?> type) {
            this.type = type;
        }
        @Override
        public Object createInstance(Type ignored) {
            try {
                // getDeclaredConstructor also finds a private no-argument constructor, and
                // setAccessible lets it be called.
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (NoSuchMethodException e) {
                // Only a missing constructor leads to the fallback; a constructor that throws is a
                // parse error.
                return allocateInstance(type);
            } catch (Exception e) {
                throw new JsonParseException("Cannot create "+type.getName()+": "+e, e);
            }
        }
        
        private static Object allocateInstance(Class<?> type) {
            try {
                // Reflectively obtains the JDK's internal allocator and calls allocateInstance,
                // which creates the object without running any constructor or field initializer.
                // Fields absent from the JSON therefore stay null, zero or false.
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Object unsafe = theUnsafe.get(null);
                return unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, type);
            } catch (Exception e) {
                throw new JsonParseException("Cannot create "+type.getName()+": "+e, e);
            }
        }
    }
    
    /**
     * The state of a task, as answered by the controller's queryTask: its outcome, and the JSON of
     * its result (on success) or its error.
     */
    public static class TaskResult {
        
        public enum Outcome {
            /** Not yet done. */
            IN_PROGRESS,
            SUCCESS,
            ERROR,
            CANCELLED
        }
        
        /**
         * The private no-argument constructor gives gson an instance to fill when reading. The
         * error field goes through ThrowableAdapter, so on the reading side it may be the original
         * exception or a rebuilt one.
         */
        private Outcome outcome;
        private String jsonResult;
        private Throwable error;
        
        private TaskResult() {}
        
        public TaskResult(Outcome outcome, String jsonResult, Throwable error) {
            if (outcome == null) throw new NullPointerException("Outcome must not be null");
            this.outcome = outcome;
            this.jsonResult = jsonResult;
            this.error = error;
        }
        
        /**
         * The current state of the future, without waiting; a successful result is written by
         * its runtime type with the given gson.
         */
        public static TaskResult of(Future<?> future, Gson gson) {
            // Cancellation is checked first because a cancelled future also reports isDone. An
            // unfinished future gives IN_PROGRESS without blocking, so the get below only runs
            // once the future is done and returns at once.
            if (future.isCancelled()) {
                return new TaskResult(Outcome.CANCELLED, null, null);
            }
            if (!future.isDone()) {
                return new TaskResult(Outcome.IN_PROGRESS, null, null);
            }
            try {
                Object result = future.get();
                // A null result gives SUCCESS with a null jsonResult.
                return new TaskResult(Outcome.SUCCESS, (result != null ? gson.toJson(result) : null), null);
            } catch (ExecutionException e) {
                // Keeps the task's own failure rather than the ExecutionException wrapper, and the
                // wrapper itself only if it has no cause.
                return new TaskResult(Outcome.ERROR, null, (e.getCause() != null ? e.getCause() : e));
            } catch (CancellationException e) {
                // Covers a cancel that lands between the isCancelled check and get.
                return new TaskResult(Outcome.CANCELLED, null, null);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing it unchecked, so callers further
                // up can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new RuntimeInterruptedException(e);
            }
        }
        
        public Outcome getOutcome() {
            return outcome;
        }
        
        public String getJsonResult() {
            return jsonResult;
        }
        
        public Throwable getError() {
            return error;
        }
        
        @Override
        public String toString() {
            return "TaskResult("+outcome+(jsonResult != null ? "; result="+jsonResult : "")+(error != null ? "; error="+error : "")+")";
        }
    }
    
    /**
     * A value with the name of its class, so that it reads back as that class wherever the
     * declared type is only an interface.
     */
    public static class TypedVal implements Serializable {
        private static final long serialVersionUID = -1870305541713950571L;
        
        private final String className;
        private final Object val;
        
        public TypedVal(String className, Object val) {
            // className is required because TypedValAdapter loads it to read val back; val may be
            // null.
            if (className == null) throw new NullPointerException("Class name must not be null");
            this.className = className;
            this.val = val;
        }
        
        public String getClassName() {
            return className;
        }
        
        public Object getVal() {
            return val;
        }
        
        @Override
        public String toString() {
            return className+":"+val;
        }
    }
}
