/*
 * Checks DescriptorParser on descriptor text built line by line and read through a StringReader.
 * One full descriptor is mapped key by key onto the application, resilience, transport and segment
 * parts. Three bad descriptors must fail with DescriptorInitializationException, and its message
 * must name the offending line or the missing key.
 */
package com.soltator.monterey.network.control.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.ResilienceMode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ApplicationDeploymentDescriptorParserAndGrammarTest {

    private static String lines(String... lines) {
        StringBuilder result = new StringBuilder();
        for (String line : lines) result.append(line).append("\n");
        return result.toString();
    }

    @Test
    public void parsesDescriptorAsTheLoaderDoes() {
        // The first line is a "#" comment, and the keys use spaces around "=".
        String text = lines(
                "# example",
                "client-gateway = com.example.Gateway",
                "segment-service = com.example.Service",
                "segment-service.special = com.example.SpecialService",
                "bundles = a.jar, b.jar",
                "resilience = checkpoint",
                "resilience.replicas = 1",
                "node-transport = PUB_SUB",
                "segment = plain",
                "segment = london @ simulator.london",
                "segment = special");

        MontereyDeploymentDescriptor descriptor = DescriptorParser.parseDeploymentDescriptor(new StringReader(text), "example.conf");

        // The name passed to the parser, not any key in the text, becomes the descriptor's name.
        assertEquals("example.conf", descriptor.getName());
        assertEquals("com.example.Gateway", descriptor.getApplicationDescriptor().getClientGatewayFactoryName());
        // "plain" has no key of its own and falls back to segment-service, while "special" takes
        // segment-service.special.
        assertEquals("com.example.Service", descriptor.getApplicationDescriptor().getSegmentServiceFactoryName("plain"));
        assertEquals("com.example.SpecialService", descriptor.getApplicationDescriptor().getSegmentServiceFactoryName("special"));
        assertEquals(Arrays.asList("a.jar", "b.jar"), new ArrayList<String>(descriptor.getApplicationDescriptor().getBundles()));
        assertEquals(ResilienceMode.CHECKPOINT, descriptor.getResilience().mode);
        assertEquals(1, descriptor.getResilience().numReplicas);
        assertEquals(NodeTransport.PUB_SUB, descriptor.getNodeTransport());
        
        List<SegmentSummary> segments = new ArrayList<SegmentSummary>(descriptor.getInitialSegments());
        // Segments keep their file order, and "london @ simulator.london" yields the uid london
        // with a location constraint.
        assertEquals(Arrays.asList("plain", "london", "special"), Arrays.asList(segments.get(0).getUid(), segments.get(1).getUid(), segments.get(2).getUid()));
        // A segment without "@" accepts any location, so plain accepts simulator.tokyo.
        assertTrue(segments.get(0).getLocationConstraint().accepts(new MontereyLocationBuilder("simulator.tokyo").build()));
        assertTrue(segments.get(1).getLocationConstraint().accepts(new MontereyLocationBuilder("simulator.london").build()));
        assertFalse(segments.get(1).getLocationConstraint().accepts(new MontereyLocationBuilder("simulator.tokyo").build()));
    }

    @Test
    public void rejectsUnknownKeyNamingTheLine() {
        String text = lines(
                "client-gateway = com.example.Gateway",
                "segment-service = com.example.Service",
                "segmnt = oops");
        try {
            DescriptorParser.parseDeploymentDescriptor(new StringReader(text), "bad.conf");
            fail();
        } catch (DescriptorParser.DescriptorInitializationException e) {
            // The unknown key "segmnt" is on the third line, and the message must name both the
            // line and the key.
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
            assertTrue(e.getMessage(), e.getMessage().contains("segmnt"));
        }
    }

    @Test
    public void rejectsDescriptorWithoutSegmentService() {
        try {
            DescriptorParser.parseDeploymentDescriptor(new StringReader(lines("client-gateway = com.example.Gateway")), "bad.conf");
            fail();
        } catch (DescriptorParser.DescriptorInitializationException e) {
            // A descriptor with only a client gateway fails on the missing segment-service.
            assertTrue(e.getMessage(), e.getMessage().contains("missing segment-service"));
        }
    }

    @Test
    public void rejectsReplicasWithoutResilience() {
        String text = lines(
                "client-gateway = com.example.Gateway",
                "segment-service = com.example.Service",
                "resilience.replicas = 2");
        try {
            DescriptorParser.parseDeploymentDescriptor(new StringReader(text), "bad.conf");
            fail();
        } catch (DescriptorParser.DescriptorInitializationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
            // With no resilience key the mode is NONE, so a replicas count of 2 is rejected at the
            // line where it appears.
            assertTrue(e.getMessage(), e.getMessage().contains("cannot have replicas when mode is NONE"));
        }
    }
}
