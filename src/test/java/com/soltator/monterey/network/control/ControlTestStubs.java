/*
 * Builds fixtures for the control-plane tests: a node id on loopback for a port, an active
 * location under a fixed account, and a node record that joins the two with a node type. stub
 * wraps any interface in a dynamic proxy that looks up each call by method name in a map. Answers
 * is a fluent way to fill that map.
 */
package com.soltator.monterey.network.control;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Helpers for the control-plane tests: nodes, locations, and interface stubs that answer only the
 * methods a test names (others return null, false or 0).
 */
public class ControlTestStubs {

    public static NodeId nodeId(int port) {
        return new BasicNodeId(new SocketAddress("127.0.0.1:"+port));
    }
    
    public static MontereyActiveLocation location(String id) {
        return new MontereyActiveLocationImpl(new MontereyLocationBuilder(id).build(), new CloudAccountIdImpl("account", "account"));
    }
    
    public static NodeRecord record(NodeId node, NodeType type, MontereyActiveLocation location) {
        // The session is always "session", and the second argument is "node-" followed by the node
        // id's string form.
        NodeRecord result = new NodeRecord("session", "node-"+node, node, location);
        result.setNodeType(type);
        return result;
    }
    
    /** Answers, by method name, for {@link #stub(Class, Map)}. */
    public static class Answers extends HashMap<String, Function<Object[], Object>> {
        private static final long serialVersionUID = 1L;
        public Answers() {
        }
        /** starting with the given answers */
        public Answers(Map<String, Function<Object[], Object>> answers) {
            super(answers);
        }
        /**
         * Returns this so calls can be chained, as in new Answers().on("a", f).on("b", g); a
         * second on with the same name replaces the earlier answer.
         */
        public Answers on(String method, Function<Object[], Object> answer) {
            put(method, answer);
            return this;
        }
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T stub(final Class<T> type, final Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // The lookup uses only the method name, so all overloads share one answer; for a
            // method with no parameters the proxy passes args as null.
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) return answer.apply(args);
            // Unless a test answers them, the Object methods get identity behaviour, so a stub
            // equals only itself and can be used as a key in hash collections.
            if (method.getName().equals("toString")) return "stub "+type.getSimpleName();
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            // Unanswered methods returning boolean, int, long or double get false or zero, because
            // those primitive results cannot be null; every other return type gets null.
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0d;
            return null;
        });
    }
}
