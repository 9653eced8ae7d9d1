/*
 * Round-trips values through the Gson built by GsonSerializer and checks that types survive JSON.
 * The values include node ids as list elements, map values and map keys; task results that wrap a
 * future's value, its error or its pending state; a policy configuration sent as its interface
 * type; a deployment descriptor; and a cloud environment with its locations. viaQueryTask follows
 * the queryTask path: it wraps a future in a TaskResult, encodes and decodes it, checks the
 * outcome, and only then decodes the inner result with the caller's type.
 */
package com.soltator.monterey.network.control.plane.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.policy.BasicWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.javalang.ClassLoadingContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class GsonSerializerTest {

    private final Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
    private final NodeId node1 = new BasicNodeId(new SocketAddress("127.0.0.1:40001"));
    private final NodeId node2 = new BasicNodeId(new SocketAddress("127.0.0.1:40002"));

    /** As the controller answers queryTask and a web proxy's future reads it. */
    private <T> T viaQueryTask(CompletableFuture<?> future, Type resultType, GsonSerializer.TaskResult.Outcome expectedOutcome) {
        // TaskResult.of takes the future's state at that moment, so a future that is still pending
        // yields IN_PROGRESS. The future's value is encoded with the same gson.
        String json = gson.toJson(GsonSerializer.TaskResult.of(future, gson), GsonSerializer.TaskResult.class);
        GsonSerializer.TaskResult result = gson.fromJson(json, GsonSerializer.TaskResult.class);
        assertEquals(expectedOutcome, result.getOutcome());
        // The inner result is decoded in a second step with the caller's type. A null type skips
        // this step, which suits results that have no value.
        return (resultType != null) ? gson.<T>fromJson(result.getJsonResult(), resultType) : null;
    }
    
    @Test
    public void taskResultCarriesNodeIdsAndMapsKeyedByNodes() {
        // The anonymous TypeToken subclasses keep the generic element type, so Gson rebuilds
        // NodeId objects instead of generic maps.
        List<NodeId> nodes = viaQueryTask(CompletableFuture.completedFuture(Arrays.asList(node1, node2)), 
                new TypeToken<List<NodeId>>(){}.getType(), GsonSerializer.TaskResult.Outcome.SUCCESS);
        assertEquals(Arrays.asList(node1, node2), nodes);
        
        // A LinkedHashMap keeps insertion order, so the map that comes back can be compared with
        // equals.
        Map<String, NodeId> allocation = new LinkedHashMap<String, NodeId>();
        allocation.put("seg1", node2);
        Map<String, NodeId> allocationBack = viaQueryTask(CompletableFuture.completedFuture(allocation), 
                new TypeToken<Map<String, NodeId>>(){}.getType(), GsonSerializer.TaskResult.Outcome.SUCCESS);
        assertEquals(allocation, allocationBack);
        
        // Node ids are used here as map keys and sent directly rather than inside a TaskResult.
        // The serializer must turn those keys back into equal NodeIds for get(node1) to find the
        // list.
        Map<NodeId, Collection<NodeId>> topology = Collections.<NodeId, Collection<NodeId>>singletonMap(node1, Arrays.asList(node2));
        Type topologyType = new TypeToken<Map<NodeId, Collection<NodeId>>>(){}.getType();
        Map<NodeId, Collection<NodeId>> topologyBack = gson.fromJson(gson.toJson(topology, topologyType), topologyType);
        assertEquals(Arrays.asList(node2), topologyBack.get(node1));
    }
    
    @Test
    public void taskResultCarriesErrorAndProgress() {
        CompletableFuture<Object> failed = new CompletableFuture<Object>();
        // The error travels as an exception: after the round trip it is still an
        // IllegalStateException carrying the same message.
        failed.completeExceptionally(new IllegalStateException("Unknown node 127.0.0.1:40009"));
        String json = gson.toJson(GsonSerializer.TaskResult.of(failed, gson));
        GsonSerializer.TaskResult result = gson.fromJson(json, GsonSerializer.TaskResult.class);
        assertEquals(GsonSerializer.TaskResult.Outcome.ERROR, result.getOutcome());
        assertTrue(result.getError() instanceof IllegalStateException);
        assertEquals("Unknown node 127.0.0.1:40009", result.getError().getMessage());
        
        // A future that is never completed gives IN_PROGRESS, and there is no value to decode.
        viaQueryTask(new CompletableFuture<Object>(), null, GsonSerializer.TaskResult.Outcome.IN_PROGRESS);
    }
    
    @Test
    public void policyConfigurationSurvivesBeingSentAsTheInterface() {
        DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration config = new DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration();
        config.nameSuffix = "london";
        config.locationAbbr = "LON";
        config.locationConstraint = LocationConstraintFactory.any(LocationConstraintFactory.ANYWHERE);
        config.basicConfiguration = new BasicWatermarkPolicyConfiguration();
        config.basicConfiguration.mNodeHighWaterMark = 0.8;
        
        // as PolicyManagerWebProxy sends it, and the handler reads it
        String json = gson.toJson(config, DmnPolicyManager.PolicyConfiguration.class);
        // The configuration is encoded and decoded under its interface type. The serializer has to
        // record the concrete class, otherwise the cast below would fail.
        DmnPolicyManager.PolicyConfiguration back = gson.fromJson(json, DmnPolicyManager.PolicyConfiguration.class);
        
        DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration result = (DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration) back;
        assertEquals("london", result.nameSuffix);
        assertEquals("LON", result.locationAbbr);
        // The location constraint must come back equal to the one built by
        // LocationConstraintFactory.
        assertEquals(config.locationConstraint, result.locationConstraint);
        assertEquals(0.8, result.basicConfiguration.mNodeHighWaterMark, 0);
    }
    
    @Test
    public void deploymentDescriptorRoundTrips() {
        // The application has one jar, gateway and service factory names, and a per-segment
        // service factory override for seg2.
        MontereyApplicationDescriptor app = new MontereyApplicationDescriptor("counter", Arrays.asList("counter.jar"), "com.example.Gateway", "com.example.Service", 
                Collections.singletonMap("seg2", "com.example.Other"));
        MontereyDeploymentDescriptor descriptor = new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(app)
                .resilience(new ResilienceConfig(ResilienceMode.CHECKPOINT, 1))
                .segments(Arrays.asList(SegmentSummary.Factory.newInstance("seg1"), SegmentSummary.Factory.newInstance("seg2")))
                .build();
        
        MontereyDeploymentDescriptor back = gson.fromJson(gson.toJson(descriptor), MontereyDeploymentDescriptor.class);
        
        // The whole descriptor must compare equal, and the seg2 override must still be found by
        // name.
        assertEquals(descriptor, back);
        assertEquals("com.example.Other", back.getApplicationDescriptor().getSegmentServiceFactoryName("seg2"));
        // seg1 was built from its name only. After the round trip its location constraint is
        // expected to accept a simulator location in Tokyo.
        assertTrue(back.getInitialSegments().iterator().next().getLocationConstraint().accepts(new MontereyLocationBuilder("simulator.tokyo").build()));
    }
    
    @Test
    public void cloudEnvironmentKeepsWhatTheProvisionerNeedsOfItsLocations() {
        // Taken from the registry, so the location carries a provider id, coordinates and a time
        // zone for the round trip to keep.
        MontereyLocation london = new MontereyLocationRegistry().getLocation("simulator.london");
        CloudEnvironmentDto environment = new CloudEnvironmentDto("env", Arrays.asList(new CloudProviderSelectionDto(
                new CloudAccountDto(new CloudAccountIdImpl("simulator", "Simulator"), "simulator"), Arrays.asList(london), null)));
        
        CloudEnvironmentDto back = gson.fromJson(gson.toJson(environment), CloudEnvironmentDto.class);
        
        assertEquals(environment, back);
        MontereyLocation location = back.getProviders().iterator().next().getLocations().iterator().next();
        assertEquals("simulator", location.getMontereyProviderId());
        // Coordinates are compared through Arrays.toString because equals on arrays compares
        // identity, not elements.
        assertEquals(Arrays.toString(london.getMontereyNormalisedCoordinates()), Arrays.toString(location.getMontereyNormalisedCoordinates()));
        assertEquals(london.getTimeZone(), location.getTimeZone());
    }
}
